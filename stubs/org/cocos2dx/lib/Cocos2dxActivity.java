/*
 * Stand-in for the cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * A plain Activity: getContext() gives the running activity, and runOnGLThread runs the runnable
 * at once, as there is no GL thread here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
