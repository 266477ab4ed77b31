/*
 * Wraps java.io.File operations in methods synchronized on the FileStorage object, so calls
 * through it run one at a time across threads. Exceptions are caught and returned as false or
 * null.
 */
package com.galvivo.core

import java.io.File

object FileStorage {
    @Synchronized
    fun delete( targetFile: File ): Boolean = try {
        targetFile.delete()
    }
    catch ( e: Exception ) {
        Logger.coreLog( "[FileStorage] read() e: ${e.message}", Logger.LogType.Error )
        false
    }

    @Synchronized
    fun isExistFile( targetFile: File ) = try {
        // A directory counts as absent.
        targetFile.exists() && !targetFile.isDirectory
    }
    catch (e: Exception) {
        false
    }

    @Synchronized
    fun read( sourceFile: File ): ByteArray? = try {
        // Loads the whole file into memory. A missing file gives null.
        sourceFile.readBytes()
    }
    catch ( e: Exception ) {
        Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error )
        null
    }

    @Synchronized
    fun write( targetFile: File, contents: ByteArray ): Boolean = try {
        // Replaces any existing contents. A missing parent directory throws, which gives false.
        targetFile.writeBytes( contents )
        true
    }
    catch ( e: Exception ) {
        Logger.coreLog("[FileStorage] read() e: ${e.message}", Logger.LogType.Error )
        false
    }
}
