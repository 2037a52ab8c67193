/*
 * Connects the game's Lua layer and the SDK layer in both directions. Static do* methods post
 * their work to the UI thread and forward it to SDKManager. The SDKCallback methods on the single
 * instance post to the Cocos2d-x GL thread and call Lua global functions by name, such as
 * onSDKLoginSuccessNew or onSDKPayDone. Activity lifecycle methods forward to SDKManager on the
 * calling thread. SDKManager registers the instance returned by getInstance as its callback when
 * it is first built.
 */
package com.fenlaria.plane.sdkmgr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.fenlaria.plane.AlertService;
import com.ds.sdkwrapper.SDKCallback;
import com.hlsgz.qihoo.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class SDKBridge implements SDKCallback {
    /**
     * Created on the first getInstance call; SDKManager hands this object to the model as its
     * callback target.
     */
    private static SDKBridge sInstance;

    public static SDKBridge getInstance() {
        if (sInstance == null) {
            sInstance = new SDKBridge();
        }
        return sInstance;
    }

    /**
     * Each lifecycle forwarder also creates SDKManager on first use. onCreate stores the activity
     * that getGameActivity later returns.
     */
    public static void onCreate(Activity activity, Bundle savedInstanceState) {
        SDKManager.getInstance().onCreate(activity, savedInstanceState);
    }

    public static void onStart(Activity activityInstance) {
        SDKManager.getInstance().onStart(activityInstance);
    }

    public static void onResume(Activity activityInstance) {
        SDKManager.getInstance().onResume(activityInstance);
    }

    public static void onPause(Activity activityInstance) {
        SDKManager.getInstance().onPause(activityInstance);
    }

    public static void onStop(Activity activityInstance) {
        SDKManager.getInstance().onStop(activityInstance);
    }

    public static void onRestart(Activity activityInstance) {
        SDKManager.getInstance().onRestart(activityInstance);
    }

    public static void onDestroy(Activity activityInstance) {
        SDKManager.getInstance().onDestroy(activityInstance);
    }

    public static void onNewIntent(Activity activityInstance, Intent intent) {
        SDKManager.getInstance().onNewIntent(activityInstance, intent);
    }

    public static void onActivityResult(Activity activityInstance, int requestCode, int resultCode, Intent data) {
        SDKManager.getInstance().onActivityResult(activityInstance, requestCode, resultCode, data);
    }

    /**
     * Login starts on its own once the SDK reports it has initialised. doLogin then moves the call
     * from the GL thread to the UI thread.
     */
    public void onInitCallback() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                doLogin();
            }
        });
    }

    /**
     * Passes the order JSON unchanged to the Lua global createOrderV2.
     */
    public void createOrderV2(final String jsonStr) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("createOrderV2", jsonStr);
            }
        });
    }

    public static void doLogin() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doLogin();
            }
        });
    }
    public void onLoginCallback(final String data) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // The login data is logged at error level under the tag "airfight" before it is
                // handed to Lua.
                Log.e("airfight", data);
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLoginSuccessNew", data);
            }
        });
    }

    /**
     * isToLogin is set before posting. The UI runnable clears it and logs out only if the SDK is
     * initialised; otherwise the flag stays true and no logout happens.
     */
    public static void doLogout() {
        isToLogin = true;
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (SDKManager.getInstance().isInitialed()) {
                    isToLogin = false;
                    SDKManager.getInstance().doLogout();
                }
            }
        });
    }

    /**
     * Set by doLogout and cleared on the UI thread once the logout is actually passed to the SDK.
     */
    public static boolean isToLogin = false;

    public void onLogoutCallback() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.e("airfight", "on logout success");
                // The Lua handler receives the placeholder argument "nodata".
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKLogoutSuccess", "nodata");
            }
        });
    }

    public void onChangeAccountCallback(final String data) {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKChangeAccountSuccessNew", data);
            }
        });
    }

    /**
     * The SDK decides whether to show its own exit screen; SDKManager.doExitGame supplies the
     * fallback dialog.
     */
    public static void doExitGame() {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doExitGame();
            }
        });
    }

    public void onExitGameCallback() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSdkExitGame",
                        "exit");
            }
        });
    }

    public static void doSubmitData(final int type, final String data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doSubmitData(type, data);
            }
        });
    }

    /**
     * doPay goes to the model's createPayOrder. doRealPay goes to realPay, which also takes an
     * existing orderId.
     */
    public static void doPay(final String openId, final String openKey, final int serverId, final float money, final String data) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doPay(openId, openKey, serverId, money, data);
            }
        });
    }

    public static void doRealPay(final String openId, final String openKey, final int serverId, final float money, final String data, final String orderId) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doRealPay(openId, openKey, serverId, money, data, orderId);
            }
        });
    }

    public void onPayCallback() {
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("onSDKPayDone", "pay done");
            }
        });
    }

    /**
     * For the three channel keys, the SDK's channel id is used when it is non-null. Any other key,
     * or a null id, is looked up in manifest meta-data by Utils.getString, which gives "0" when
     * nothing is found. So "channelId" yields the SDK value, else the meta-data value, else "0".
     */
    public static String getString(String key) {
        String returnStr = null;
        if ("channelId".equals(key) || "platformlId".equals(key) || "platformId".equals(key)) {
            returnStr = SDKManager.getInstance().getChannelId();
        }
        if (null == returnStr) {// fall back to the package data
            returnStr = Utils.getString(SDKManager.getGameActivity(), key);
        }
        return returnStr;
    }

    /**
     * Posts through SDKMgr's stored activity, so SDKMgr.onCreate must have run first.
     */
    private static void runOnUIThread(Runnable runnable) {
        SDKMgr.getContext().runOnUiThread(runnable);
    }

    private static void runOnGLThread(Runnable runnable) {
        // The stored game activity must be a Cocos2dxActivity for this cast to succeed.
        Cocos2dxActivity activity = (Cocos2dxActivity) SDKManager.getGameActivity();
        activity.runOnGLThread(runnable);
    }

    /**
     * Calls doExitGame directly on the caller's thread, without the UI-thread hop that doExitGame
     * uses.
     */
    public static void clearWhenLeft() {
        SDKManager.getInstance().doExitGame();
    }

    public static void doCopy(final String content) {
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                SDKManager.getInstance().doCopy(content);
            }
        });
    }

    public static void startAllAlert(String jsonStr) {
        // Uses SDKMgr's activity as the scheduling context; AlertService describes the expected
        // JSON layout.
        AlertService.startAllAlert(SDKMgr.getContext(), jsonStr);
    }
    public static void cancelAllAlert(String jsonStr) {
        AlertService.cancelAllAlert(SDKMgr.getContext(), jsonStr);
    }

    // 切换背景
    public static void setFullBackground(String key) {
        // -1 marks an unknown key, so any key other than "main" or "login" leaves the background
        // unchanged.
        int resId = -1;
        switch (key) {
            case "main":
                resId = R.drawable.game_bg;
                break;
            case "login":
                resId =  R.drawable.game_bg_login;
                break;
        }
        if (resId != -1) {
            final int finalId = resId;
            try {
                // Both try blocks only print exceptions. A failure to post the runnable, or to set
                // the background, is logged and ignored.
                SDKManager.getGameActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SDKManager.getGameActivity().findViewById(android.R.id.content).setBackgroundResource(finalId);
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
