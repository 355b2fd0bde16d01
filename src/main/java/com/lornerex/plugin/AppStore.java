/*
 * Cordova plugin that maps JavaScript action names to per-app operations. createApp builds an
 * AppInfo, whose callback then carries all later events for that app. The other actions look the
 * app up by id and delegate to its DownloadTask or info. The manager is static so the package
 * broadcast receiver can reach it through doAction without a plugin instance.
 */
package com.lornerex.plugin;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppStore extends CordovaPlugin {
    /**
     * Null until initialize runs; doAction checks this before use.
     */
    private static AppManager appManager = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.appManager = new AppManager();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("startDownload")) {
            this.startDownload(args,callbackContext);
        }else if (action.equals("createApp")) {
            this.createApp(args,callbackContext);
        }else if (action.equals("stopDownload")) {
            this.stopDownload(args,callbackContext);
        }else if (action.equals("getAppInfo")) {
            this.getAppInfo(args,callbackContext);
        }else if (action.equals("openApp")) {
            this.openApp(args,callbackContext);
        }else if (action.equals("installApp")) {
            this.installApp(args,callbackContext);
        }else if (action.equals("updateParams")) {
            this.updateParams(args,callbackContext);
        }else{
            return false;
        }

        return true;
    }

    /**
     * args[0] must be a JSON object with "id" and the keys setParams reads. A repeated id replaces
     * the earlier entry. The callback gets no reply here; the later "onInit" and all events use
     * it.
     */
    private void createApp(JSONArray args,CallbackContext callbackContext){
        try {
            JSONObject params = args.getJSONObject(0);
            int id = params.getInt("id");
            AppInfo newApp = new AppInfo(id,params,cordova.getActivity(),callbackContext);
            this.appManager.setApp(id,newApp);
        } catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Expected one non-empty json argument.");
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Replies "ok" with keepCallback false, ending this call. The reply is sent even when
     * setParams ignored the params because a download is running.
     */
    private void updateParams(JSONArray args,CallbackContext callbackContext){
        try {
            JSONObject params = args.getJSONObject(0);
            int id = params.getInt("id");
            this.appManager.getApp(id).setParams(params);
            this.appManager.getApp(id).sendMess("ok",callbackContext,false);
        } catch (JSONException e) {
            PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Expected one non-empty json argument.");
            callbackContext.sendPluginResult(result);
        }
    }

    /**
     * Entry point for AppBroadcastReceiver; broadcasts arriving before initialize are dropped.
     */
    static void doAction(String packName,String action) {
        if(AppStore.appManager!=null){
            AppStore.appManager.doAction(packName,action);
        }
    }

    private void stopDownload(JSONArray args,CallbackContext callbackContext) {
        try {
            // args[0] is the app id as registered by createApp.
            String sId = args.getString(0);
            this.appManager.getApp(sId).getDownloadTask().stopDownload(callbackContext);
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty json argument.");
        }
    }
    private void startDownload(JSONArray args,CallbackContext callbackContext) {
        try {
            String sId = args.getString(0);
            this.appManager.getApp(sId).getDownloadTask().startDownload(callbackContext);
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty json argument.");
        }
    }
    private void getAppInfo(JSONArray args,CallbackContext callbackContext) {
        try {
            String sId = args.getString(0);
            // One-shot snapshot of totalSize, currentSize and status, sent without keepCallback.
            JSONObject mess = this.appManager.getApp(sId).getInfo();
            PluginResult result = new PluginResult(PluginResult.Status.OK, mess);
            callbackContext.sendPluginResult(result);
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty json argument.");
        }
    }
    private void openApp(JSONArray args,CallbackContext callbackContext) {
        try {
            String sId = args.getString(0);
            this.appManager.getApp(sId).getDownloadTask().openApp(callbackContext);
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty json argument.");
        }
    }

    private void installApp(JSONArray args,CallbackContext callbackContext) {
        try {
            String sId = args.getString(0);
            this.appManager.getApp(sId).getDownloadTask().installApp(callbackContext);
        } catch (JSONException e) {
            callbackContext.error("Expected one non-empty json argument.");
        }
    }
}
