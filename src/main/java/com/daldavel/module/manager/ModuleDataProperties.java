package com.daldavel.module.manager;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The v1 module manager's store, ModuleData.properties in the app's files directory. Read only
 * by the v1 data migration.
 */
public class ModuleDataProperties {
    private static final String PROPERTY_FILE = "ModuleData.properties";
    private static Context context;
    private static final Properties properties = new Properties();

    public static void setContext(Context context) {
        ModuleDataProperties.context = context;
    }

    /**
     * Throws NullPointerException without a context. A missing file leaves the set as it is.
     */
    public static synchronized void loadProperties() throws IOException {
        File file = new File(context.getFilesDir(), PROPERTY_FILE);
        if (!file.exists()) {
            return;
        }
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
}
