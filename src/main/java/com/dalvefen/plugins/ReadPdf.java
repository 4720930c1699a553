/*
 * Opens a PDF stored under external storage at the web layer's request. execute takes the
 * "readpdf" action and a non-empty "url", and readpdf appends it to the storage root. The joined
 * path must stay inside that root. It is then sent as an ACTION_VIEW intent for application/pdf to
 * an installed viewer if one resolves, or otherwise to the bundled MainActivity viewer with the
 * full path as its "url" extra.
 */
package com.dalvefen.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadPdf extends CordovaPlugin {
	public static final String ACTION = "readpdf";
	CallbackContext callbackContext;
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// APP从H5拿到参数，处理后给H5反馈
		boolean result = false;
		if(ACTION.equals(action)) {
			try {
				JSONObject json = args.optJSONObject(0);
				String url = json.getString("url");
				// An empty url would name the storage root itself, so it is refused with an error.
				if(url == null||url.equals("")){
					callbackContext.error("!!!!error");
					return result;
				}else{
					readpdf(url);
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
	public void readpdf(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The intent is started from the application context rather than an activity, which
		// requires FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		// No separator is inserted, so url is expected to start with "/", e.g. "/docs/a.pdf" gives
		// "<root>/docs/a.pdf".
		String filepath = path+url;
		// A rejected path is only logged; execute has already counted the call as handled, so the
		// callback receives nothing.
		if(!isInsideDirectory(path, filepath)){
			Log.e("ReadPdf", "无效的文件路径");
			return;
		}
		Log.i("ReadPdf",filepath);
		Uri uri = Uri.fromFile(new File(filepath));
		intent.setDataAndType(uri, "application/pdf");
		boolean intentAvailable = isIntentAvailable(this.cordova.getActivity().getApplicationContext(),intent);
		if(intentAvailable){
			this.cordova.getActivity().getApplicationContext().startActivity(intent);
		}else{
				try{
				Intent secintent = new Intent().setClass(this.cordova.getActivity(), Class.forName("com.dalvefen.readpdf.MainActivity"));
				secintent.putExtra("url", filepath);
				// The result with request code 1 reaches onActivityResult, which only calls super,
				// so nothing goes back to the web side.
				this.cordova.startActivityForResult(this, secintent, 1);
				
				
				    }catch(ClassNotFoundException e){
				Log.e("tag", "无法处理这种意图");
				
				}
	    }
	}
	private boolean isInsideDirectory(String base, String filepath) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(filepath).getCanonicalPath();
			// The trailing separator stops a sibling such as "/sdcard2" from matching base
			// "/sdcard", and canonical paths resolve "..", so "/../data/x" lands outside and is
			// refused.
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
	public boolean isIntentAvailable(Context context, Intent intent) {
	    final PackageManager packageManager = context.getPackageManager();
	    List<ResolveInfo> list =
	            packageManager.queryIntentActivities(intent,
	                    PackageManager.GET_ACTIVITIES);
	    if (list.size() > 0) {
	        return true;
	    }
	    return false;
	}
}
