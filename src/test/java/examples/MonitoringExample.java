/*
 * Drives SdkMonitor as the app would, taking DSN, tags and message from system properties; an
 * empty or missing DSN ends the run after printing that monitoring is off.
 */
package examples;

import com.pelnonex.braindom3.BuildConfig;
import com.usercentrics.sdk.monitoring.SdkMonitor;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the app: starts monitoring on -Ddsn, sets the tags of -Dtags=k=v,..., leaves a breadcrumb
 * and captures an exception with -Dmessage, then closes.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitoringExample {

    @Test
    public void report() {
        SdkMonitor.INSTANCE.initialize(System.getProperty("dsn", ""),
                BuildConfig.APPLICATION_ID + "@" + BuildConfig.VERSION_NAME, "example", 1.0);
        if (!SdkMonitor.INSTANCE.isInitializedForTesting()) {
            System.out.println("monitoring is off");
            return;
        }
        System.out.println("monitoring is on");
        Map<String, String> tags = new LinkedHashMap<>();
        // Items without '=' are skipped and only the first '=' splits, so "a=b=c" gives key "a"
        // and value "b=c".
        for (String pair : System.getProperty("tags", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            tags.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        tags.forEach(SdkMonitor.INSTANCE::setTag);
        String message = System.getProperty("message", "example");
        SdkMonitor.INSTANCE.addBreadcrumb(message, "example");
        // The same map goes out as event tags after being set one by one; in SdkMonitorTest both
        // routes come out sanitized.
        SdkMonitor.INSTANCE.captureException(new RuntimeException(message), tags);
        SdkMonitor.INSTANCE.close();
        System.out.println("event sent and monitoring closed");
    }
}
