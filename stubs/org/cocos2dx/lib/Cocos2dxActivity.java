/*
 * Stand-in for Cocos2d-x's game activity (an engine, not served by any registry): it has no GL
 * thread, so a task queued for it runs at once.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
    public void runOnGLThread(Runnable task) {
        task.run();
    }
}
