/*
 * Builds and starts intents for links: a mivorio link's host is matched against the screen class
 * names in a resource array, sms links become compose intents, and other URLs go to whichever app
 * views them.
 */
package com.mivorio.dev468896.app499259;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents for the links Website364394 hands to the app's own screens and to other apps.
 */
public final class IntentUtils {

	/**
	 * Opens the screen a mivorio link names: mivorio://Podcast14341 opens Podcast14341, and a path
	 * (mivorio://Website364394/page.html) is the asset page Website364394 shows. False when the link
	 * names none of the app's screens.
	 */
	public static boolean openMivorioLink(Activity activity, Uri uri) {
		String[] classNames = activity.getResources().getStringArray(R.array.activity_000_classes);
		for(String className : classNames) {
			if(className.equalsIgnoreCase(uri.getHost())) {
				Intent intent = new Intent();
				intent.setClassName(activity, activity.getPackageName() + "." + className);
				String path = uri.getPath();
				// A bare "/" or empty path adds no page extra.
				if((path != null) && (path.length() > 1)) {
					intent.putExtra("com.mivorio.dev468896.app499259.NAVIGATION_PAGE", path);
				}
				activity.startActivity(intent);
				return true;
			}
		}
		return false;
	}

	/**
	 * An sms or smsto link opens a new message to its number; a ?body= part becomes the message text.
	 */
	public static Intent createIntent(Uri uri, String scheme) {
		// The encoded form keeps %3F apart from a real "?"; e.g. "12345?body=Hi%20there" gives the
		// number "12345" and the body "Hi there".
		String part = uri.getEncodedSchemeSpecificPart();
		String body = null;
		int query = part.indexOf('?');
		if(query >= 0) {
			body = Uri.parse(part.substring(query)).getQueryParameter("body");
			part = part.substring(0, query);
		}
		// The number is decoded here, so sms:%2B123 addresses +123.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(part), null));
		if(body != null) {
			intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/**
	 * Views the URL in another app, such as the browser, in that app's own task.
	 */
	public static void openUrlExternally(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when the context is not an activity, such as the application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
