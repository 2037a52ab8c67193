/*
 * Stand-in for the channel SDK wrapper's model interface: the members SDKManager calls.
 */
package com.ds.sdkwrapper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface ISdkModel {
    void setSdkCallback(SDKCallback callback);

    void setGameActivityClass(Class<? extends Activity> gameActivityClass);

    boolean isInitialed();

    void onAppCreate(Application application);

    void onAppTerminate(Application application);

    void onAppAttachBaseContext(Application application, Context base);

    void onAppConfigurationChanged(Application application, Configuration config);

    void onActivityCreate(Activity activity, Bundle savedInstanceState);

    void onActivityStart(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityPause(Activity activity);

    void onActivityStop(Activity activity);

    void onActivityRestart(Activity activity);

    void onActivityDestroy(Activity activity);

    void onActivityNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void doLogin();

    void doLogout();

    /** @return true when the SDK shows an exit screen of its own. */
    boolean doExitGame();

    void onExitGame();

    void createPayOrder(String openId, String openKey, int serverId, float money, String cpInfo);

    void realPay(String openId, String openKey, int serverId, float money, String cpInfo, String orderId);

    void doSubmitData(int type, String data);

    Intent getNextActivityIntent(Activity activity);

    String getChannelId();
}
