/*
 * Stand-in for the ad SDK's banner size (com.google.ads), which is not rebuilt here.
 */
package com.google.ads;

public final class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
