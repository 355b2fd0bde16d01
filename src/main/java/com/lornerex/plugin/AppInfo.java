/*
 * Tracks the download-and-install state of one app package for a Cordova caller, persists it
 * through SQLiteUtil and pushes changes to JavaScript. The constructor stores the JSON params,
 * then posts refreshFinished(true) to the UI thread. That call reconciles the database row, the
 * installed package version and the downloaded file into a status code, then sends "onInit".
 * DownloadTask drives transitions through setFinished, and package broadcasts reach doAction,
 * which reruns the reconciliation. Every message goes through the sendMess/sendErrMess overloads,
 * which fall back to the constructor's callback and keep it open for later events.
 */
package com.lornerex.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	private final Context context;
	/**
	 * Callback of the creating call, reused for every unsolicited event (init, status, progress),
	 * so it is always sent with keepCallback true.
	 */
	private final CallbackContext callbackContext;
	private SQLiteUtil sqLiteUtil;
	private String fileName;
	private int id;
	private long totalSize;
	private long currentSize;
	private String packageName;
	private int versionCode;
	/**
	 * Status on the scale documented in AppFileInfo; 1 also acts as the "download running" flag
	 * checked by DownloadTask.
	 */
	private int finished;
	private DownloadTask downloadTask;
	private JSONObject params;

	// 构造函数
	public AppInfo(int id, JSONObject params, Context mCtx,CallbackContext callbackContext) {
		this.id = id;
		this.context = mCtx;
		this.callbackContext = callbackContext;
		this.downloadTask = new DownloadTask(this);
		this.sqLiteUtil = new SQLiteUtil(mCtx);
		// downloadTask and sqLiteUtil are created first because the refresh posted by init uses
		// both; finished is still 0 here, so setParams always accepts these params.
		this.setParams(params);
		this.init();
	}

    /**
     * Worked cases when installed: installed version 5 and params version 7 give 2 if the stored
     * row also says 7 and the file exists, otherwise 4; installed version 7 or higher gives 3.
     * When not installed, only a stored status 2 with the file present keeps 2, anything else
     * gives 0.
     */
    private void refreshFinished(boolean first){
		SQLiteDatabase db = sqLiteUtil.getReadableDatabase();
		AppFileInfo appFileInfo = sqLiteUtil.queryData(db,this.id);
		// After inserting, appFileInfo still holds the empty defaults, so for a new app the
		// version and status checks below compare against 0.
		if(appFileInfo.getId()==0) {
			sqLiteUtil.insertData(db, this);
		}
		if(this.isInstall()){
			if(this.getInstallVersionCode()<this.versionCode){
				if(this.versionCode==appFileInfo.getVersionCode() && downloadTask.fileIsExists(fileName)){
					// first?false:true is !first: during init no onChangeStatus is sent, because
					// "onInit" below reports the status together with the sizes.
					this.updateFinished(2,first?false:true);
				}else {
					this.updateFinished(4,first?false:true);
				}
			}else{
				this.updateFinished(3,first?false:true);
			}
		}else{
			// 未安装
			if(appFileInfo.getFinished()==2){
				// 判断文件是否存在
				if(downloadTask.fileIsExists(fileName)){
					this.updateFinished(2,first?false:true);
				}else{
					this.updateFinished(0,first?false:true);
				}
			}else {
				this.updateFinished(0,first?false:true);
			}
		}
		if(first){
			try {
				JSONObject mess = this.getInfo();
				mess.put("type","onInit");
				this.sendMess(mess,null);
			}catch (JSONException e){
			}
		}
	}
	/*
	 * 初始化进行定制
	 */
	private void init() {
        // The context must be a CordovaActivity or the cast throws; the refresh runs later on the
        // UI thread, so "onInit" arrives after createApp returns.
        Runnable runnable=new Runnable()
        {
            @SuppressLint("NewApi")
            @Override
            public void run()
            {
				refreshFinished(true);
            }
        };
        ((CordovaActivity) context).runOnUiThread(runnable);
	}

	public JSONObject getParams() {
		return this.params;
	}
	public void setParams(JSONObject params) {
		// While downloading (status 1) new params are ignored, so the running transfer keeps its
		// file name and size.
		if(this.getFinished()==1){
			LOG.w("setParams","error status");
		}else {
			try {
				// If a key is missing, the JSONException is swallowed: fields assigned before it
				// take the new values and later ones keep the old ones.
				this.params = params;
				this.totalSize = params.getInt("size");
				this.fileName = params.getString("file_name");
				this.packageName = params.getString("package_name");
				this.versionCode = params.getInt("version_code");
			}catch (JSONException e){
			}
		}
	}
	/*
	 * 获取id
	 */
	public int getId() {
		return this.id;
	}
	/*
	 * 获取context
	 */
	public Context getContext() {
		return this.context;
	}
	/*
	 * 获取DownloadTask
	 */
	public DownloadTask getDownloadTask() {
		return this.downloadTask;
	}
	public int getFinished() {
		return this.finished;
	}
	public String getFileName() {
		return this.fileName;
	}
	public String getPackageName() {
		return this.packageName;
	}
	public long getTotalSize() {
		return this.totalSize;
	}
	public int getVersionCode() {
		return this.versionCode;
	}

	public void setCurrentSize(long size){
		this.currentSize = size;
	}
	public void setFinished(int status) {
		this.setFinished(status,true);
	}
	/**
	 * Status 2 records completion in the database, and status 1 resets the stored row. The
	 * in-memory status is then updated and, if sync, announced. installApp must come after
	 * updateFinished because it refuses unless the status is already 2; its null callback sends
	 * the result to the constructor's callback.
	 */
	public void setFinished(int status, boolean sync) {
		if(status==2){
			SQLiteDatabase db = sqLiteUtil.getReadableDatabase();
			sqLiteUtil.updateData(db,this);
		}else if(status==1){
			SQLiteDatabase db = sqLiteUtil.getReadableDatabase();
			sqLiteUtil.resetData(db, this);
		}
		this.updateFinished(status,sync);
		if(status==2){
			// 完成自动安装
			this.downloadTask.installApp(null);
		}
		LOG.d("app_store", "setFinished: "+status);
	}

	private void updateFinished(int status) {
		this.updateFinished(status,true);
	}
	/**
	 * With sync, sends {"type":"onChangeStatus","status":n}; without it only the field changes.
	 */
	private void updateFinished(int status, boolean sync) {
		this.finished = status;
		if(sync){
			JSONObject mess = new JSONObject();
			try{
				mess.put("type","onChangeStatus");
				mess.put("status",status);
				this.sendMess(mess,null);
			}catch (JSONException e){
			}
		}
	}

	//判断相应包名的应用是否存在,存在返回true
	public boolean isInstall(){
		PackageInfo packageInfo = null;
		try {
			// NameNotFoundException leaves packageInfo null, so a missing package yields false.
			packageInfo = context.getPackageManager().getPackageInfo(this.packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo != null;
	}
	public int getInstallVersionCode(){
		// Stays 0 when the package is missing or the lookup fails.
		int versionCode = 0;
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(this.packageName, 0);
			versionCode = pi.versionCode;
		} catch (Exception e) {

		}
		return versionCode;
	}

	public JSONObject getInfo() {
		JSONObject info = new JSONObject();
		try {
			info.put("totalSize", this.totalSize);
			// currentSize changes only from DownloadTask's progress listener, so it is 0 until
			// bytes arrive.
			info.put("currentSize", this.currentSize);
			info.put("status", this.finished);
		} catch (JSONException e) {
		}
		return info;
	}

	/**
	 * The action argument is ignored. Only statuses 2, 3 and 4 are recomputed, so an app at 0
	 * stays 0 even if its package is installed.
	 */
	public void doAction(String action){
		// 非下载状态初始化数据
		if(this.getFinished()!=1 && this.getFinished()!=0){
			this.refreshFinished(false);
		}
	}

    public void sendMess(JSONObject message,CallbackContext callbackContext) {
		this.sendMess(message, callbackContext,true);
	}

    public void sendMess(String message,CallbackContext callbackContext){
		this.sendMess(message, callbackContext,true);
	}

    public void sendMess(String message,CallbackContext callbackContext, boolean keepCallback){
		JSONObject mess = new JSONObject();
		try{
			mess.put("type","onReceive");
			mess.put("message",message);
		}catch (JSONException e){
		}
		sendMess(mess,callbackContext, keepCallback);
	}

	public void sendMess(JSONObject message,CallbackContext callbackContext, boolean keepCallback) {
		// A null callback means an unsolicited event: it goes to the stored callback with
		// keepCallback forced true, whatever the caller passed.
		if(callbackContext==null){
			keepCallback = true;
			callbackContext = this.callbackContext;
		}
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
	}

	public void sendErrMess(JSONObject message,CallbackContext callbackContext) {
		JSONObject mess = new JSONObject();
		try{
			mess.put("type","onReceiveError");
			// The JSON message is sent as its string form inside an "onReceiveError" envelope.
			mess.put("message",message.toString());
		}catch (JSONException e){
		}
		this.sendErrMess(mess,callbackContext,true);
	}

    public void sendErrMess(String message,CallbackContext callbackContext){
		this.sendErrMess(message, callbackContext,true);
	}

    public void sendErrMess(String message,CallbackContext callbackContext, boolean keepCallback){
		JSONObject mess = new JSONObject();
		try{
			mess.put("type","onReceiveError");
			mess.put("message",message);
		}catch (JSONException e){
		}
		this.sendErrMess(mess,callbackContext, keepCallback);
	}

	/**
	 * Same routing as sendMess, but the result carries ERROR status so the JavaScript error
	 * handler receives it.
	 */
	public void sendErrMess(JSONObject message ,CallbackContext callbackContext, boolean keepCallback) {
		if(callbackContext==null){
			keepCallback = true;
			callbackContext = this.callbackContext;
		}
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, message);
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
	}
}
