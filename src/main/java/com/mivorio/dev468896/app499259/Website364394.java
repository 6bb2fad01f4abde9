/*
 * Activity that shows one web page in a WebView and decides which links open in other apps.
 * onCreate sets up JavaScript, storage, cookies, zoom and downloads, then loads an asset page
 * named by an intent extra, the saved WebView state, or a default URL string, in that order of
 * preference. PageClient.handleUrl routes every navigation: special schemes become intents, and
 * the rest load in place or, when externalHandling is set, open outside. ChromeClient answers
 * storage quota and geolocation requests. A pending geolocation request is kept in geoCallback and
 * geoOrigin until onRequestPermissionsResult or the rationale dialog answers it, while pageLoading
 * and refreshItem drive the refresh item's progress view.
 */
package com.mivorio.dev468896.app499259;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website364394 extends MivorioActivity {

	/**
	 * -1 means not yet resolved; onCreate fills it on first creation.
	 */
	int navIndex = -1;

	WebView webView;

	MenuItem refreshItem;

	// /////////////////////////////////////////////////////////////////////
	// OVERRIDES
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website364394_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private int savedIndex = -1;

	// /////////////////////////////////////////////////////////////////////
	// LIFECYCLE
	// /////////////////////////////////////////////////////////////////////

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Save the current nav index if we don't have it yet
		if(navIndex == -1) {
			// Resolved only once, so a later onCreate on the same instance keeps the first value.
			navIndex = NavIndexResolver.resolve(this);
		}

		setToolbarTitle(R.string.Website364394_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished, which require an existing instance.
		CookieSyncManager.createInstance(this);

		webView = (WebView)findViewById(R.id.webView1);

		webView.setWebChromeClient(new ChromeClient());

		if(geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		// To enable HTML 5 Local Storage
		webView.getSettings().setDatabaseEnabled(true);
		// Storage lives under the app's private data directory, named from its package.
		String databasePath = "/data/data/" + getPackageName() + "/databases/";
		// noinspection deprecation
		webView.getSettings().setDatabasePath(databasePath);
		webView.getSettings().setDomStorageEnabled(true);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			// Both the mixed-content mode and third-party cookies exist only from Lollipop onward,
			// hence the version guard.
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}

		if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		// Zoom follows zoomEnabled, but the on-screen zoom buttons stay hidden even when zoom is
		// on.
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
										String contentDisposition, String mimetype,
										long contentLength) {
				// Downloads are handed to another app as a VIEW intent with the server's MIME
				// type; if no app accepts it, the URL is opened externally instead.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(i);
				} catch(android.content.ActivityNotFoundException e) {
					IntentUtils.openUrlExternally(webView.getContext(), url);
				}
			}
		});

		String navPage = "";
		Intent intent = getIntent();
		if(intent != null) {
			// getStringExtra returns null when the extra is missing, which the next check handles.
			navPage = intent.getStringExtra("com.mivorio.dev468896.app499259.NAVIGATION_PAGE");
		}
		if((navPage != null) && (!navPage.equals(""))) {
			String url = "file:///android_asset/Website364394" + navPage;
			webView.loadUrl(url);
		} else if(savedInstanceState != null) {
			// Only reached when no navigation page was requested, so an explicit page wins over
			// restored history.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(R.string.Website364394_webview_content));
		}

		// If this content page has an inline ad, load it now
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		// onDelayedAdLoad repeats this load into the same layout.
		AdHelper.loadAd(this, layout, AdSettings.AdPosition.CONTENT);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's back/forward history in the same bundle that onCreate passes to
		// restoreState.
		webView.saveState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Called by name through reflection, so if the method cannot be found the call is silently
		// skipped.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pause the webview
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the Options Menu.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Keep a reference to the refresh menu item so we can display the progress/refresh animation
		refreshItem = menu.findItem(R.id.refresh);

		// If this page is loading, make sure it is updated
		if(pageLoading) {
			// The menu can be created after onPageStarted already ran, so the progress view is
			// applied here as well.
			updateRefreshIcon();
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

			case R.id.refresh:
				if(webView != null) {
					webView.reload();
				}
				return true;

		}

		// otherwise default behavior
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView's history; the activity only handles Back once there is no
		// earlier page.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout lay = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, lay, AdSettings.AdPosition.CONTENT);
	}

	/**
	 * Set true in onPageStarted and false in onPageFinished.
	 */
	private boolean pageLoading = false;

	// Calls a no-argument WebView method by name, ignoring it if unavailable
	private void invokeWebViewMethod(String methodName) {
		try {
			if(webView != null) {
				// getMethod finds only public no-argument methods; any lookup or invocation
				// failure is ignored, and a null webView does nothing.
				Method method = WebView.class.getMethod(methodName);
				method.invoke(webView);
			}
		} catch (NoSuchMethodException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * When true, any link that UriUtils.isWebViewUri rejects opens outside the app, and sms links
	 * take that path too.
	 */
	private boolean externalHandling = false;
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// /////////////////////////////////////////////////////////////////////
	// WEBVIEW METHODS
	// /////////////////////////////////////////////////////////////////////

	private GeolocationPermissions.Callback geoCallback = null;
	/**
	 * Origin and callback of the geolocation request waiting on the system dialog; both are
	 * cleared after the callback fires.
	 */
	private String geoOrigin = null;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request code 1 is the location permission request
		if(requestCode != 1 || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
		// Access is allowed only if every result is granted: {GRANTED, DENIED} gives false, and an
		// empty array counts as denied.
		boolean allowed = true;
		if(grantResults.length > 0) {
			for(int result : grantResults) {
				if(result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		} else {
			allowed = false;
		}
		// This is the callback for HTML5 Geolocation
		// because it is a one off callback, we must call it even if the
		// user has denied permissions
		geoCallback.invoke(geoOrigin, allowed, false);
		geoCallback = null;
		geoOrigin = null;
	}
	/**
	 * Fine and coarse location are requested together under request code 1, which
	 * onRequestPermissionsResult checks for.
	 */
	private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

	private static ActivityHelper activityHelper = new ActivityHelper();

	private final class ChromeClient extends WebChromeClient {

		/**
		 * The new quota is twice the page's estimate, regardless of the current quota: an estimate
		 * of 1,000,000 bytes grants 2,000,000.
		 */
		@Override
		public void onExceededDatabaseQuota(String url,
											String databaseIdentifier,
											long currentQuota,
											long estimatedSize,
											long totalUsedQuota,
											WebStorage.QuotaUpdater quotaUpdater) {
			// double database size
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// With geolocation disabled the page is refused at once; the false last argument means
			// the answer is not remembered.
			if(geolocationEnabled) {
				if((android.support.v4.content.ContextCompat.checkSelfPermission(
						Website364394.this,
						Manifest.permission.ACCESS_FINE_LOCATION)
						== PackageManager.PERMISSION_GRANTED)
						&&
						(android.support.v4.content.ContextCompat.checkSelfPermission(
								Website364394.this,
								Manifest.permission.ACCESS_COARSE_LOCATION)
								== PackageManager.PERMISSION_GRANTED)) {

					// If the user has already allowed this app the location permission
					callback.invoke(origin, true, false);
				} else {

					// Set up callback/origin variables to be used once the system permissions are processed by the system
					geoCallback = callback;
					// Saved before any dialog or request so that the rationale dialog's handlers
					// or onRequestPermissionsResult can answer the page later.
					geoOrigin = origin;

					// Should an explanation be shown before asking again?
					if(ActivityCompat.shouldShowRequestPermissionRationale(Website364394.this,
							Manifest.permission.ACCESS_FINE_LOCATION)
							||
							ActivityCompat.shouldShowRequestPermissionRationale(Website364394.this,
									Manifest.permission.ACCESS_COARSE_LOCATION)) {
						// Show permission explanation
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int selectedOption) {
								switch(selectedOption) {
									// OK starts the system request, and Cancel answers the page
									// with a denial. Neither choice clears geoCallback or
									// geoOrigin.
									case DialogInterface.BUTTON_POSITIVE:
										// Do request permission
										ActivityCompat.requestPermissions(Website364394.this, locationPermissions, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// User hit the cancel button
										geoCallback.invoke(geoOrigin, false, false);
										break;
								}
							}
						};

						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// User hit the back button
								geoCallback.invoke(geoOrigin, false, false);
							}
						};

						new android.support.v7.app.AlertDialog.Builder(Website364394.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, clickListener)
								.setNegativeButton(android.R.string.cancel, clickListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();

					} else {
						// Request the location permission from the system
						ActivityCompat.requestPermissions(Website364394.this, locationPermissions, 1);
					}
				}
			} else {
				callback.invoke(origin, false, false);
			}
		}

	}

	private final class PageClient extends WebViewClient {

		/**
		 * Most recent URL this client handled; the about:blank branch replays it.
		 */
		String lastUrl = "";

		// /////////////////////////////////////////////////////////////////////
		// PRIVATE METHODS
		// /////////////////////////////////////////////////////////////////////

		private boolean launchIntent(String action, Uri uri, int failMessage) {
			// Recorded before launching, so about:blank can replay the link even if no app handled
			// it.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				//This is either an illegal Uri or nothing
				//on the system knows how to handle this url
				if(failMessage != 0) {
					Toast.makeText(getApplicationContext(), failMessage, Toast.LENGTH_SHORT).show();
				}
			}
			return false;
		}

		private boolean openIntentUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				//This is either an illegal Uri or nothing
				//on the system knows how to handle this url
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			}
			return false;
		}


		/**
		 * Returns true to consume the navigation or false to let the WebView load it. Checks run
		 * in a fixed order: app links, tel, sms (only without externalHandling), mailto, geo,
		 * market, vnd.youtube, external handling, the webkit asset URL, about:blank, then a plain
		 * in-place load. Moving a branch changes which one wins.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			// Mivorio links are always consumed, even when opening them fails.
			boolean mivorioLink = UriUtils.isMivorioLink(uri);
			if(mivorioLink) {
				if(!IntentUtils.openMivorioLink(Website364394.this, uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}

			// Notify when links to email, sms, etc. fail to work
			if("tel".equals(scheme)) {
				// The phone URI opens with ACTION_DIAL, so the dialer shows the number without
				// placing the call. Like every scheme branch, it consumes the link whether or not
				// an app was found.
				Uri newUri = IntentFactory.prepareUri(UriUtils.toPhoneUri(uri), 5432);
				String action = Intent.ACTION_DIAL;
				launchIntent(action, newUri, R.string.dialer_not_available);
				return true;
			} else if(!externalHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
				openIntentUri(IntentFactory.prepareUri(uri, 5432), scheme);
				return true;
			} else if("mailto".equals(scheme)) {
				Uri newUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_email_clients_configured);
				return true;
			} else if("geo".equals(scheme)) {
				Uri newUri = IntentFactory.prepareUri(uri, 5418);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_map_location);
				return true;
			} else if("market".equals(scheme)) {
				Uri newUri = IntentFactory.prepareUri(uri, 5432);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_market_link);
				return true;
			} else if("vnd.youtube".equals(scheme)) {
				Uri newUri = IntentFactory.prepareUri(uri, 5383);
				launchIntent(Intent.ACTION_VIEW, newUri, R.string.no_app_found_to_open_url);
				return true;
			} else if(externalHandling) {
				String newUrl = null;
				Uri newUri = null;
				try {
					// Check to see if the WebView should load this itself
					if(UriUtils.isWebViewUri(uri)) {
						lastUrl = url;
						return false;
					}
					newUri = IntentFactory.toExternalUri(uri);
					newUrl = newUri.toString();
					try {
						IntentUtils.openUrlExternally(view.getContext(), newUrl);
					} catch(ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					lastUrl = newUrl;
					return true;
				} catch(Exception e) {
					if(UriUtils.isWebViewUri(uri)) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
					} else if(newUri != null) {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
						lastUrl = newUrl;
						return true;
					} else {
						Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
					}
				}
				lastUrl = url;
				return true;
			} else if("file:///android_asset/webkit/".equals(url)) {
				return false;
			} else if("about:blank".equalsIgnoreCase(url)) {
				// about:blank replays lastUrl. For example, after a mailto link, the mail intent
				// is launched again through handleUrl, while after an ordinary page, that page is
				// reloaded in the view.
				Uri lastUri = Uri.parse(lastUrl);
				boolean isAppScheme = false;
				if(lastUri != null) {
					String lastScheme = lastUri.getScheme();
					isAppScheme =
							"mivorio".equals(lastScheme) ||
									"tel".equals(lastScheme) ||
									"mailto".equals(lastScheme) ||
									"geo".equals(lastScheme) ||
									"market".equals(lastScheme) ||
									"vnd.youtube".equals(lastScheme) ||
									"sms".equals(lastScheme) ||
									"smsto".equals(lastScheme);
				}
				if(isAppScheme) {
					handleUrl(view, lastUri);
					return true;
				} else {
					view.loadUrl(lastUrl);
					return true;
				}
			}
			// Any other URL loads in place and becomes the one an about:blank would replay.
			lastUrl = url;
			return false;
		}

		@Override
		public final void onLoadResource(WebView view, String url) {
		}

		@Override
		public final void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if(refreshItem != null) {
				// Removing the action view restores the plain refresh icon once loading ends.
				refreshItem.setActionView(null);
			}
			// Pushes cookies set during this page load to persistent storage.
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public final void onPageStarted(WebView view, String url, Bitmap favicon) {
			pageLoading = true;
			updateRefreshIcon();
		}

		@Override
		public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		}

		@Override
		public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// Request-based overload used from API 24; both overloads funnel into handleUrl.
			return handleUrl(view, request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed so the WebView loads nothing, and it also replaces
			// lastUrl.
			if((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrl(view, uri);
		}
	}


	protected final void updateRefreshIcon() {
		if(refreshItem != null) {
			// Swaps the refresh icon for a progress layout; onPageFinished removes it.
			refreshItem.setActionView(R.layout.refresh_progress);
		}
	}
}
