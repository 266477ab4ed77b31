package com.daldavel.module.modulemanager;

import com.galvivo.base.Property;

/**
 * The legacy modules' view of the SDK's stored values (Property).
 */
public class ModuleUtilManager {
    private static final ModuleUtilManager instance = new ModuleUtilManager();

    public static ModuleUtilManager getInstance() {
        return instance;
    }

    public String getProperty(String key) {
        return Property.Companion.getINSTANCE().getValue(key);
    }

    /** Stores and writes the value at once. */
    public void setProperty(String key, String value) {
        Property.Companion.getINSTANCE().setValue(key, value, Property.PropertySaveOption.SaveEmptyString);
        Property.Companion.getINSTANCE().writeProperties();
    }
}
