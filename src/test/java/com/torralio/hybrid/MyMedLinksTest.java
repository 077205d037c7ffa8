/*
 * Launches the app's launcher activity under Robolectric and checks that its web view loaded the
 * bundled start page and that Cordova registered the LocalNotification plugin.
 */
package com.torralio.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebViewEngine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyMedLinksTest {

	/** Starts the app from its launcher intent; returns its web view. */
	static WebView start() {
		// The package's own launcher intent starts the activity as a launch from the home screen
		// would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.torralio.hybrid");
		// setup() drives the activity through create, start and resume, so the web view has been
		// set up before it is read.
		MyMedLinks activity = Robolectric.buildActivity(MyMedLinks.class, launch).setup().get();
		assertTrue(activity.isResumed());
		// The web view is expected as the first child of the content view; anything else there
		// fails the cast.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startLoadsStartPageAndCreatesPlugin() {
		WebView webView = start();
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// The cast to EngineView reaches the Cordova web view and its plugin manager.
		assertTrue(((CordovaWebViewEngine.EngineView) webView).getCordovaWebView().getPluginManager()
				.getPlugin("LocalNotification") instanceof LocalNotification);
	}
}
