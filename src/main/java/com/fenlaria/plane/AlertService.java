/*
 * Schedules and shows local reminder notifications through AlarmManager. The static startAllAlert
 * and cancelAllAlert parse a JSON array and, for each entry, register or remove an alarm keyed by
 * its numeric type. Each alarm fires a PendingIntent that starts this IntentService with the type
 * and message as extras. onHandleIntent then builds a notification that reopens the app's launch
 * activity. Both scheduling and cancelling use the type as the PendingIntent request code, so each
 * type holds at most one alarm at a time.
 */
package com.fenlaria.plane;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.hlsgz.qihoo.R;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertService extends IntentService {
    private static final String KEY_TYPE = "push_type";
    private static final String KEY_MSG = "push_msg";

    public AlertService() {
        super(AlertService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // An IntentService can be handed a null intent; nothing is shown in that case.
        if (intent == null)
            return;

        // A missing type extra reads as 0 and a missing message as null.
        showAlert(this, intent.getIntExtra(KEY_TYPE, 0), intent.getStringExtra(KEY_MSG));
    }

    @SuppressWarnings("deprecation")
    private void showAlert(Context context, int type, String msg) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // The third argument is the notification timestamp, set to 0 here rather than to the
        // current time.
        Notification notification = new Notification(R.drawable.icon, msg, 0);
        notification.contentView = new RemoteViews(getPackageName(), R.layout.notification_layout);
        notification.contentView.setTextViewText(R.id.text, msg);
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Calendar calendar = Calendar.getInstance();
        // Quiet hours: from midnight through 8:59 in the morning the sound default is not added.
        // So an alert at 08:30 is silent, and one at 09:00 plays the default sound.
        if ((calendar.get(Calendar.HOUR_OF_DAY) <= 8)
                && (calendar.get(Calendar.AM_PM) == Calendar.AM)) {

        } else {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.icon = R.drawable.icon;
        Intent notificationIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName());
        // FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices launch without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notificationIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Using the alert type as the request code gives each type its own PendingIntent;
        // FLAG_ONE_SHOT lets it be sent once.
        PendingIntent pi = PendingIntent.getActivity(context, type,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        notification.contentIntent = pi;
        // With the fixed id 0, each new alert replaces the notification already shown instead of
        // stacking beside it.
        manager.notify(0, notification);
    }

    /**
     * Expects entries such as {"type":1,"time":3600,"msg":"...","interval":1}, where time is in
     * seconds from now. A malformed entry throws out of the loop, so entries before it stay
     * scheduled and the rest are skipped.
     */
    public static void startAllAlert(Context context, String jsonStr) {
        try {
            JSONArray arr = new JSONArray(jsonStr);
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arr.getJSONObject(i);
                startAlert(context, obj.getInt("type"), obj.getInt("time"),
                        obj.getString("msg"), obj.getInt("interval"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only each entry's type is read, so the other fields may be absent. The loop stops at the
     * first malformed entry, just as startAllAlert does.
     */
    public static void cancelAllAlert(Context context, String jsonStr) {
        try {
            JSONArray arr = new JSONArray(jsonStr);
            int length = arr.length();
            for (int i = 0; i < length; i++) {
                JSONObject obj = arr.getJSONObject(i);
                cancelAlert(context, obj.getInt("type"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void startAlert(Context context, int type, int seconds,
                                   String msg, int interval) {
        // Cancelling first makes a restart replace the old alarm. A time of zero or less therefore
        // acts as a pure cancel.
        cancelAlert(context, type);
        if (seconds <= 0)
            return;
        Intent intent = new Intent(context, AlertService.class);
        intent.putExtra(KEY_TYPE, type);
        intent.putExtra(KEY_MSG, msg);
        // FLAG_CANCEL_CURRENT discards any existing PendingIntent with this request code, so the
        // new message extra is the one delivered.
        PendingIntent pi = PendingIntent.getService(context, type, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The long cast comes before the multiply: 3,000,000 seconds × 1000 is 3e9, which is past
        // the int range.
        long triggerAtTime = System.currentTimeMillis() + (long) seconds * 1000;
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // An interval of 1 repeats daily, 2 repeats weekly, and any other value fires once. RTC
        // uses wall-clock time and does not wake the device.
        switch (interval) {
            case 1:
                am.setRepeating(AlarmManager.RTC, triggerAtTime,
                        AlarmManager.INTERVAL_DAY, pi);
                break;
            case 2:
                am.setRepeating(AlarmManager.RTC, triggerAtTime,
                        AlarmManager.INTERVAL_DAY * 7, pi);
                break;
            default:
                am.set(AlarmManager.RTC, triggerAtTime, pi);
                break;
        }
    }

    private static void cancelAlert(Context context, int type) {
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        // This intent carries no extras, and intent matching ignores extras. It therefore matches
        // the one built in startAlert for the same type.
        Intent intent = new Intent(context, AlertService.class);
        PendingIntent pi = PendingIntent.getService(context, type, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        am.cancel(pi);
    }

}
