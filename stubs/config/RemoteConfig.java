/*
 * Stand-in for the remote-config service: its values come from remote_config.properties beside this file
 * on the class path. A key that the file lacks gives false, 0 and "".
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RemoteConfig {
    private final Properties values = new Properties();

    private RemoteConfig() {
        try (InputStream in = RemoteConfig.class.getResourceAsStream("remote_config.properties")) {
            if (in != null) {
                values.load(in);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static RemoteConfig getInstance() {
        return new RemoteConfig();
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(values.getProperty(key));
    }

    public long getLong(String key) {
        return Long.parseLong(values.getProperty(key, "0"));
    }

    public String getString(String key) {
        return values.getProperty(key, "");
    }
}
