/*
 * Static checks and conversions on links. They tell whether a link uses the app's own scheme or
 * one the WebView handles, give decoded text for display, give a trimmed address for messages, and
 * rebuild a tel URI from the scheme-specific part.
 */
package com.mivorio.dev468896.app499259;

import android.net.Uri;

/**
 * Questions Website364394 asks about the links a page follows.
 */
public final class UriUtils {

	/**
	 * A link to one of the app's own screens, such as mivorio://Podcast14341.
	 */
	public static boolean isMivorioLink(Uri uri) {
		return "mivorio".equals(uri.getScheme());
	}

	/**
	 * Pages the WebView loads itself; any other scheme belongs to another app.
	 */
	public static boolean isWebViewUri(Uri uri) {
		String scheme = uri.getScheme();
		return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
				|| "about".equals(scheme) || "data".equals(scheme) || "javascript".equals(scheme);
	}

	/**
	 * The link as a person reads it, with its escapes decoded.
	 */
	public static String getDisplayUrl(Uri uri) {
		return Uri.decode(uri.toString());
	}

	/**
	 * Drops the web scheme and a trailing slash, so a message names just the address.
	 */
	public static String formatUrl(String url) {
		String formatted = url.replaceFirst("^(?i)https?://", "");
		if(formatted.endsWith("/")) {
			formatted = formatted.substring(0, formatted.length() - 1);
		}
		return formatted;
	}

	/**
	 * A tel link as the dialer takes it: tel:NUMBER.
	 */
	public static Uri toPhoneUri(Uri uri) {
		// getSchemeSpecificPart decodes the number, and fromParts encodes the part again for the
		// new URI.
		return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
	}
}
