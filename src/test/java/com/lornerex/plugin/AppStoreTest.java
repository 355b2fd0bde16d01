package com.lornerex.plugin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    MainActivity activity;
    CordovaPlugin plugin;

    /** A CallbackContext that keeps what the plugin sends, as the web page would receive it. */
    static class Recorder extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Recorder() {
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        synchronized PluginResult last() {
            return results.get(results.size() - 1);
        }

        synchronized JSONObject lastJson() throws Exception {
            return new JSONObject(last().getMessage());
        }
    }

    @Before
    public void start() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("AppStore");
    }

    static JSONObject params(int id, String packageName, int versionCode) throws Exception {
        return new JSONObject().put("id", id).put("size", 1000).put("file_name", "apps/demo.apk")
                .put("package_name", packageName).put("version_code", versionCode)
                .put("accessKeyId", "key").put("accessKeySecret", "secret").put("securityToken", "token")
                .put("bucket", "bucket");
    }

    Recorder exec(String action, Object arg) throws Exception {
        Recorder recorder = new Recorder();
        plugin.execute(action, new JSONArray().put(arg), recorder);
        return recorder;
    }

    void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void createAppAnswersOnInitWithItsStatus() throws Exception {
        install("com.demo.same", 3);
        install("com.demo.older", 2);
        int[][] cases = {{1, 0}, {2, 3}, {3, 4}};
        String[] packages = {"com.demo.none", "com.demo.same", "com.demo.older"};
        for (int i = 0; i < cases.length; i++) {
            JSONObject init = exec("createApp", params(cases[i][0], packages[i], 3)).lastJson();
            assertEquals("onInit", init.getString("type"));
            assertEquals(packages[i], cases[i][1], init.getInt("status"));
            assertEquals(1000, init.getLong("totalSize"));
        }
        Recorder missingId = exec("createApp", new JSONObject().put("size", 1));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missingId.last().getStatus());
        assertEquals("\"Expected one non-empty json argument.\"", missingId.last().getMessage());
    }
}
