package com.daldavel.module.activeuser;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The v1 ActiveUser stores in the app's files directory: ActiveUser.properties, and the device id
 * kept apart in ActiveUserDID.properties. Read only by the v1 data migration.
 */
public class ActiveUserProperties {
    private static final String PROPERTY_FILE = "ActiveUser.properties";
    private static final String DID_PROPERTY_FILE = "ActiveUserDID.properties";
    private static final Properties properties = new Properties();

    public static synchronized void loadProperties(Context context) throws IOException {
        load(new File(context.getFilesDir(), PROPERTY_FILE), properties);
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** Reads key from the device id store; null when the store or the key is missing. */
    public static String getDIDProperty(Context context, String key) throws IOException {
        Properties didProperties = new Properties();
        load(new File(context.getFilesDir(), DID_PROPERTY_FILE), didProperties);
        return didProperties.getProperty(key);
    }

    private static void load(File file, Properties target) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            target.load(in);
        }
    }
}
