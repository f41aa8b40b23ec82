/*
 * Tests RemoteConfig over the AdMost remote config, read from the properties file named by
 * admost.remoteConfig: a fetch made off the UI thread reports only once the main looper runs,
 * failures reach onFetchFail, and each typed getter gives its parsed value or a default.
 */
package com.zenlatix.unity.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RemoteConfig config;
    private final Listener listener = new Listener();

    /**
     * Records the last callback of each kind; JUnit makes a new test instance, and so a new
     * listener, for every test.
     */
    static class Listener implements UnityRemoteConfigListener {
        boolean complete;
        String error;

        @Override
        public void onFetchComplete() {
            complete = true;
        }

        @Override
        public void onFetchFail(String error) {
            this.error = error;
        }
    }

    @Before
    public void setUp() throws Exception {
        File file = folder.newFile("remote.properties");
        Files.writeString(file.toPath(), "title=Level 3\nspeed=1.75\nads=TRUE\ncoins=1200\nbroken=abc\n");
        // Points the fetch at the file; tearDown clears it so later tests don't read it.
        System.setProperty("admost.remoteConfig", file.getPath());
        config = new RemoteConfig(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        System.clearProperty("admost.remoteConfig");
    }

    /** Calls from another thread, as Unity does; the fetch waits for the UI thread. */
    private void fetchFromUnityThread(UnityRemoteConfigListener l) throws InterruptedException {
        // join ensures fetchRemoteConfig has returned before the caller asserts; callbacks still
        // wait for the main looper.
        Thread unity = new Thread(() -> config.fetchRemoteConfig(l));
        unity.start();
        unity.join();
    }

    @Test
    public void fetchCompletesOnceTheUiThreadRuns() throws Exception {
        fetchFromUnityThread(listener);
        // Robolectric's main looper hasn't run yet, so the callback is still pending.
        assertFalse(listener.complete);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(listener.complete);
        assertNull(listener.error);
    }

    @Test
    public void unsetOrUnreadableFileReachesOnFetchFail() throws Exception {
        System.clearProperty("admost.remoteConfig");
        fetchFromUnityThread(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // This exact text comes from the AdMost fetch when the property is unset.
        assertEquals("admost.remoteConfig is not set", listener.error);

        System.setProperty("admost.remoteConfig", "/no/such/remote.properties");
        fetchFromUnityThread(listener);
        shadowOf(Looper.getMainLooper()).idle();
        // For an unreadable file the error only has to contain the path.
        assertTrue(listener.error, listener.error.contains("/no/such/remote.properties"));
        assertFalse(listener.complete);
    }

    @Test
    public void gettersGiveTypedValuesOrDefaults() throws Exception {
        // A null listener is allowed: the fetch still runs.
        fetchFromUnityThread(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Level 3", config.getRemoteConfigStringValue("title"));
        assertEquals(1.75, config.getRemoteConfigDoubleValue("speed"), 0.0);
        assertTrue(config.getRemoteConfigBooleanValue("ads"));
        // "ads=TRUE" counts as true, so boolean parsing ignores case.
        assertEquals(1200, config.getRemoteConfigLongValue("coins"));

        // An absent key gives "", 0.0, false or 0 from the one-argument getters.
        assertEquals("", config.getRemoteConfigStringValue("absent"));
        assertEquals(0.0, config.getRemoteConfigDoubleValue("absent"), 0.0);
        assertFalse(config.getRemoteConfigBooleanValue("absent"));
        assertEquals(0, config.getRemoteConfigLongValue("absent"));

        assertEquals("none", config.getRemoteConfigStringValue("absent", "none"));
        // "abc" is no number, so the given default -1.5 comes back.
        assertEquals(-1.5, config.getRemoteConfigDoubleValue("broken", -1.5), 0.0);
        assertTrue(config.getRemoteConfigBooleanValue("broken", true));
        // "1.75" isn't a whole number, so the long getter gives -1 rather than 1.
        assertEquals(-1, config.getRemoteConfigLongValue("speed", -1));
    }
}
