package com.fenlaria.plane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenlaria.airfight.Airfight;
import com.fenlaria.airfight.GameTestSupport;
import com.fenlaria.plane.sdkmgr.SDKBridge;
import com.hlsgz.qihoo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    private Airfight game;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        game = GameTestSupport.launch();
        alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        GameTestSupport.resetSingletons();
    }

    private ScheduledAlarm alarmOfType(int type) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("push_type", -1) == type) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void startAllAlertSchedulesOneAlarmPerType() {
        long before = System.currentTimeMillis();
        SDKBridge.startAllAlert("[{\"type\":1,\"time\":3600,\"msg\":\"体力已满\",\"interval\":1},"
                + "{\"type\":2,\"time\":60,\"msg\":\"活动开始\",\"interval\":0}]");

        assertEquals(2, alarms.getScheduledAlarms().size());
        ScheduledAlarm stamina = alarmOfType(1);
        assertEquals(AlarmManager.RTC, stamina.type);
        assertTrue(stamina.triggerAtTime >= before + 3600 * 1000L
                && stamina.triggerAtTime <= System.currentTimeMillis() + 3600 * 1000L);
        assertEquals(AlarmManager.INTERVAL_DAY, stamina.interval);
        Intent delivered = shadowOf(stamina.operation).getSavedIntent();
        assertEquals(AlertService.class.getName(), delivered.getComponent().getClassName());
        assertEquals("体力已满", delivered.getStringExtra("push_msg"));
        assertEquals(0, alarmOfType(2).interval);
    }

    @Test
    public void cancelAllAlertCancelsOnlyTheGivenTypes() {
        SDKBridge.startAllAlert("[{\"type\":1,\"time\":3600,\"msg\":\"a\",\"interval\":1},"
                + "{\"type\":2,\"time\":60,\"msg\":\"b\",\"interval\":0}]");

        SDKBridge.cancelAllAlert("[{\"type\":1}]");

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarmOfType(2) != null);
    }

    @Test
    public void theFiredAlarmPostsTheNotification() {
        SDKBridge.startAllAlert("[{\"type\":3,\"time\":60,\"msg\":\"体力已满\",\"interval\":0}]");
        Intent delivered = shadowOf(alarmOfType(3).operation).getSavedIntent();

        Robolectric.buildIntentService(AlertService.class, delivered).create().handleIntent();

        NotificationManager manager = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals(R.drawable.icon, notification.icon);
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(R.layout.notification_layout, notification.contentView.getLayoutId());
        TextView text = (TextView) notification.contentView.apply(game, new FrameLayout(game)).findViewById(R.id.text);
        assertEquals("体力已满", text.getText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Airfight.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void schedulingRules() {
        // interval 2 is weekly, any other value fires once
        SDKBridge.startAllAlert("[{\"type\":1,\"time\":60,\"msg\":\"a\",\"interval\":2},"
                + "{\"type\":2,\"time\":60,\"msg\":\"b\",\"interval\":5}]");
        assertEquals(AlarmManager.INTERVAL_DAY * 7, alarmOfType(1).interval);
        assertEquals(0, alarmOfType(2).interval);

        // scheduling a type again replaces its alarm
        SDKBridge.startAllAlert("[{\"type\":1,\"time\":60,\"msg\":\"new\",\"interval\":0}]");
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals("new", shadowOf(alarmOfType(1).operation).getSavedIntent().getStringExtra("push_msg"));

        // a time of 0 or less only cancels
        SDKBridge.startAllAlert("[{\"type\":1,\"time\":0,\"msg\":\"c\",\"interval\":0}]");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(alarmOfType(2) != null);

        // a malformed entry stops the loop; the entries before it stay scheduled
        SDKBridge.startAllAlert("[{\"type\":4,\"time\":60,\"msg\":\"d\",\"interval\":0},"
                + "{\"type\":5,\"msg\":\"no time\"},{\"type\":6,\"time\":60,\"msg\":\"f\",\"interval\":0}]");
        assertTrue(alarmOfType(4) != null);
        assertEquals(null, alarmOfType(5));
        assertEquals(null, alarmOfType(6));
    }
}
