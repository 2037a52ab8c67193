/*
 * Keeps the activity passed to onCreate and exposes it statically through getContext. SDKBridge
 * uses it for UI-thread posting and alert scheduling. getContext returns null before getInstance
 * and onCreate have run, and again after release. The login, pay and init hooks here are empty.
 */
package com.fenlaria.plane.sdkmgr;

import android.app.Activity;
import android.content.Context;

public class SDKMgr extends SDKBase {

    private Activity mContext = null;

    private static SDKMgr sInstance ;

    public static SDKMgr getInstance() {
        if(sInstance == null) {
            sInstance = new SDKMgr();
        }
        return sInstance;
    }

    public static Activity getContext() {
        return (sInstance == null) ? null : sInstance.mContext;
    }

    public void release() {
        this.mContext = null;
    }

    @Override
    public void onCreate(Activity activity) {
        mContext = activity;
        init(mContext);
    }

    public void doLogin() {}

    protected void onLoginSuccess(String strUin, String strSession) {}

    public void init(Context context) {
    }

    public void doPay(String uin, String sessionId, String orderId, String productName
            , String productDesc, int payType, float price, int quantity
            , String currencyType,String serverID) {
    }

    protected void onPaySuccess() {}
}
