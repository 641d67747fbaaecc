package io.dcloud.feature.uniapp;

import android.content.Context;

/**
 * Stand-in for the uni-app SDK's page instance: holds the Context that the runtime gives a module.
 */
public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
