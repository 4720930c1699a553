/*
 * Starts the Cordova web app by loading its configured launch URL when the activity is created.
 */
package cn.com.dalvefen;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class chameleon extends CordovaActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);
	}
}
