package vpncore;

import android.content.Context;

import com.v2ray.ang.V2rayApi;

import model.ServerEntry;

public class V2RayPlusController {
    private final Context context;

    public V2RayPlusController(Context context, ServerEntry server) {
        this.context = context;
    }

    public void disconnect(boolean stopEngine) {
        VpnServiceControl.setConnected(false);
        if (stopEngine) {
            V2rayApi.stop(context);
        }
    }
}
