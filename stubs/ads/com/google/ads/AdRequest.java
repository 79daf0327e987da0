/*
 * Stand-in for the ad SDK's ad request (com.google.ads), which is not rebuilt here: it carries
 * nothing, since the stand-in AdView loads nothing.
 */
package com.google.ads;

public class AdRequest {
}
