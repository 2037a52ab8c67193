/*
 * Stand-in for a channel SDK (a sign-in and billing service, not rebuilt here). It initialises
 * when the game activity is created, signs in a local user, has no exit screen of its own, and
 * never takes money: realPay answers unpaid unless a test's own call to setPaid(true) says so.
 */
package com.ds.sdkwrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LocalSdkModel implements ISdkModel {
    public static final String TAG = "LocalSdkModel";

    private final String channel;
    private SDKCallback callback;
    private Class<? extends Activity> gameActivityClass;
    private boolean initialed;
    private String userId;
    private boolean paid;

    LocalSdkModel(String channel) {
        this.channel = channel;
    }

    /** For tests only: nothing in the app marks an order paid. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    @Override
    public void setSdkCallback(SDKCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setGameActivityClass(Class<? extends Activity> gameActivityClass) {
        this.gameActivityClass = gameActivityClass;
    }

    @Override
    public boolean isInitialed() {
        return initialed;
    }

    @Override
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        initialed = true;
        callback.onInitCallback();
    }

    @Override
    public void doLogin() {
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
        callback.onLoginCallback(toJson("channel", channel, "uid", userId));
    }

    @Override
    public void doLogout() {
        userId = null;
        callback.onLogoutCallback();
    }

    @Override
    public boolean doExitGame() {
        return false;
    }

    @Override
    public void onExitGame() {
        Log.i(TAG, "exit game");
    }

    @Override
    public void createPayOrder(String openId, String openKey, int serverId, float money, String cpInfo) {
        callback.createOrderV2(toJson("openId", openId, "openKey", openKey, "serverId", serverId,
                "money", money, "data", cpInfo));
    }

    @Override
    public void realPay(String openId, String openKey, int serverId, float money, String cpInfo, String orderId) {
        Log.i(TAG, "pay " + orderId + (paid ? ": paid" : ": unpaid"));
        if (paid) {
            callback.onPayCallback();
        }
    }

    @Override
    public void doSubmitData(int type, String data) {
        Log.i(TAG, "submit " + type + ": " + data);
    }

    @Override
    public Intent getNextActivityIntent(Activity activity) {
        return new Intent(activity, gameActivityClass);
    }

    @Override
    public String getChannelId() {
        return channel;
    }

    private static String toJson(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    @Override
    public void onAppCreate(Application application) {
    }

    @Override
    public void onAppTerminate(Application application) {
    }

    @Override
    public void onAppAttachBaseContext(Application application, Context base) {
    }

    @Override
    public void onAppConfigurationChanged(Application application, Configuration config) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onActivityRestart(Activity activity) {
    }

    @Override
    public void onActivityDestroy(Activity activity) {
    }

    @Override
    public void onActivityNewIntent(Activity activity, Intent intent) {
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
