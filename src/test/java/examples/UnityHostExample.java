/*
 * Acts as the Unity side of RemoteConfig: builds an activity, fetches from a separate thread, runs
 * the main looper so the result callback fires, and, only after onFetchComplete, prints every key
 * named in -Dkeys through the getters with and without explicit defaults.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import com.zenlatix.unity.ads.RemoteConfig;
import com.zenlatix.unity.ads.UnityRemoteConfigListener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays Unity: fetches the remote config from the properties file named by -Dadmost.remoteConfig
 * and prints each key of -Dkeys through every getter.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void fetchAndPrint() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RemoteConfig config = new RemoteConfig(activity);
        // A one-element array, since the anonymous listener can only capture effectively final
        // locals.
        boolean[] complete = {false};
        UnityRemoteConfigListener listener = new UnityRemoteConfigListener() {
            @Override
            public void onFetchComplete() {
                complete[0] = true;
                System.out.println("fetch complete");
            }

            @Override
            public void onFetchFail(String error) {
                System.out.println("fetch failed: " + error);
            }
        };
        // Unity calls from its own thread, not the activity's UI thread.
        Thread unity = new Thread(() -> config.fetchRemoteConfig(listener));
        unity.start();
        unity.join();
        // Fetch callbacks run only when the main looper is idled, as RemoteConfigTest shows;
        // without this, complete stays false.
        shadowOf(Looper.getMainLooper()).idle();
        if (!complete[0]) return;
        for (String key : System.getProperty("keys", "").split(",")) {
            // An unset -Dkeys splits into one empty name, which this skips.
            if (key.isEmpty()) continue;
            System.out.printf("%s: string=\"%s\" double=%s boolean=%s long=%s%n", key,
                    config.getRemoteConfigStringValue(key), config.getRemoteConfigDoubleValue(key),
                    config.getRemoteConfigBooleanValue(key), config.getRemoteConfigLongValue(key));
            // The defaults show for keys that are absent or don't parse as the getter's type.
            System.out.printf("%s with defaults (\"none\", -1.5, true, -1): string=\"%s\" double=%s boolean=%s long=%s%n",
                    key, config.getRemoteConfigStringValue(key, "none"),
                    config.getRemoteConfigDoubleValue(key, -1.5),
                    config.getRemoteConfigBooleanValue(key, true), config.getRemoteConfigLongValue(key, -1));
        }
    }
}
