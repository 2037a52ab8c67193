/*
 * Stand-in for the channel SDK wrapper's factory: every channel gets the plain LocalSdkModel.
 */
package com.ds.sdkwrapper;

public class SdkModelFactory {
    public static ISdkModel create(String channel) {
        return new LocalSdkModel(channel);
    }
}
