package vpncore;

public class VpnServiceControl {
    private static volatile boolean connected = false;

    public static void setConnected(boolean value) {
        connected = value;
    }

    public static boolean isConnected() {
        return connected;
    }
}
