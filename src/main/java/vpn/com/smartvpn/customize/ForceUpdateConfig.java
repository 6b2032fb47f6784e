/*
 * Copies four force-update values from config.RemoteConfig into package-visible fields, which keep
 * their defaults (false, "", 0, "") until loadForceUpdate is called. The long version value is
 * narrowed to int.
 */
package vpn.com.smartvpn.customize;

import android.content.Context;

import androidx.annotation.NonNull;

public class ForceUpdateConfig {
    private Context appContext;
    boolean forceUpdateRequired = false;
    String appVersion = "";
    int forceUpdateVersion = 0;
    String storeUrl = "";

    public ForceUpdateConfig(@NonNull Context appContext) {
        this.appContext = appContext;
    }

    public void loadForceUpdate() {
        config.RemoteConfig remoteConfig = config.RemoteConfig.getInstance();

        forceUpdateRequired = remoteConfig.getBoolean("force_update_required");
        forceUpdateVersion = (int) remoteConfig.getLong("force_update_current_version");
        storeUrl = remoteConfig.getString("force_update_store_url");

        appVersion = remoteConfig.getString("appVersion");
    }
}
