/*
 * The project's SDK entry point: the game's activity hands itself to init, which keeps it as the
 * context every plug-in uses and starts the TapTap cloud-save plug-in.
 */
package org.renvora.sdk;

import android.app.Activity;

import org.renvora.plugin.taptap.CloudSave;

public class xfxsdk {
    private static Activity context = null;

    public static void init(Activity activity) {
        context = activity;
        CloudSave.getInstance().init();
    }

    public static Activity getContext() {
        return context;
    }
}
