package com.galvivo.base

import com.galvivo.core.PropertyManager

/**
 * Stored values kept in the core store of the given file; [INSTANCE] holds the SDK's own (device
 * id, sessions, agreement state ...). Changes reach the file on writeProperties().
 */
class Property(fileName: String) {

    enum class PropertySaveOption {
        /** Store "" as a value instead of removing the key. */
        SaveEmptyString
    }

    companion object {
        val INSTANCE: Property by lazy { Property("hiveproperty.dat") }
    }

    private val store = PropertyManager.getInstance(fileName)

    fun getValue(key: String): String? = store.get(key)

    fun getValue(key: String, defaultValue: String): String = store.get(key, defaultValue)

    /** A null value removes the key, and so does "" unless [PropertySaveOption.SaveEmptyString] is given. */
    fun setValue(key: String, value: String?, option: PropertySaveOption? = null) {
        if (value == null || (value.isEmpty() && option != PropertySaveOption.SaveEmptyString)) {
            store.remove(key)
        } else {
            store.set(key, value)
        }
    }

    fun removeValue(key: String) {
        store.remove(key)
    }

    fun writeProperties() {
        store.write()
    }
}
