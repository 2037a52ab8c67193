package com.fenlaria.airfight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.fenlaria.plane.sdkmgr.SDKApplication;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AirfightTest {

    @Test
    public void launchLogsInAndHandsTheLoginToLua() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof SDKApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Airfight.class.getName(), launch.getComponent().getClassName());

        Robolectric.buildActivity(Airfight.class, launch).setup();

        List<ShadowLog.LogItem> lua = ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG);
        assertEquals(1, lua.size());
        String call = lua.get(0).msg;
        assertTrue(call, call.startsWith("onSDKLoginSuccessNew: "));
        JSONObject login = new JSONObject(call.substring("onSDKLoginSuccessNew: ".length()));
        assertEquals("quicksdk", login.getString("channel"));
        assertTrue(login.getString("uid").length() > 0);
    }
}
