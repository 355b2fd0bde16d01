/*
 * Forwards package-install and package-removal broadcasts to AppStore.doAction, which lets each
 * tracked app with that package name recompute its status.
 */
package com.lornerex.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)){
            // receive new installation
            String packageName = intent.getDataString().substring(8);
            AppStore.doAction(packageName,Intent.ACTION_PACKAGE_ADDED);
        }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED)){
            // receive uninstallation
            String packageName = intent.getDataString().substring(8);
            AppStore.doAction(packageName,Intent.ACTION_PACKAGE_REMOVED);
        }else if(intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)){
        }
    }
}
