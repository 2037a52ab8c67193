/*
 * Static helpers that read the app version, manifest meta-data values and device identifiers, each
 * falling back to a default instead of throwing. It also has helpers that post a Runnable to an
 * activity's UI or GL thread. getString, which SDKBridge.getString falls back on, sends mac and
 * imei to the device lookups and channel keys to SDKManager. Any other key is read from meta-data,
 * with type conversion.
 */
package com.fenlaria.plane.sdkmgr;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Utils {
	public static int getAPKVersion(Context context) {
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			// Stays 0 if the package lookup fails.
			versionCode = info.versionCode;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	public static boolean getBoolean(Context context, String key) {
		boolean value = false;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// When the app has no meta-data, an empty Bundle is used, so the lookup returns the
			// default instead of failing.
			Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
			value = bundle.getBoolean(key, false);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static int getInt(Context context, String key) {
		int value = 0;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
			value = bundle.getInt(key, 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	public static float getFloat(Context context, String key) {
		float value = 0.f;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
			value = bundle.getFloat(key, 0.f);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

    public static String getString(Context context, String key) {
        // Key matching is case-insensitive here, so "MAC" or "Imei" also go to the device lookups.
        if (key.compareToIgnoreCase("mac") == 0) {
            return getMAC(context);
        }
        else if (key.compareToIgnoreCase("imei") == 0) {
            return getIMEI(context);
        }
        else if(("channelId".equals(key) || "platformlId".equals(key))
                && (null != SDKManager.getInstance().getChannelId()))
        {
            // Reached for "channelId" or "platformlId" when SDKManager, created here if needed,
            // has a non-null channel id.
            return  SDKManager.getInstance().getChannelId();
        }

        // "0" is the result for a missing key or a failed package lookup.
        String value = "0";
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
			// Bundle.getString yields null when the stored value is not a String, a case handled
			// by the block below.
			value = bundle.getString(key);

            // non-string meta-data values are converted to text
            if(TextUtils.isEmpty(value) && bundle.containsKey(key))
            {
                // Meta-data stored as a number or boolean is converted: an Integer 123 becomes
                // "123" and a Boolean true becomes "true". Other types, such as a float, leave
                // value null, and the method returns "0".
                Object obj = bundle.get(key);
                if (obj == null) return "0";
                if (obj instanceof Integer)
                {
                    int n = (Integer) obj;
                    value = "" + n;
                }
                else {
                    if (obj instanceof Boolean)
                    {
                        boolean b = (Boolean) obj;
                        value = (b ? "true" : "false");
                    }
                }
            }

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}

        // Empty values also become "0", so this path never returns null or "".
        return TextUtils.isEmpty(value) ? "0" : value;
	}

	public static String getMAC(Context context) {
		String mac = "0";
		if (context != null) {
            WifiManager wifi = (WifiManager) context
                    .getSystemService(Context.WIFI_SERVICE);

            if (wifi != null) {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null)
                    mac = info.getMacAddress();
            }
        }
        // A null or empty address is reported as "0", as is a null context or a missing
        // WifiManager.
        return (mac == null || mac.equals("")) ? "0" : mac;
    }

    public static String getIMEI(Context context) {
        String imei = "0";
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
				imei = telephonyManager.getDeviceId();
			}
        }
        // A null or empty device id gets the same "0" fallback.
        return (imei == null || imei.equals("")) ? "0" : imei;
    }

    public static void runOnUiThread(Activity activity, Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    public static void runOnGlThread(Activity activity, Runnable runnable) {
        // If the activity is not a Cocos2dxActivity, the runnable is dropped without notice.
        if (activity instanceof Cocos2dxActivity) {
            ((Cocos2dxActivity) activity).runOnGLThread(runnable);
        }
    }
}
