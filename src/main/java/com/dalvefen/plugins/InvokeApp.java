/*
 * Lets the web layer launch another installed app's activity by package and action name through
 * Cordova, then report that activity's result back. execute handles the "appCall" action. It reads
 * packageName, actionName and params from the first argument object and checks that the package
 * has a launch intent. appCall then starts an activity for result, with params as a string extra.
 * onActivityResult, matched by REQUEST_CODE, builds a JSON object with result, params and
 * cancelled keys and sends it on the saved callback.
 */
package com.dalvefen.plugins;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvokeApp extends CordovaPlugin {

    private static final String LOG_TAG = "InvokeApp";

    private static final String ACTION_APP_CALL = "appCall";

    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_ACTION_NAME = "actionName";
    private static final String KEY_PARAMS = "params";

    private static final String KEY_RESULT = "result";
    private static final String CANCELLED = "cancelled";

    private static final String VAL_SUCCESS = "SUCCESS";
    public static final int REQUEST_CODE = 195543518;
    /**
     * Set by every execute call and read later by onActivityResult and appCall, so a second call
     * made before the first result arrives replaces it and the earlier callback gets no reply.
     */
    private CallbackContext callbackContext;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext _callbackContext) {
        boolean result;
        callbackContext = _callbackContext;
        // Any other action returns false, which tells Cordova the action is not handled here.
        if (action.equals(ACTION_APP_CALL)) {
            JSONObject obj = args.optJSONObject(0);
            if (obj != null) {
                String packageName = obj.optString(KEY_PACKAGE_NAME);
                String actionName = obj.optString(KEY_ACTION_NAME);
                String params = obj.optString(KEY_PARAMS);
                if (packageName == null || actionName == null) {
                    callbackContext.error("packageName或者actionName是null.");
                    result = true;
                } else {
                    // A null launch intent is reported as not installed; an installed package with
                    // no launcher entry also gives null and takes this branch.
                    if (cordova.getActivity().getPackageManager().getLaunchIntentForPackage(packageName) == null) {
                        callbackContext.error("插件未安装");
                        Log.e(LOG_TAG, "应用程序:" + packageName + "未安装.");
                        result = true;
                    } else {
                        // The call counts as handled before the launch; the actual reply comes
                        // later from onActivityResult or from the error branch in appCall.
                        result = true;
                        appCall(packageName, actionName, params);
                    }

                }

            } else {
                callbackContext.error("未传入参数！");
                result = true;
            }
        } else {

            result = false;
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results carrying other request codes are ignored here, so they never touch this plugin's
        // callback.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(KEY_RESULT, VAL_SUCCESS);
                    // The reply's params come from the launched activity's "params" string extra;
                    // if that extra is missing, put with null leaves the key out.
                    obj.put(KEY_PARAMS, intent.getStringExtra(KEY_PARAMS));
                    obj.put(CANCELLED, false);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen:" + e.getMessage());
                }
                callbackContext.success(obj);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put(KEY_RESULT, "");
                    obj.put(KEY_PARAMS, "");
                    obj.put(CANCELLED, true);
                } catch (JSONException e) {
                    Log.d(LOG_TAG, "This should never happen:" + e.getMessage());
                }
                callbackContext.success(obj);
            } else {
                // Any result code besides OK and CANCELED, such as a custom code 2, is reported as
                // an error.
                callbackContext.error("Unexpected error");
            }
        }
    }
    public void appCall(String packageName, String actionName, String params){
        try {
                Intent intent = new Intent();
                intent.setAction(actionName);
                intent.setPackage(packageName);
                intent.putExtra(KEY_PARAMS, params);
                // Passing this plugin routes the result back to its onActivityResult with
                // REQUEST_CODE.
                cordova.startActivityForResult(this, intent, REQUEST_CODE);
            } catch (Exception e) {
                // If the start throws, for example when no activity in that package handles the
                // action, the failure is logged and the stored callback gets an error.
                Log.e(LOG_TAG, "无法处理这种意图");
                callbackContext.error("无法处理这种意图");
            }
    }
}
