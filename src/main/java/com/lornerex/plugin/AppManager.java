/*
 * Registry of AppInfo objects keyed by the string form of their id, plus the OSS client settings
 * shared by every download. Int and string lookups hit the same map, so id 7 and "7" are one
 * entry. doAction fans a package broadcast out to every registered app whose package name matches.
 */
package com.lornerex.plugin;

import com.alibaba.sdk.android.oss.ClientConfiguration;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Iterator;
import java.util.Map;

public class AppManager {
    private ConcurrentHashMap<String, AppInfo> apps = new ConcurrentHashMap<String, AppInfo>();
    /**
     * Static so DownloadTask.startDownload can pass it to each OSSClient; every AppManager
     * construction replaces it.
     */
    static ClientConfiguration conf;
    public AppManager(){
        conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时，15秒
        conf.setSocketTimeout(15 * 1000); // socket超时，15秒
        conf.setMaxConcurrentRequest(5); // 最大并发请求数，5个
        conf.setMaxErrorRetry(2); // 失败后最大重试次数，2次
    }
    public AppInfo setApp(String id,AppInfo app) {
        apps.put(id,app);
        return app;
    }
    public AppInfo setApp(int id,AppInfo app) {
        return this.setApp(Integer.toString(id),app);
    }

    public AppInfo getApp(String id) {
        // Returns null for an unknown id.
        return apps.containsKey(id) ? apps.get(id) : null;
    }

    public void doAction(String packName,String action){
        // ConcurrentHashMap's iterator tolerates concurrent setApp calls without throwing. Several
        // apps sharing one package name all receive the action.
        Iterator<Map.Entry<String, AppInfo>> it = apps.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AppInfo> entry = it.next();
            AppInfo app = entry.getValue();
            if(app.getPackageName().equals(packName)){
                app.doAction(action);
            }
        }
    }

    public AppInfo getApp(int id) {
        return this.getApp(Integer.toString(id));
    }
}
