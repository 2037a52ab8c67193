package com.fenlaria.airfight;

import android.content.Context;
import android.content.Intent;

import com.fenlaria.plane.sdkmgr.SDKBridge;
import com.fenlaria.plane.sdkmgr.SDKManager;
import com.fenlaria.plane.sdkmgr.SDKMgr;
import com.solvefen.download.DownloadManager;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Launches the game as the launcher does, and reads what reached Lua. */
public final class GameTestSupport {

    public static Airfight launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Airfight.class, launch).setup().get();
    }

    /** The Lua calls so far, each as "function: value". */
    public static List<String> luaCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            calls.add(item.msg);
        }
        return calls;
    }

    public static Object field(Class<?> owner, Object target, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void setField(Class<?> owner, Object target, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** The singletons outlive a test's application and activities: each test starts anew. */
    public static void resetSingletons() throws Exception {
        setField(SDKManager.class, null, "sManager", null);
        setField(SDKBridge.class, null, "sInstance", null);
        setField(SDKMgr.class, null, "sInstance", null);
        setField(DownloadManager.class, null, "downloadManager", null);
        DownloadManager.notificationManager = null;
    }
}
