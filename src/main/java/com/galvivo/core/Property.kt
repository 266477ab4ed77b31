package com.galvivo.core

import java.io.File
import org.json.JSONObject

/**
 * A key/value store kept in the file path/fileName. The entries are written as a JSON object,
 * AES-encrypted with a key made from the file name, plus the device's Android id unless fixedKey
 * is set (a fixed key keeps the file readable when the Android id changes).
 * Changes stay in memory until write().
 */
open class Property(fileName: String, path: String, fixedKey: Boolean = false) {
    private val file = File(path, fileName)
    private val cryptKey = Crypto.md5((if (fixedKey) fileName else fileName + (Platform.getAndroidId() ?: "")).toByteArray())
    private val entries: MutableMap<String, String> = HashMap()

    private companion object {
        // The same padding as PKCS7 for AES's 16-byte blocks, under the name every JVM provides.
        val PADDING = Crypto.PaddingType.PKCS5Padding
    }

    init {
        // A missing or unreadable file starts an empty store.
        if (FileStorage.isExistFile(file)) {
            runCatching {
                val json = JSONObject(String(Crypto.decrypt(Crypto.CryptoType.AES128, cryptKey, FileStorage.read(file), paddingType = PADDING)!!))
                json.keys().forEach { entries[it] = json.getString(it) }
            }.onFailure { Logger.coreLog("[Property] ${file.name} read failed: $it", Logger.LogType.Warning) }
        }
    }

    @Synchronized
    fun get(key: String): String? = entries[key]

    @Synchronized
    fun get(key: String, defaultValue: String): String = entries[key] ?: defaultValue

    @Synchronized
    fun set(key: String, value: String) {
        entries[key] = value
    }

    @Synchronized
    fun remove(key: String) {
        entries.remove(key)
    }

    @Synchronized
    fun write(): Boolean {
        val data = Crypto.encrypt(Crypto.CryptoType.AES128, cryptKey, JSONObject(entries as Map<*, *>).toString().toByteArray(), paddingType = PADDING)
            ?: return false
        file.parentFile?.mkdirs()
        return FileStorage.write(file, data)
    }
}
