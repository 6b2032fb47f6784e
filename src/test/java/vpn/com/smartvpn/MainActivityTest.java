package vpn.com.smartvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import vpn.com.smartvpn.customize.TimeUsageManager;
import vpn.com.smartvpn.customize.TimeUsageRecord;
import vpn.com.smartvpn.customize.V2RayWatcherService;
import vpncore.SecureStorage;
import vpncore.VpnServiceControl;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "vpn.com.smartvpn")
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void resetConnection() {
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        VpnServiceControl.setConnected(false);
    }

    private MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private V2RayWatcherService connect(MainActivity activity, String server) {
        ((EditText) activity.findViewById(R.id.server_name)).setText(server);
        ((CheckBox) activity.findViewById(R.id.v2ray_plus)).setChecked(true);
        activity.findViewById(R.id.connect).performClick();
        Intent started = shadowOf(app).getNextStartedService();
        V2RayWatcherService watcher = Robolectric.buildService(V2RayWatcherService.class, started)
                .create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return watcher;
    }

    private static void advance(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startCreatesChannelAndGrantsFreeTimeOnce() {
        open(null);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("openvpn_bg"));
        assertEquals(3600, TimeUsageManager.loadUsage(app).computeRemaining());

        TimeUsageManager.addUsage(app, -600);
        open(null);
        assertEquals(3000, TimeUsageManager.loadUsage(app).computeRemaining());
    }

    @Test
    public void connectCountsSchedulesAlarmsAndStartsTheWatcher() {
        V2RayWatcherService watcher = connect(open(null), "Tokyo");

        assertTrue(TimeUsageManager.loadUsage(app).getStartTime() > 0);
        assertEquals(2, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());
        assertTrue(VpnServiceControl.isConnected());
        Notification notification = shadowOf(watcher).getLastForegroundNotification();
        assertEquals("SmartVpn - Tokyo", notification.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void connectWithNoTimeLeftConnectsNothing() {
        MainActivity activity = open(null);
        TimeUsageManager.addUsage(app, -3600);

        activity.findViewById(R.id.connect).performClick();

        assertEquals(app.getString(R.string.no_time_left), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, TimeUsageManager.loadUsage(app).getStartTime());
    }

    @Test
    public void secondTapDisconnectsAndPausesCounting() {
        MainActivity activity = open(null);
        V2RayWatcherService watcher = connect(activity, "");
        assertEquals("SmartVpn - V2ray", shadowOf(watcher).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        advance(100);

        activity.findViewById(R.id.connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        TimeUsageRecord usage = TimeUsageManager.loadUsage(app);
        assertEquals(0, usage.getStartTime());
        assertEquals(3500, usage.getRemainingSeconds());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertFalse(VpnServiceControl.isConnected());
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    @Test
    public void watcherEndsTheVpnWhenTheTimeIsUsedUp() {
        V2RayWatcherService watcher = connect(open(null), "Tokyo");
        advance(3601);

        assertTrue(shadowOf(watcher).isStoppedBySelf());
        assertFalse(VpnServiceControl.isConnected());
        assertTrue(TimeUsageManager.readLastPoint(app) > 0);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("stopVpn", false));

        open(opened);
        TimeUsageRecord usage = TimeUsageManager.loadUsage(app);
        assertEquals(0, usage.getRemainingSeconds());
        assertEquals(0, usage.getStartTime());
    }
}
