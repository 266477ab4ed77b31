package com.galvivo.core

/**
 * One [Property] per file name, stored under filesDir/hive; HiveCoreInitializer.initContext must
 * be set first.
 */
object PropertyManager {
    private val instances = HashMap<String, Property>()

    @Synchronized
    fun getInstance(name: String): Property = instances.getOrPut(name) {
        Property(name, HiveCoreInitializer.initContext.filesDir.path + "/hive")
    }
}
