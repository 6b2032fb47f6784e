package vpn.com.smartvpn.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.v2ray.ang.V2rayApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import vpncore.VpnServiceControl;

@RunWith(RobolectricTestRunner.class)
public class V2RayWatcherServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void grantTimeAndStopEngine() {
        TimeUsageManager.addUsage(app, 3600);
        V2rayApi.stop(app);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ServiceController<V2RayWatcherService> startWatcher() {
        ServiceController<V2RayWatcherService> controller = Robolectric.buildService(V2RayWatcherService.class)
                .create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void engineMessagesReachTheWatcher() {
        V2rayApi.start(app);
        V2RayWatcherService watcher = startWatcher().get();
        assertTrue(VpnServiceControl.isConnected());

        V2rayApi.stop(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(VpnServiceControl.isConnected());
        assertTrue(shadowOf(watcher).isStoppedBySelf());
    }

    @Test
    public void codes11And31ConnectAnd12And32And41StopTheWatcher() {
        V2rayApi.start(app);
        for (int code : new int[]{11, 31, 12, 32, 41}) {
            boolean connects = code == 11 || code == 31;
            V2RayWatcherService watcher = startWatcher().get();
            VpnServiceControl.setConnected(!connects);
            watcher.controlReceiver.onReceive(app, new Intent().putExtra("key", code));
            assertEquals(connects, VpnServiceControl.isConnected());
            assertEquals(!connects, shadowOf(watcher).isStoppedBySelf());
        }
    }

    @Test
    public void trimMemoryAndDestroyStopWatching() {
        V2rayApi.start(app);
        startWatcher().get().onTrimMemory(0);
        startWatcher().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
