package com.torralio.hybrid;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * Start activity: a Cordova activity that loads the start page named in res/xml/config.xml.
 */
public class MyMedLinks extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
