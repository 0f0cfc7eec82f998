/*
 * The example game's activity: like a Cocos2d-x game that loads the plug-in, it starts
 * xfxsdk, which starts CloudSave.
 */
package org.renvora.example;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.renvora.sdk.xfxsdk;

public class GameActivity extends Cocos2dxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        xfxsdk.init(this);
    }
}
