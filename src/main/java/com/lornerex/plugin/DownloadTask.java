/*
 * Performs the download, install and launch actions for one AppInfo. startDownload fetches the
 * object named by "file_name" from an OSS bucket using the STS credentials in the app's params. It
 * appends to a file in the app's external Downloads directory, so a partial file resumes from its
 * current length. Progress and completion reach JavaScript through AppInfo's persistent callback,
 * while each action's own callback gets a single "ok" or error. Status 1 is the shared flag: the
 * progress listener, copy loop and failure handler act only while it holds, and stopDownload sets
 * it back to 0.
 */
package com.lornerex.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.Range;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask {
    private OSSCredentialProvider credentialProvider;
    private AppInfo appInfo;
    private OSS oss;
    /**
     * Last reported fraction, floored to two decimals, so progress is sent only when it moves by
     * at least a hundredth.
     */
    private double downloadPercent;
    /**
     * Handle of the latest request; it stays set after completion, so stopDownload later still
     * answers "ok".
     */
    private OSSAsyncTask asyncTask;

    public DownloadTask(AppInfo appInfo){
        this.appInfo = appInfo;
    }

    /**
     * The local file is the last path segment of file_name inside external Downloads, e.g.
     * "apps/v2/demo.apk" becomes Downloads/demo.apk. It is opened with ACTION_VIEW and the APK
     * MIME type, which hands it to the system package installer.
     */
    public void installApp(CallbackContext callbackContext){
        if(this.appInfo.getFinished()!=2){
            this.appInfo.sendErrMess("It's no download is complete",callbackContext,false);
            return;
        }else{
            String strFile = this.appInfo.getFileName();
            CordovaActivity cordova = (CordovaActivity) this.appInfo.getContext();
            File downloadsDir=new File(cordova.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
            File downloadFile = new File(downloadsDir,strFile.substring(strFile.lastIndexOf("/")+1));
            if(downloadFile.exists()){
                Intent intent=new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(downloadFile), "application/vnd.android.package-archive");
                this.appInfo.getContext().startActivity(intent);
                this.appInfo.sendMess("ok",callbackContext,false);
            }else{
                this.appInfo.sendErrMess("The package does not exist",callbackContext,false);
            }
        }
    }

    public void openApp(CallbackContext callbackContext){
        // The launch intent is null when the package is missing or has no launcher activity.
        Intent intent = this.appInfo.getContext().getPackageManager().getLaunchIntentForPackage(this.appInfo.getPackageName());
        if (intent != null) {
        // 不为空
            this.appInfo.getContext().startActivity(intent);
            this.appInfo.sendMess("ok",callbackContext,false);
            return;
        }
        this.appInfo.sendErrMess("Not installed",callbackContext,false);
    }

    public boolean stopDownload(CallbackContext callbackContext) {
        if(this.asyncTask == null){
            this.appInfo.sendErrMess("Not in the download",callbackContext,false);
            return false;
        }
        if(!this.asyncTask.isCanceled()){
            this.asyncTask.cancel();
        }
        if(this.appInfo.getFinished()==1){
            // 修改状态,但是不发送异步消息
            this.appInfo.setFinished(0,false);
        }
        this.appInfo.sendMess("ok",callbackContext,false);
        return true;
    }

    public boolean fileIsExists(String strFile){
        CordovaActivity cordova = (CordovaActivity) appInfo.getContext();
        File downloadsDir=new File(cordova.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
        // Creates the Downloads directory as a side effect; any exception while checking counts as
        // absent.
        if (!downloadsDir.isDirectory()) {
            downloadsDir.mkdirs();
        }

        try{
            File f=new File(downloadsDir, strFile.substring(strFile.lastIndexOf("/")+1));
            if(!f.exists()){
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public void startDownload(CallbackContext callbackContext) {
        // Only statuses 0 and 4 start a download; the others answer with an error naming the
        // state.
        if(appInfo.getFinished()==1){
            appInfo.sendErrMess("downloading",callbackContext,false);
            return;
        }else if(appInfo.getFinished()==2){
            appInfo.sendErrMess("downloaded",callbackContext,false);
            return;
        }else if(appInfo.getFinished()==3){
            appInfo.sendErrMess("installed",callbackContext,false);
            return;
        }else{
            // Set before any network work so a second call arriving meanwhile is rejected as
            // "downloading"; sync is false, so no onChangeStatus event is sent.
            appInfo.setFinished(1,false);
        }
        JSONObject params = appInfo.getParams();
        try {
            String accessKeyId = params.getString("accessKeyId");
            String accessKeySecret = params.getString("accessKeySecret");
            String securityToken = params.getString("securityToken");
            String bucket = params.getString("bucket");
            final String fileName = params.getString("file_name");
            final int id = params.getInt("id");
            String endpoint = params.optString("endpoint", "https://apk.example");
            credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);
            CordovaActivity cordova = (CordovaActivity) appInfo.getContext();
            // A fresh client is built on every start, using the shared configuration from
            // AppManager.
            oss = new OSSClient(cordova, endpoint, credentialProvider, AppManager.conf);
            // 文件地址
            File downloadsDir=new File(cordova.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "");
            if (!downloadsDir.isDirectory()) {
                downloadsDir.mkdirs();
            }
            GetObjectRequest get = new GetObjectRequest(bucket, fileName);
            // 文件完整存在时不用进行下载直接进行安装
            long currentLength = 0;
            final File downloadFile = new File(downloadsDir,fileName.substring(fileName.lastIndexOf("/")+1));
            // 断点续传文件,不存在就创建,存在判断文件大小
            if (!downloadFile.exists()) {
                try {
                    downloadFile.createNewFile();
                }
                catch (Exception e) {

                }
            }else{
                long size = downloadFile.length();
                // A file exactly "size" bytes long counts as complete: it goes straight to status
                // 2, which launches the installer without any network request.
                if(size==appInfo.getTotalSize()){
                    // 安装
                    appInfo.setFinished(2);
                    appInfo.sendMess("ok",callbackContext,false);
                    return;
                }else if(size < appInfo.getTotalSize()){
                    // For example, a 40-byte file of a 100-byte package resumes from byte 40.
                    currentLength = size;
                }else{
                    // 大于阿里云文件大小时从0重新下载
                    currentLength = 0;
                    // A file longer than expected is deleted and fetched from byte 0; the append
                    // stream below creates it again.
                    downloadFile.delete();
                }
                // Range(currentLength, -1) asks for everything from that offset to the end; a
                // newly created file gets no range and fetches the whole object.
                get.setRange(new Range(currentLength, -1));
            }
            downloadPercent = 0.0D;
            // 已下载部分作为进度起点
            final long preSize = currentLength;
            final AppInfo app = appInfo;
            get.setProgressListener(new OSSProgressCallback<GetObjectRequest>(){
                @Override
                public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                    JSONObject mess = new JSONObject();
                    try {
                        if(app.getFinished()==1){
                            app.setCurrentSize(preSize + currentSize);
                            // totalSize here is the length of the requested range, so adding
                            // preSize gives the full size: preSize 40 with 30 of 60 bytes gives
                            // 70/100 = 0.70.
                            double nowPercent = new BigDecimal((double)(preSize + currentSize) / (preSize+totalSize)).setScale(2, BigDecimal.ROUND_FLOOR).doubleValue();
                            // The final chunk is not reported as progress; completion is signalled
                            // from onSuccess after the bytes are written.
                            if (currentSize == totalSize) {
                                // 完成回调在onSuccess写完文件之后
                            } else {
                                if (nowPercent == downloadPercent) return;
                                // 进度回调
                                downloadPercent = nowPercent;
                                mess.put("type","onProgress");
                                mess.put("currentSize",preSize + currentSize);
                                mess.put("totalSize",preSize + totalSize);
                                mess.put("id",id);
                                app.sendMess(mess,null);
                            }
                        }
                    }catch (JSONException e){
                    }
                }
            });
            // Returns at once; onSuccess or onFailure runs later on an SDK thread, while
            // startDownload answers "ok" immediately.
            asyncTask = oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
                @Override
                public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                    // 获得流
                    InputStream inputStream = result.getObjectContent();
                    FileOutputStream fileOutputStream = null;
                    try {
                        // Append mode places resumed bytes after those already on disk.
                        fileOutputStream = new FileOutputStream(downloadFile, true);
                    }
                    catch (Exception e) {

                    }
                    try {
                        byte[] buffer = new byte[2048];
                        int len;
                        // Copying stops early once the status leaves 1 or 2, for example after
                        // stopDownload sets 0.
                        while ((len = inputStream.read(buffer)) != -1 && (app.getFinished() == 1 || app.getFinished() == 2)) {
                            fileOutputStream.write(buffer, 0, len);
                        }
                        // 关闭流
                        fileOutputStream.close();
                        inputStream.close();
                        // Only a still-running download moves to 2, which triggers the installer;
                        // a stopped one stays at 0 with its partial file.
                        if (app.getFinished() == 1) {
                            // 完成回调
                            app.setFinished(2,true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            inputStream.close();
                            fileOutputStream.close();
                        }
                        catch (Exception e2) {

                        }
                        // A copy error returns the status to 0 and keeps the partial file, so a
                        // retry resumes from it.
                        if (app.getFinished() == 1) {
                            app.setFinished(0);
                        }
                    }
                }

                @Override
                public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                    // 请求异常
                    if (clientException != null) {
                        // 本地异常如网络异常等
                        clientException.printStackTrace();
                    }
                    if (serviceException != null) {
                        // 服务异常
                        LOG.e("ErrorCode", serviceException.getErrorCode());
                        LOG.e("RequestId", serviceException.getRequestId());
                        LOG.e("HostId", serviceException.getHostId());
                        LOG.e("RawMessage", serviceException.getRawMessage());
                    }
                    // Network or service failures likewise return a running download to 0.
                    if (app.getFinished() == 1) {
                        app.setFinished(0);
                    }
                }
            });
            appInfo.sendMess("ok",callbackContext,false);
        }catch (JSONException e){
            // A missing key rolls back the status set above without an event, and the caller gets
            // an error.
            appInfo.setFinished(0,false);
            appInfo.sendErrMess("Expected one non-empty json argument.",callbackContext,false);
        }
    }
}
