/*
 * Wraps the AdMost remote-config singleton for callers: one method starts an asynchronous fetch
 * and relays success or an error message to a listener, and typed getters read values with either
 * fixed or caller-given defaults. The getters do not wait for a fetch; they return whatever the
 * singleton holds when called.
 */
package com.zenlatix.unity.ads;

import admost.sdk.base.AdMostRemoteConfig;

import android.app.Activity;
import android.util.Log;

public class RemoteConfig {

    /**
     * Used only to post the fetch onto its UI thread.
     */
    private Activity activity;

    public RemoteConfig(Activity activity) {
        this.activity = activity;
    }

    public void fetchRemoteConfig(final UnityRemoteConfigListener rcListener) {
        Log.i("ADMOST", "fetchRemoteConfig : unity-plugin - 2.0.2");
        // The fetch is started on the UI thread rather than the caller's thread, so this method
        // returns before the fetch begins.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdMostRemoteConfig.getInstance().fetch(new AdMostRemoteConfig.AdMostRemoteConfigListener() {
                    @Override
                    public void onReady() {
                        // A null listener is allowed; the fetch still runs and its result is
                        // dropped.
                        if (rcListener != null) {
                            rcListener.onFetchComplete();
                        }
                    }

                    @Override
                    public void onFail(String error) {
                        if (rcListener != null) {
                            rcListener.onFetchFail(error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Without a default, a missing key yields an empty string; the number getters give 0 and the
     * boolean getter false.
     */
    public String getRemoteConfigStringValue(String key) {
        return AdMostRemoteConfig.getInstance().getString(key, "");
    }

    public double getRemoteConfigDoubleValue(String key) {
        return AdMostRemoteConfig.getInstance().getDouble(key, 0.0);
    }

    public boolean getRemoteConfigBooleanValue(String key) {
        return AdMostRemoteConfig.getInstance().getBoolean(key, false);
    }

    public long getRemoteConfigLongValue(String key) {
        return AdMostRemoteConfig.getInstance().getLong(key, 0);
    }


    /**
     * These overloads let the caller choose the value returned for a missing key.
     */
    public String getRemoteConfigStringValue(String key, String def) {
        return AdMostRemoteConfig.getInstance().getString(key, def);
    }

    public double getRemoteConfigDoubleValue(String key, double def) {
        return AdMostRemoteConfig.getInstance().getDouble(key, def);
    }

    public boolean getRemoteConfigBooleanValue(String key, boolean def) {
        return AdMostRemoteConfig.getInstance().getBoolean(key, def);
    }

    public long getRemoteConfigLongValue(String key, long def) {
        return AdMostRemoteConfig.getInstance().getLong(key, def);
    }
}
