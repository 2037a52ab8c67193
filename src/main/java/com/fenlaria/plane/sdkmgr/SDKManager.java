/*
 * Holds the one ISdkModel chosen from the build flavour and forwards application, activity, login,
 * pay, exit and data-submission calls to it. getInstance builds the manager once under a class
 * lock. It wires the model's callback to SDKBridge and its game activity class to Airfight, so SDK
 * events come back through SDKBridge. The manager also keeps the current game activity, used for
 * the exit dialog, clipboard access and SDKBridge's GL-thread posting, and caches the channel id.
 */
package com.fenlaria.plane.sdkmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlaria.airfight.Airfight;
import com.fenlaria.guaji.BuildConfig;
import com.ds.sdkwrapper.ISdkModel;
import com.ds.sdkwrapper.SdkModelFactory;

public class SDKManager {

    private static SDKManager sManager = null;
    /**
     * Starts as Airfight.getContext() cast to Activity and is replaced on each onCreate.
     */
    private Activity mContext;
    private String channelId = null;
    private ISdkModel sdkModel;

    private SDKManager(ISdkModel model) {
        mContext = (Activity) Airfight.getContext();
        sdkModel = model;
    }

    /**
     * The outer unlocked test skips the lock once the manager exists. The inner locked test stops
     * two threads from both building a model. The factory key is the flavour name in lower case.
     */
    public static SDKManager getInstance() {
        if (sManager == null) {
            synchronized (SDKManager.class) {
                if (sManager == null) {
                    ISdkModel model = SdkModelFactory.create(BuildConfig.FLAVOR.toLowerCase());
                    model.setSdkCallback(SDKBridge.getInstance());
                    model.setGameActivityClass(Airfight.class);
                    sManager = new SDKManager(model);
                }
            }
        }
        return sManager;
    }

    public boolean isInitialed() {
        return sdkModel.isInitialed();
    }

    /**
     * Static and does not create the manager, so it returns null until getInstance has run.
     */
    public static Activity getGameActivity() {
        return sManager == null ? null : sManager.mContext;
    }

    public void onAppCreate(Application application) {
        sdkModel.onAppCreate(application);
    }

    public void onAppTerminate(Application application) {
        sdkModel.onAppTerminate(application);
    }

    public void onAppAttachBaseContext(SDKApplication application, Context base) {
        sdkModel.onAppAttachBaseContext(application, base);
    }

    public void onAppConfigurationChanged(SDKApplication application, Configuration config) {
        sdkModel.onAppConfigurationChanged(application, config);
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        // The activity is stored before forwarding, so the model call and later dialogs use the
        // newest activity.
        mContext = activity;
        sdkModel.onActivityCreate(activity, savedInstanceState);
    }

    public void onStart(Activity activityInstance) {
        sdkModel.onActivityStart(activityInstance);
    }

    public void onResume(Activity activityInstance) {
        sdkModel.onActivityResume(activityInstance);
    }

    public void onPause(Activity activityInstance) {
        sdkModel.onActivityPause(activityInstance);
    }

    public void onStop(Activity activityInstance) {
        sdkModel.onActivityStop(activityInstance);
    }

    public void onRestart(Activity activityInstance) {
        sdkModel.onActivityRestart(activityInstance);
    }

    public void onDestroy(Activity activityInstance) {
        sdkModel.onActivityDestroy(activityInstance);
    }

    public void onNewIntent(Activity activityInstance, Intent intent) {
        sdkModel.onActivityNewIntent(activityInstance, intent);
    }

    public void onActivityResult(Activity activityInstance, int requestCode, int resultCode, Intent data) {
        sdkModel.onActivityResult(activityInstance, requestCode, resultCode, data);
    }

    public void doLogin() {
        sdkModel.doLogin();
    }

    public void doLogout() {
        sdkModel.doLogout();
    }

    public void doExitGame() {//使用sdk提供的退出界面, 没有就用本地
        // The model returns true when it handled the exit itself. On false, a local dialog asks
        // whether to quit; its cancel button just dismisses it.
        if (!sdkModel.doExitGame()) {
            new AlertDialog.Builder(mContext)
                    .setTitle("退出")
                    .setMessage("是否退出游戏?")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onExitGame();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
        }
    }

    private void onExitGame() {
        // The model gets its exit hook before System.exit(0) ends the process.
        sdkModel.onExitGame();
        System.exit(0);
    }

    public void doPay(final String openId, final String openKey,final int serverId, final float money, final String cpInfo) {
        sdkModel.createPayOrder(openId, openKey, serverId, money, cpInfo);
    }

    /**
     * Protected, so SDKBridge reaches it through the shared package.
     */
    protected void doRealPay(final String openId, final String openKey, final int serverId, final float money, final String cpInfo, final String orderId) {
        sdkModel.realPay(openId, openKey, serverId, money, cpInfo, orderId);
    }

    public void doCopy(final String content) {
        // Goes through the application context's clipboard; the clip label is "text".
        ClipboardManager cmb = (ClipboardManager) mContext.getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("text", content);
        cmb.setPrimaryClip(clipData);
    }

    public void doSubmitData(final int typeID, final String dataStr) {
        sdkModel.doSubmitData(typeID, dataStr);
    }

    public Intent getNextActivityIntent(Activity activityInstance) {
        return sdkModel.getNextActivityIntent(activityInstance);
    }

    public String getChannelId() {
        // A null or empty id is not cached, so the model is queried again on each call until it
        // returns a non-empty id.
        if (TextUtils.isEmpty(channelId)) {
            channelId = sdkModel.getChannelId();
        }
        return channelId;
    }
}
