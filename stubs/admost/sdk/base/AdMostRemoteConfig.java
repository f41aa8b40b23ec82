// Stand-in for the AdMost ad SDK's remote config, which can't be had here. The remote config
// server is played by a Java properties file named by the system property admost.remoteConfig.
package admost.sdk.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AdMostRemoteConfig {

    public interface AdMostRemoteConfigListener {
        void onReady();

        void onFail(String error);
    }

    private static final AdMostRemoteConfig INSTANCE = new AdMostRemoteConfig();

    private volatile Properties values = new Properties();

    public static AdMostRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void fetch(AdMostRemoteConfigListener listener) {
        String file = System.getProperty("admost.remoteConfig");
        if (file == null || file.isEmpty()) {
            listener.onFail("admost.remoteConfig is not set");
            return;
        }
        Properties fetched = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            fetched.load(in);
        } catch (IOException e) {
            listener.onFail("can't read " + file + ": " + e.getMessage());
            return;
        }
        values = fetched;
        listener.onReady();
    }

    public String getString(String key, String def) {
        return values.getProperty(key, def);
    }

    public double getDouble(String key, double def) {
        try {
            return Double.parseDouble(values.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String value = values.getProperty(key, "").trim();
        if (value.equalsIgnoreCase("true")) return true;
        if (value.equalsIgnoreCase("false")) return false;
        return def;
    }

    public long getLong(String key, long def) {
        try {
            return Long.parseLong(values.getProperty(key, "").trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
