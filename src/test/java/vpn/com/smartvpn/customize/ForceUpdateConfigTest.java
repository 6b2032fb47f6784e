package vpn.com.smartvpn.customize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateConfigTest {
    @Test
    public void loadsTheRemoteForceUpdateSettings() {
        ForceUpdateConfig config = new ForceUpdateConfig(RuntimeEnvironment.getApplication());
        config.loadForceUpdate();

        assertFalse(config.forceUpdateRequired);
        assertEquals(1, config.forceUpdateVersion);
        assertEquals("market://details?id=vpn.com.smartvpn", config.storeUrl);
        assertEquals("1.0", config.appVersion);
    }
}
