package vpn.com.smartvpn.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;

import vpn.com.smartvpn.R;
import vpncore.SecureStorage;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "vpn.com.smartvpn")
public class TimeUsageManagerTest {
    private static final long START = 1_800_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setClock() {
        SystemClock.setCurrentTimeMillis(START * 1000);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private long remaining() {
        return TimeUsageManager.loadUsage(app).getRemainingSeconds();
    }

    private void fire(ScheduledAlarm alarm) {
        Robolectric.buildService(TimeUsageService.class, shadowOf(alarm.operation).getSavedIntent())
                .create().startCommand(0, 1);
    }

    @Test
    public void addedTimeIsReportedLessTheTimeCounted() {
        TimeUsageManager.addUsage(app, 100);
        TimeUsageManager.addUsage(app, 50);
        assertEquals(150, TimeUsageManager.loadUsage(app).computeRemaining());

        TimeUsageManager.syncUsage(app);
        advance(30);
        assertEquals(120, TimeUsageManager.loadUsage(app).computeRemaining());
    }

    @Test
    public void afterAKillOnlyTheTimeUpToTheHeartbeatIsBilled() {
        TimeUsageManager.addUsage(app, 1000);
        TimeUsageManager.syncUsage(app);
        advance(100);
        TimeUsageManager.saveLastPoint(app);
        assertEquals(START + 100, TimeUsageManager.readLastPoint(app));

        advance(500);
        TimeUsageManager.syncUsage(app);
        assertEquals(900, remaining());
    }

    @Test
    public void alarmsWarnAndThenEndTheVpn() {
        TimeUsageManager.addUsage(app, 1000);
        TimeUsageManager.syncUsage(app);

        ScheduledAlarm warning = alarms.getNextScheduledAlarm();
        ScheduledAlarm end = alarms.getNextScheduledAlarm();
        assertEquals((START + 680) * 1000, warning.getTriggerAtMs());
        assertEquals(67, shadowOf(warning.operation).getRequestCode());
        assertEquals((START + 1000) * 1000, end.getTriggerAtMs());
        assertEquals(68, shadowOf(end.operation).getRequestCode());

        fire(warning);
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.time_nearly_used_up), notification.extras.getString(Notification.EXTRA_TITLE));
        fire(end);
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("stopVpn", false));
    }

    @Test
    public void billingStopsAtTheHeartbeatOnlyWhenItLiesAfterTheStart() {
        TimeUsageManager.addUsage(app, 100);
        TimeUsageManager.saveLastPoint(app);
        advance(10);
        TimeUsageManager.syncUsage(app);
        advance(50);
        TimeUsageManager.syncUsage(app);
        assertEquals(50, remaining());

        advance(40);
        TimeUsageManager.saveLastPoint(app);
        advance(60);
        assertTrue(TimeUsageManager.hasRemainingUsage(app));
        TimeUsageManager.syncUsage(app);
        advance(60);
        assertFalse(TimeUsageManager.hasRemainingUsage(app));
    }

    @Test
    public void remainingNeverDropsBelowZero() {
        TimeUsageManager.addUsage(app, 100);
        TimeUsageManager.syncUsage(app);
        advance(200);
        TimeUsageManager.syncUsage(app);
        assertEquals(0, remaining());

        TimeUsageManager.addUsage(app, 100);
        advance(200);
        TimeUsageManager.pauseUsage(app);
        assertEquals(0, remaining());
    }

    @Test
    public void pauseChangesNothingWhenNothingIsStoredOrRunning() {
        TimeUsageManager.pauseUsage(app);
        assertNull(SecureStorage.open(app).get("TimeUsage"));

        TimeUsageManager.addUsage(app, 100);
        advance(50);
        TimeUsageManager.pauseUsage(app);
        assertEquals(100, remaining());
    }

    @Test
    public void warningAlarmOnlyWithEnoughTimeLeft() {
        TimeUsageManager.scheduleWarnings(319, app);
        assertEquals(1, alarms.getScheduledAlarms().size());
        TimeUsageManager.scheduleWarnings(320, app);
        assertEquals(2, alarms.getScheduledAlarms().size());
        TimeUsageManager.cancelAllAlarms(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        TimeUsageManager.scheduleUsageAlarms(app, new TimeUsageRecord(300, 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        TimeUsageManager.scheduleUsageAlarms(app, new TimeUsageRecord(301, 0));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void storedUsageThatDoesNotDecryptReadsAsNone() {
        SecureStorage.open(app).put("TimeUsage", "bm90IGVuY3J5cHRlZA==");
        assertEquals(0, remaining());
        assertFalse(TimeUsageManager.hasRemainingUsage(app));
    }
}
