package vpn.com.smartvpn.customize;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CryptoHelperTest {
    @Test
    public void helpersEncryptHashAndDeriveKeys() throws Exception {
        byte[] plain = "1200:1800000000".getBytes(StandardCharsets.UTF_8);
        byte[] encrypted = CryptoHelper.encryptAesEcb(plain, plain.length, CryptoHelper.getTimeUsageKey());
        assertArrayEquals(plain, CryptoHelper.decryptAesEcb(encrypted, encrypted.length, CryptoHelper.getTimeUsageKey()));

        assertEquals(16, Base64.decode(CryptoHelper.encrypt("hello"), Base64.DEFAULT).length);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoHelper.md5("abc"));
        assertEquals(CryptoHelper.md5("@olleholleholleh").substring(0, 16), CryptoHelper.deriveKey("hello world"));
    }

    @Test
    public void emptyAndBadInputsGiveEmptyOrNull() {
        assertEquals("", CryptoHelper.encrypt(null));
        assertEquals("", CryptoHelper.encrypt("   "));
        assertNull(CryptoHelper.decryptFromBase64("aGVsbG8="));
        assertNull(CryptoHelper.decryptAesCbc("aGVsbG8="));
    }
}
