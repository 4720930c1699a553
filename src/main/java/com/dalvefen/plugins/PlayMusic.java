/*
 * Starts a music playback service from the web layer. execute takes the "playmusic" action, reads
 * url and code from the first argument object and passes them to playmusic. playmusic turns code
 * into an int and sends both values as extras to PlayMusicService. Failures reach the callback as
 * errors, but success sends no reply.
 */
package com.dalvefen.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayMusic extends CordovaPlugin{
	 private String path = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separator+"Vespers_Goodbye.mp3";
	public static final String ACTION = "playmusic";
	CallbackContext callbackContext;
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// APP从H5拿到参数，处理后给H5反馈
		boolean result = false;
		if(ACTION.equals(action)) {
			try {
				JSONObject json = args.optJSONObject(0);
				// getString throws when "url" is missing, and a missing first argument throws here
				// too; the catch turns either into an error, and result still becomes true.
				String url = json.getString("url");
				String code = json.optString("code");
				if(url == null||code == null){
					callbackContext.error("!!!!error");
					return result;
				}else{
					playmusic(url,code);

				}
			} catch (Exception e) {
				e.printStackTrace();
				callbackContext.error("!!!!error");
			}
			result = true;
		}
		return result;
	}
	//重写onActivityResult
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);

	}
	public void playmusic(String url,String code) {
		int m_code=0;
		// A code that is not a whole number, such as "abc" or "", leaves m_code at 0.
		try{
		  m_code = Integer.parseInt(code);
		}catch(Exception e){

		}

		try
		{
			Activity act = this.cordova.getActivity();
			Intent i = new Intent(act, com.dalvefen.musicplay.PlayMusicService.class);
			i.putExtra("url", url);
			i.putExtra("state", m_code);

			act.startService(i);
		}
		catch (Exception e)
		{
			Log.e("tag", "无法处理这种意图");
		}
	}
}
