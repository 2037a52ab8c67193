/*
 * Stand-in for the cocos2d-x engine's Lua bridge. There is no Lua here: each call is logged
 * (tag "Cocos2dxLuaJavaBridge", "name: value") so a run shows what the scripts would receive.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
    public static final String TAG = "Cocos2dxLuaJavaBridge";

    public static void callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.i(TAG, luaFunctionName + ": " + value);
    }
}
