/*
 * Drives the AppStore Cordova plugin inside a Robolectric-built MainActivity by calling execute,
 * and keeps each PluginResult in a Recorder as the page would receive it. OssServer from stubs
 * serves a 300,000-byte random APK out of a temporary folder, and downloads land in the app's
 * external Downloads folder, where they are compared byte for byte. Robolectric shadows supply the
 * installed packages and record the activities started. Every test gets a fresh folder, server and
 * activity, and the server is stopped afterwards.
 */
package com.lornerex.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import stubs.OssServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    /**
     * Reassigned by startActivity, so a test that restarts the activity talks to a new plugin
     * instance.
     */
    MainActivity activity;
    CordovaPlugin plugin;

    /** A CallbackContext that keeps what the plugin sends, as the web page would receive it. */
    static class Recorder extends CallbackContext {
        /**
         * A copy-on-write list, so waitFor can loop over it while results arrive from another
         * thread without ConcurrentModificationException.
         */
        final List<PluginResult> results = new CopyOnWriteArrayList<>();

        Recorder() {
            // The null web view does no harm, because sendPluginResult is overridden and nothing
            // is passed on.
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Throws IndexOutOfBoundsException if the plugin has sent nothing yet.
         */
        PluginResult last() {
            return results.get(results.size() - 1);
        }

        JSONObject lastJson() throws Exception {
            return new JSONObject(last().getMessage());
        }

        String message() throws Exception {
            return lastJson().getString("message");
        }

        /** The first message of this type, once the plugin has sent it. */
        JSONObject waitFor(String type) throws Exception {
            // Up to 1000 rounds 10 ms apart, about 10 seconds; each round rescans every result
            // from the start, so the earliest match in send order wins.
            for (int i = 0; i < 1000; i++) {
                for (PluginResult result : results) {
                    JSONObject message = new JSONObject(result.getMessage());
                    if (type.equals(message.optString("type"))) {
                        return message;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no " + type);
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    OssServer oss;
    byte[] apk = new byte[300_000];

    @Before
    public void start() throws Exception {
        // A seed of 1 gives the same APK bytes on every run.
        new Random(1).nextBytes(apk);
        // The path joins bucket "bucket" and file_name "apps/demo.apk" from params, so OssServer
        // answers GET /bucket/apps/demo.apk with this file.
        File served = new File(folder.getRoot(), "bucket/apps/demo.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        // OssServer binds port 0 to get a free port; endpoint() reports the port it got.
        oss = new OssServer(folder.getRoot());
        startActivity();
    }

    @After
    public void stopOss() {
        oss.stop();
    }

    void startActivity() throws Exception {
        // setup() runs create, start and resume, so onCreate has loaded the page and its plugins
        // before the plugin is looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is read by reflection; if CordovaActivity has no field by that name,
        // getDeclaredField throws NoSuchFieldException.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        plugin = ((CordovaWebView) appView.get(activity)).getPluginManager().getPlugin("AppStore");
    }

    static JSONObject params(int id, String packageName, int versionCode) throws Exception {
        // The size of 1000 stays as given unless a test overrides it, as createDownloadable does
        // with apk.length.
        return new JSONObject().put("id", id).put("size", 1000).put("file_name", "apps/demo.apk")
                .put("package_name", packageName).put("version_code", versionCode)
                .put("accessKeyId", "key").put("accessKeySecret", "secret").put("securityToken", "token")
                .put("bucket", "bucket");
    }

    Recorder exec(String action, Object arg) throws Exception {
        Recorder recorder = new Recorder();
        // Wraps the one argument in a single-element JSONArray, the shape the plugin reads.
        plugin.execute(action, new JSONArray().put(arg), recorder);
        return recorder;
    }

    /** createApp for the served APK, its endpoint pointed at the stand-in OSS server. */
    Recorder createDownloadable(int id) throws Exception {
        // The expected total must be the real file length, or progress and completion would be
        // checked against 1000.
        return exec("createApp", params(id, "com.demo.app", 3).put("size", apk.length).put("endpoint", oss.endpoint()));
    }

    File downloaded() {
        // The name demo.apk is the last path segment of file_name "apps/demo.apk".
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "demo.apk");
    }

    void waitWhole() throws Exception {
        // Polls up to 500 × 10 ms, ending early once the file reaches 300,000 bytes; the byte
        // comparison then fails on a file that is short or different.
        for (int i = 0; i < 500 && downloaded().length() < apk.length; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(apk, Files.readAllBytes(downloaded().toPath()));
    }

    void assertInstallScreen() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next one; if
        // none was started, getAction throws NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(downloaded()), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Registers the package with the shadow PackageManager, so it reports that package name
        // and version code.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void createAppAnswersOnInitWithItsStatus() throws Exception {
        install("com.demo.same", 3);
        install("com.demo.older", 2);
        // Pairs of id and expected status, each asking for version 3: com.demo.none is not
        // installed and expects 0, com.demo.same has 3 and expects 3, com.demo.older has 2 and
        // expects 4.
        int[][] cases = {{1, 0}, {2, 3}, {3, 4}};
        String[] packages = {"com.demo.none", "com.demo.same", "com.demo.older"};
        for (int i = 0; i < cases.length; i++) {
            JSONObject init = exec("createApp", params(cases[i][0], packages[i], 3)).lastJson();
            assertEquals("onInit", init.getString("type"));
            // The package name is the assertion message, so a failure shows which case broke.
            assertEquals(packages[i], cases[i][1], init.getInt("status"));
            assertEquals(1000, init.getLong("totalSize"));
        }
        Recorder missingId = exec("createApp", new JSONObject().put("size", 1));
        assertEquals(PluginResult.Status.ERROR.ordinal(), missingId.last().getStatus());
        // A String PluginResult carries its message JSON-encoded, hence the surrounding quotes.
        assertEquals("\"Expected one non-empty json argument.\"", missingId.last().getMessage());
    }

    @Test
    public void startDownloadSendsProgressThenStartsTheInstaller() throws Exception {
        Recorder app = createDownloadable(1);
        assertEquals("ok", exec("startDownload", 1).message());
        JSONObject progress = app.waitFor("onProgress");
        assertEquals(apk.length, progress.getLong("totalSize"));
        assertTrue(progress.getLong("currentSize") > 0);
        // Status 2 is expected once the whole file is down.
        assertEquals(2, app.waitFor("onChangeStatus").getInt("status"));
        waitWhole();
        assertInstallScreen();
    }

    @Test
    public void startDownloadResumesAPartialFile() throws Exception {
        Recorder app = createDownloadable(1);
        // A 100,000-byte head is already on disk, so the test expects a single request that
        // resumes at that length.
        Files.write(downloaded().toPath(), Arrays.copyOf(apk, 100_000));
        exec("startDownload", 1);
        assertTrue(app.waitFor("onProgress").getLong("currentSize") > 100_000);
        app.waitFor("onChangeStatus");
        waitWhole();
        // Each OssServer entry is the path, a space and the Range header.
        assertEquals(Arrays.asList("/bucket/apps/demo.apk bytes=100000-"), oss.requests);
    }

    @Test
    public void startDownloadRefusesWhileDownloadingDownloadedOrInstalled() throws Exception {
        Recorder app = createDownloadable(1);
        exec("startDownload", 1);
        // The first download is still running, so a second start is refused with "downloading".
        assertEquals("downloading", exec("startDownload", 1).message());
        app.waitFor("onChangeStatus");
        assertEquals("downloaded", exec("startDownload", 1).message());

        // Version 3 of com.demo.app is now installed, matching what app 2 asks for, so its start
        // is refused with "installed".
        install("com.demo.app", 3);
        createDownloadable(2);
        assertEquals("installed", exec("startDownload", 2).message());
    }

    @Test
    public void startDownloadFailuresAnswerAndReturnToStatusZero() throws Exception {
        // No file is served at apps/missing.apk, so OssServer answers 404 and the status is
        // expected to fall back to 0.
        Recorder app = exec("createApp", params(1, "com.demo.app", 3).put("file_name", "apps/missing.apk")
                .put("endpoint", oss.endpoint()));
        assertEquals("ok", exec("startDownload", 1).message());
        assertEquals(0, app.waitFor("onChangeStatus").getInt("status"));
        JSONObject noBucket = params(2, "com.demo.app", 3);
        // Without a bucket, startDownload is expected to answer with the argument error and leave
        // status 0.
        noBucket.remove("bucket");
        exec("createApp", noBucket);
        assertEquals("Expected one non-empty json argument.", exec("startDownload", 2).message());
        assertEquals(0, exec("getAppInfo", 2).lastJson().getInt("status"));
    }

    @Test
    public void stopDownloadCancelsAndKeepsThePartialFile() throws Exception {
        Recorder app = createDownloadable(1);
        // Stopping before any start is refused with "Not in the download".
        assertEquals("Not in the download", exec("stopDownload", 1).message());
        exec("startDownload", 1);
        app.waitFor("onProgress");
        assertEquals("ok", exec("stopDownload", 1).message());
        assertEquals(0, exec("getAppInfo", 1).lastJson().getInt("status"));
        // Gives the cancelled transfer time to halt before the file length is checked.
        Thread.sleep(200);
        assertTrue(downloaded().length() > 0 && downloaded().length() < apk.length);
    }

    @Test
    public void installAppStartsTheInstallerForTheDownloadedFile() throws Exception {
        createDownloadable(1);
        // Writing the full file first lets startDownload finish at once; its installer intent is
        // removed before installApp, so the next assertion sees only the intent from installApp.
        Files.write(downloaded().toPath(), apk);
        exec("startDownload", 1);
        shadowOf(activity).getNextStartedActivity();
        assertEquals("ok", exec("installApp", 1).message());
        assertInstallScreen();
    }

    @Test
    public void installAppRefusesBeforeTheDownloadAndWithoutTheFile() throws Exception {
        createDownloadable(1);
        assertEquals("It's no download is complete", exec("installApp", 1).message());
        Files.write(downloaded().toPath(), apk);
        exec("startDownload", 1);
        // The file is deleted after the download finished, so installApp finds the record but no
        // file.
        downloaded().delete();
        assertEquals("The package does not exist", exec("installApp", 1).message());
    }

    @Test
    public void aDownloadedFileIsStatusTwoAfterARestart() throws Exception {
        Recorder app = createDownloadable(1);
        exec("startDownload", 1);
        app.waitFor("onChangeStatus");
        waitWhole();
        // A new activity and plugin must still report status 2, so the finished download has to
        // persist beyond the plugin instance.
        startActivity();
        assertEquals(2, createDownloadable(1).waitFor("onInit").getInt("status"));
    }

    @Test
    public void getAppInfoAnswersForEachApp() throws Exception {
        exec("createApp", params(1, "com.demo.one", 3));
        exec("createApp", params(2, "com.demo.two", 3).put("size", 2000));
        JSONObject one = exec("getAppInfo", 1).lastJson();
        assertEquals(1000, one.getLong("totalSize"));
        assertEquals(0, one.getLong("currentSize"));
        assertEquals(0, one.getInt("status"));
        assertEquals(2000, exec("getAppInfo", 2).lastJson().getLong("totalSize"));
    }

    @Test
    public void updateParamsReplacesTheParams() throws Exception {
        exec("createApp", params(1, "com.demo.one", 3));
        assertEquals("ok", exec("updateParams", params(1, "com.demo.one", 3).put("size", 5000)).message());
        assertEquals(5000, exec("getAppInfo", 1).lastJson().getLong("totalSize"));
    }

    @Test
    public void openAppStartsTheInstalledApp() throws Exception {
        exec("createApp", params(1, "com.demo.app", 3));
        assertEquals("Not installed", exec("openApp", 1).message());
        // The shadow PackageManager needs an activity with a MAIN/LAUNCHER filter before it can
        // resolve a launch intent for the package.
        ComponentName launcher = new ComponentName("com.demo.app", "com.demo.app.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        assertEquals("ok", exec("openApp", 1).message());
        assertEquals(launcher, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void packageBroadcastsChangeTheStatus() throws Exception {
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.demo.app"));
        Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.demo.app"));
        for (Intent intent : Arrays.asList(added, removed)) {
            // Checks that the first receiver resolved for both package actions is
            // AppBroadcastReceiver.
            assertEquals(AppBroadcastReceiver.class.getName(), activity.getPackageManager()
                    .queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        }
        install("com.demo.app", 2);
        Recorder app = exec("createApp", params(1, "com.demo.app", 3));
        // Version 2 is installed and 3 is asked for, giving 4; after version 3 is installed and
        // ADDED arrives, the status becomes 3, and REMOVED makes it 0, each sent on the createApp
        // recorder.
        assertEquals(4, app.lastJson().getInt("status"));
        install("com.demo.app", 3);
        new AppBroadcastReceiver().onReceive(activity, added);
        assertEquals("onChangeStatus", app.lastJson().getString("type"));
        assertEquals(3, app.lastJson().getInt("status"));
        shadowOf(activity.getPackageManager()).deletePackage("com.demo.app");
        new AppBroadcastReceiver().onReceive(activity, removed);
        assertEquals(0, app.lastJson().getInt("status"));
    }

    @Test
    public void anUnknownActionIsNotHandled() throws Exception {
        // An unknown action makes execute return false, and no result is expected.
        assertFalse(plugin.execute("unknown", new JSONArray(), new Recorder()));
    }
}
