/*
 * Keeps push settings in a Properties table backed by a PushConfig.properties file in the app's
 * files directory. Building an instance sets the static file and table and creates an empty file
 * if none exists, so a later load finds a file. The static getProperty and loadProperty use those
 * statics, so an instance must be built first, usually through getInstance.
 */
package com.daldavel.module.push;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class PropertyUtil {
    private static final String PROPERTIY_FILE = "/PushConfig.properties";
    private static Context context;
    private static File m_profile;
    private static Properties m_pros;
    private static PropertyUtil m_propertyUtil;

    /**
     * Each construction replaces the shared static file and table, discarding any loaded values.
     */
    public PropertyUtil(Context context) {
        PropertyUtil.context = context;
		m_profile = new File(context.getApplicationContext().getFilesDir().getPath() + PROPERTIY_FILE);
        m_pros = new Properties();
        try {
            if (!m_profile.getParentFile().exists()) {
                m_profile.getParentFile().mkdir();
            }
            if (!m_profile.exists()) {
                m_profile.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized PropertyUtil getInstance(Context context) {
        if (m_propertyUtil == null) {
            // The application context is stored, not the caller's, so the singleton does not hold
            // an activity.
            m_propertyUtil = new PropertyUtil(context.getApplicationContext());
        }
        return m_propertyUtil;
    }

    public static String getProperty(String key) {
        // Returns null for a missing key; throws NullPointerException if no instance was built
        // yet.
        return m_pros.getProperty(key);
    }

    public static synchronized void loadProperty() {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(m_profile);
            // Load adds to the current table without clearing it, so keys removed from the file
            // stay in memory.
            m_pros.load(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public void clearProperty() {
        // Clears memory only; the file keeps its contents until storeProperty or deleteFile runs.
        m_pros.clear();
    }

	public void deleteFile() {
        m_profile.delete();
	}
	
    public Enumeration<Object> keysProperty() {
        return m_pros.keys();
    }

    public synchronized void storeProperty(String name) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(m_profile);
            // Overwrites the whole file with the in-memory table, writing name as the header
            // comment.
            m_pros.store(outputStream, name);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
