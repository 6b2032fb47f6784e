/*
 * Foreground service that watches a V2Ray session against the time allowance. onStartCommand
 * starts a one-second CountDownTimer that writes the usage heartbeat about once per intervalMs and
 * checks a cached TimeUsageRecord. When no time is left, the timer stops V2Ray, cancels alarms,
 * sends MainActivity a stopVpn request and stops the service. controlReceiver, registered through
 * V2rayApi, tracks connect and disconnect codes and stops watching on disconnect. onDestroy and
 * onTrimMemory both run stopWatching, which clears the timer and the receiver.
 */
package vpn.com.smartvpn.customize;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.v2ray.ang.V2rayApi;

import vpncore.VpnServiceControl;
import vpncore.V2RayPlusController;
import vpncore.Protocol;

import model.ServerEntry;

import vpn.com.smartvpn.MainActivity;
import vpn.com.smartvpn.R;

public class V2RayWatcherService extends Service {
    private CountDownTimer countdownTimer = null;
    private boolean foregroundStarted = false;
    private long lastTickTime = 0;
    private int intervalMs = 1000 * 60;
    private TimeUsageRecord usage = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startWatching() {
        try {
            // A non-null timer means watching is already active, so repeated start commands do not
            // create a second timer or register the receiver twice.
            if (countdownTimer != null) {
                return;
            }
            showForegroundNotification();

            V2rayApi.registerReceiver(this, controlReceiver);

            // The record is read once here and cached. Changes that TimeUsageManager stores later
            // are seen only on the reload inside onTick.
            usage = TimeUsageManager.loadUsage(getApplicationContext());

            // The timer runs for at most 24 hours with one-second ticks. onFinish does nothing, so
            // checks stop once it ends.
            countdownTimer = new CountDownTimer(24 * 60 * 60 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        // lastTickTime and intervalMs (one minute) decide when VpnUtils.isExpired
                        // allows another heartbeat write through saveLastPoint.
                        if (VpnUtils.isExpired(lastTickTime, System.currentTimeMillis(), intervalMs)) {
                            lastTickTime = System.currentTimeMillis();
                            TimeUsageManager.saveLastPoint(getApplicationContext());
                        }

                        if (usage == null) {
                            return;
                        }
                        long remaining = usage.computeRemaining();
                        if (remaining > 0) {
                            return;
                        }

                        // Reload the stored usage before treating the time as used up

                        usage = TimeUsageManager.loadUsage(getApplicationContext());
                        remaining = usage.computeRemaining();

                        if (remaining > 0) {
                            return;
                        }

                        // Shutdown order: stop V2Ray, disconnect the V2Ray Plus controller if that
                        // protocol is selected, then cancel alarms so the expiry alarm does not
                        // also fire.
                        V2rayApi.stop(getApplicationContext());

                        Protocol protocol = VpnUtils.getProtocol(getApplicationContext());
                        if (protocol != null && protocol.equals(Protocol.V2RAY_PLUS)) {
                            new V2RayPlusController(getApplicationContext(), null).disconnect(true);
                        }

                        TimeUsageManager.cancelAllAlarms(getApplicationContext());

                        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("stopVpn", true);
                        startActivity(intent);

                        // The timer is cancelled but not nulled here. stopSelf leads to onDestroy,
                        // whose stopWatching clears it and unregisters the receiver.
                        countdownTimer.cancel();

                        stopSelf();
                        stopForeground(true);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }

                @Override
                public void onFinish() {

                }
            };

            countdownTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * foregroundStarted guards against calling startForeground again. On Android O and later the
     * notification uses the channel "openvpn_bg". The title falls back to a fixed text when no
     * running server is loaded.
     */
    public void showForegroundNotification() {
        try {
            if (!foregroundStarted) {
                Notification.Builder builder = new Notification.Builder(getApplicationContext());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder.setChannelId("openvpn_bg");
                }

                ServerEntry serverEntry = VpnUtils.loadRunningServer();
                builder.setSmallIcon(R.drawable.ic_global);
                if (serverEntry != null) {

                    builder.setContentTitle("SmartVpn - " + serverEntry.name);
                } else {
                    builder.setContentTitle("SmartVpn - V2ray");
                }

                startForeground(1, builder.build());
                foregroundStarted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel and unregister steps have separate try blocks, so a failure in one does not skip
     * the other. Resetting foregroundStarted lets the next startWatching post the notification
     * again.
     */
    public void stopWatching() {
        try {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            V2rayApi.unregisterReceiver(this, controlReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        foregroundStarted = false;
    }

    public BroadcastReceiver controlReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing "key" extra reads as 0 and falls to the default branch, which does
                // nothing.
                int control = intent.getIntExtra("key", 0);

                // 11 and 31 mark the connection as active; 12, 32 and 41 stop the watcher
                switch (control) {
                    case 11:
                    case 31:
                        try {
                            VpnServiceControl.setConnected(true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    case 12:
                    case 32:
                    case 41:
                        try {
                            VpnServiceControl.setConnected(false);
                            stopWatching();
                            stopSelf();
                            stopForeground(true);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopWatching();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startWatching();

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This stops the timer and receiver without stopping the service, so watching resumes only on
     * the next onStartCommand.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        stopWatching();
    }
}
