package com.fenlaria.plane.sdkmgr;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

/**
 * The app's Application: forwards its lifecycle to SDKManager, so the channel SDK sees it.
 */
public class SDKApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        SDKManager.getInstance().onAppAttachBaseContext(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SDKManager.getInstance().onAppCreate(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SDKManager.getInstance().onAppConfigurationChanged(this, newConfig);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        SDKManager.getInstance().onAppTerminate(this);
    }
}
