package vpn.com.smartvpn.customize;

import android.content.Context;

import model.ServerEntry;
import vpn.com.smartvpn.R;
import vpncore.Protocol;

public class VpnUtils {
    private static final String PREFS = "vpn_settings";
    private static ServerEntry runningServer = null;

    public static int getFreeUsageSeconds(Context context) {
        return context.getResources().getInteger(R.integer.free_usage_seconds);
    }

    public static boolean isExpired(long last, long now, int interval) {
        return now - last >= interval;
    }

    public static Protocol getProtocol(Context context) {
        String name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("protocol", null);
        return name == null ? null : Protocol.valueOf(name);
    }

    public static void saveProtocol(Context context, Protocol protocol) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("protocol", protocol == null ? null : protocol.name()).apply();
    }

    public static ServerEntry loadRunningServer() {
        return runningServer;
    }

    public static void saveRunningServer(ServerEntry server) {
        runningServer = server;
    }
}
