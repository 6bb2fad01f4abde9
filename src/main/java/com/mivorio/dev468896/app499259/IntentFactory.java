/*
 * Both methods give back the very Uri they receive, with no copying or rewriting.
 */
package com.mivorio.dev468896.app499259;

import android.net.Uri;

/**
 * The URIs Website364394 hands on to other apps' activities.
 */
public final class IntentFactory {

	/**
	 * The URI an app for the link's scheme takes is the link itself: tel, sms, mailto, geo, market and
	 * vnd.youtube apps read it as it is. The number only tags the caller's kind of link.
	 */
	public static Uri prepareUri(Uri uri, int kind) {
		// The kind argument has no effect on the result.
		return uri;
	}

	/**
	 * A link the WebView does not load goes to another app unchanged.
	 */
	public static Uri toExternalUri(Uri uri) {
		// A null argument comes back as null.
		return uri;
	}
}
