package com.fenlaria.plane.sdkmgr;

import android.app.Activity;

/**
 * Base of the per-channel SDK helpers such as SDKMgr: each is handed the game activity on create.
 */
public abstract class SDKBase {
    public abstract void onCreate(Activity activity);
}
