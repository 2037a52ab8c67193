package com.fenlaria.plane.sdkmgr;

import static com.fenlaria.airfight.GameTestSupport.field;
import static com.fenlaria.airfight.GameTestSupport.launch;
import static com.fenlaria.airfight.GameTestSupport.luaCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;

import com.ds.sdkwrapper.LocalSdkModel;
import com.fenlaria.airfight.Airfight;
import com.fenlaria.airfight.GameTestSupport;
import com.hlsgz.qihoo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SDKBridgeTest {
    private Airfight game;

    @Before
    public void setUp() {
        game = launch();
        ShadowLog.clear();
    }

    @After
    public void tearDown() throws Exception {
        GameTestSupport.resetSingletons();
    }

    private LocalSdkModel model() throws Exception {
        return (LocalSdkModel) field(SDKManager.class, SDKManager.getInstance(), "sdkModel");
    }

    @Test
    public void logoutReachesTheModelAndLua() {
        SDKBridge.doLogout();

        assertEquals(Collections.singletonList("onSDKLogoutSuccess: nodata"), luaCalls());
        assertFalse(SDKBridge.isToLogin);
    }

    @Test
    public void logoutBeforeTheSdkIsInitialisedDoesNothing() throws Exception {
        GameTestSupport.resetSingletons();
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        SDKMgr.getInstance().onCreate(plain);

        SDKBridge.doLogout();

        assertTrue(luaCalls().isEmpty());
        assertTrue(SDKBridge.isToLogin);
    }

    @Test
    public void sdkSideCallbacksReachLua() {
        SDKBridge.getInstance().onChangeAccountCallback("{\"uid\":\"2\"}");
        SDKBridge.getInstance().onExitGameCallback();

        assertEquals(Arrays.asList("onSDKChangeAccountSuccessNew: {\"uid\":\"2\"}", "onSdkExitGame: exit"),
                luaCalls());
    }

    @Test
    public void exitShowsTheLocalDialogAndCancelDismissesIt() {
        SDKBridge.doExitGame();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertEquals("退出", shadow.getTitle().toString());
        assertEquals("是否退出游戏?", shadow.getMessage().toString());
        assertEquals("确定", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(game.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        SDKBridge.clearWhenLeft();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(again != dialog && again.isShowing());
    }

    @Test
    public void payCreatesTheOrderAndOnlyAPaidOrderIsDone() throws Exception {
        SDKBridge.doPay("open1", "key1", 3, 6.5f, "cp");
        String order = luaCalls().get(0);
        assertTrue(order, order.startsWith("createOrderV2: "));
        JSONObject json = new JSONObject(order.substring("createOrderV2: ".length()));
        assertEquals("open1", json.getString("openId"));
        assertEquals("key1", json.getString("openKey"));
        assertEquals(3, json.getInt("serverId"));
        assertEquals(6.5, json.getDouble("money"), 0.001);
        assertEquals("cp", json.getString("data"));

        SDKBridge.doRealPay("open1", "key1", 3, 6.5f, "cp", "order9");
        assertEquals(1, luaCalls().size());

        model().setPaid(true);
        SDKBridge.doRealPay("open1", "key1", 3, 6.5f, "cp", "order9");
        assertEquals("onSDKPayDone: pay done", luaCalls().get(1));
    }

    @Test
    public void submittedRoleDataReachesTheModel() {
        SDKBridge.doSubmitData(2, "{\"roleId\":\"r1\"}");

        assertEquals("submit 2: {\"roleId\":\"r1\"}",
                ShadowLog.getLogsForTag(LocalSdkModel.TAG).get(0).msg);
    }

    @Test
    public void getStringAsksTheSdkForChannelKeysAndThePackageForOthers() throws Exception {
        assertEquals("quicksdk", SDKBridge.getString("channelId"));
        assertEquals("quicksdk", SDKBridge.getString("platformlId"));
        assertEquals("quicksdk", SDKBridge.getString("platformId"));

        Bundle meta = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        meta.putString("gameUrl", "http://localhost/game");
        meta.putInt("serverCount", 7);
        meta.putBoolean("debugLog", true);
        assertEquals("http://localhost/game", SDKBridge.getString("gameUrl"));
        assertEquals("7", SDKBridge.getString("serverCount"));
        assertEquals("true", SDKBridge.getString("debugLog"));
        assertEquals("0", SDKBridge.getString("absent"));
    }

    @Test
    public void channelIdIsCachedOnlyOnceNonEmpty() throws Exception {
        SDKManager manager = SDKManager.getInstance();
        GameTestSupport.setField(SDKManager.class, manager, "channelId", "");
        assertEquals("quicksdk", manager.getChannelId());
        GameTestSupport.setField(SDKManager.class, manager, "channelId", "cached");
        assertEquals("cached", manager.getChannelId());
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        SDKBridge.doCopy("invite-42");

        ClipboardManager clipboard = (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void fullBackgroundFollowsTheKey() {
        View content = game.findViewById(android.R.id.content);

        SDKBridge.setFullBackground("main");
        assertEquals(R.drawable.game_bg, shadowOf(content.getBackground()).getCreatedFromResId());
        SDKBridge.setFullBackground("login");
        Drawable login = content.getBackground();
        assertEquals(R.drawable.game_bg_login, shadowOf(login).getCreatedFromResId());
        SDKBridge.setFullBackground("other");
        assertSame(login, content.getBackground());
    }

    @Test
    public void nextActivityIsTheGame() {
        assertEquals(Airfight.class.getName(),
                SDKManager.getInstance().getNextActivityIntent(game).getComponent().getClassName());
    }

    @Test
    public void utilsReadTheManifestAndTheDevice() {
        assertEquals(10200, Utils.getAPKVersion(game));

        Bundle meta = shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        meta.putBoolean("debugLog", true);
        meta.putInt("serverCount", 7);
        meta.putFloat("scale", 1.5f);
        assertTrue(Utils.getBoolean(game, "debugLog"));
        assertEquals(7, Utils.getInt(game, "serverCount"));
        assertEquals(1.5f, Utils.getFloat(game, "scale"), 0f);
        shadowOf(game.getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = null;
        assertFalse(Utils.getBoolean(game, "debugLog"));
        assertEquals(0, Utils.getInt(game, "serverCount"));
        assertEquals(0f, Utils.getFloat(game, "scale"), 0f);
        assertEquals("0", Utils.getString(game, "gameUrl"));

        assertEquals("0", Utils.getIMEI(null));
        assertEquals("0", Utils.getMAC(null));
        TelephonyManager telephony = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        assertEquals("356938035643809", Utils.getString(game, "IMEI"));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        assertEquals("02:11:22:33:44:55", Utils.getString(game, "mac"));
    }

    @Test
    public void glThreadRunsOnlyOnTheGameActivity() {
        final int[] runs = {0};
        Runnable count = new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        };
        Utils.runOnGlThread(Robolectric.buildActivity(Activity.class).setup().get(), count);
        assertEquals(0, runs[0]);
        Utils.runOnGlThread(game, count);
        assertEquals(1, runs[0]);
    }
}
