/*
 * Starts the Cordova web view at the launch page set in its config, whose plugins include
 * AppStore.
 */
package com.lornerex.plugin;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 加载config.xml中的启动页
        loadUrl(launchUrl);
    }
}
