/*
 * Keeps a Property's file in the app cache directory, under "hive".
 */
package com.galvivo.core

internal class CacheProperty(fileName : String, fixedKey : Boolean = false) :
    Property(
        fileName,
        HiveCoreInitializer.initContext.cacheDir.path + "/hive",
        fixedKey
    )
