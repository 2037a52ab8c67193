/*
 * Stand-in for the channel SDK wrapper's callback interface: what a model reports back to the
 * game (SDKBridge implements it).
 */
package com.ds.sdkwrapper;

public interface SDKCallback {
    void onInitCallback();

    void onLoginCallback(String data);

    void onLogoutCallback();

    void onChangeAccountCallback(String data);

    void onExitGameCallback();

    void createOrderV2(String jsonStr);

    void onPayCallback();
}
