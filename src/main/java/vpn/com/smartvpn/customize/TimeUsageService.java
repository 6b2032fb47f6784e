package vpn.com.smartvpn.customize;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import vpn.com.smartvpn.MainActivity;
import vpn.com.smartvpn.R;

public class TimeUsageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int type = intent.getIntExtra("Type", -1);

        if (type == 0) {
            Notification notification = new Notification.Builder(getApplicationContext(), "openvpn_bg")
                    .setSmallIcon(R.drawable.ic_global)
                    .setContentTitle(getString(R.string.time_nearly_used_up))
                    .build();
            getSystemService(NotificationManager.class).notify(2, notification);
        } else if (type == 1) {
            Intent stop = new Intent(getApplicationContext(), MainActivity.class);
            stop.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            stop.putExtra("stopVpn", true);
            startActivity(stop);
        }

        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
