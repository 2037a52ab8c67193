package com.fenlaria.airfight;

import android.content.Intent;
import android.os.Bundle;

import com.fenlaria.plane.sdkmgr.SDKBridge;
import com.fenlaria.plane.sdkmgr.SDKMgr;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game activity (launcher). It hands itself to SDKMgr and SDKBridge on create and forwards
 * its lifecycle to SDKBridge, which passes it on to the channel SDK.
 */
public class Airfight extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKMgr.getInstance().onCreate(this);
        SDKBridge.onCreate(this, savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        SDKBridge.onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKBridge.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKBridge.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKBridge.onStop(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKBridge.onRestart(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SDKBridge.onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKBridge.onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKBridge.onActivityResult(this, requestCode, resultCode, data);
    }
}
