/*
 * Runs StashSecureStorage from the command line: each comma-separated text is sealed and, when
 * seal gives data, opened again, printing status codes, the blob in hex and the recovered text.
 */
package examples;

import com.ixvovan.stash.StashSecureStorage;
import java.nio.charset.StandardCharsets;
import java.security.Security;
import keystore.AndroidKeyStoreProvider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the device and the caller: seals each item of -Dtext under -Dalias with -Daad, then opens
 * the blob with -DopenAad (default: the same AAD).
 */
@RunWith(RobolectricTestRunner.class)
public class SecureStorageExample {

    @Test
    public void sealAndOpen() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        String alias = System.getProperty("alias", "example");
        String aad = System.getProperty("aad", "");
        // openAad defaults to the sealing AAD string, so both sides use the same bytes unless
        // -DopenAad is given.
        byte[] openAad = System.getProperty("openAad", aad).getBytes(StandardCharsets.UTF_8);
        boolean create = Boolean.parseBoolean(System.getProperty("create", "true"));
        // An unset -Dtext splits into one empty item, so one empty text is sealed.
        for (String text : System.getProperty("text", "").split(",")) {
            StashSecureStorage.Result sealed = StashSecureStorage.seal(alias,
                    text.getBytes(StandardCharsets.UTF_8), aad.getBytes(StandardCharsets.UTF_8), create);
            System.out.printf("seal \"%s\": status %d", text, sealed.status);
            if (sealed.data == null) {
                System.out.println();
                continue;
            }
            StringBuilder hex = new StringBuilder();
            // %02x writes each byte as two lowercase hex digits, so 0xA5 prints "a5", not a
            // negative number.
            for (byte b : sealed.data) hex.append(String.format("%02x", b));
            System.out.printf(", %d bytes %s%n", sealed.data.length, hex);
            // Opening with a different -DopenAad shows the status for a mismatched AAD.
            StashSecureStorage.Result opened = StashSecureStorage.open(alias, sealed.data, openAad);
            System.out.printf("open: status %d%s%n", opened.status, opened.data == null ? ""
                    : ", text \"" + new String(opened.data, StandardCharsets.UTF_8) + "\"");
        }
    }
}
