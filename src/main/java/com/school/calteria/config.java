/*
 * Holds one shared set of properties loaded from a stream, plus a CheckNetwork flag derived from
 * them.
 */
package com.school.calteria;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The key=value settings of assets/config.ini.
 */
public class config {
    private static config instance;
    private final Properties properties = new Properties();
    public boolean m_bCheckNetwork = false;

    /**
     * Synchronized lazy creation; the instance holds no settings until init is called.
     */
    public static synchronized config GetInstance() {
        if (instance == null) {
            instance = new config();
        }
        return instance;
    }

    public void init(InputStream in) {
        // Clearing first makes a second init replace the settings instead of merging with them.
        properties.clear();
        try {
            properties.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Only the value 1 turns the check on, and a missing key reads as 0. This runs even after
        // a failed load, using whatever was read.
        m_bCheckNetwork = "1".equals(getProperty("CheckNetwork", "0"));
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }
}
