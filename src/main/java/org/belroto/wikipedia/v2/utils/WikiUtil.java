/*
 * Reports true only when the named package is installed and signed with the same certificate as
 * this app.
 */
package org.belroto.wikipedia.v2.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class WikiUtil {
	public static boolean isProInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		return pm.checkSignatures(context.getPackageName(), "org.belroto.wikipedia.key")
				== PackageManager.SIGNATURE_MATCH;
	}
}
