/*
 * Kotlin extension helpers covering conversion between a UUID and 16 bytes, null-tolerant org.json
 * getters, and order-insensitive structural equality for JSON. They also wrap activity launches so
 * that failures are logged instead of thrown, and Java-deserialize a map. JSONObject.similar and
 * JSONArray.similar call each other to compare nested values.
 */
package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * ByteBuffer is big-endian by default. For example, 00112233-4455-6677-8899-aabbccddeeff becomes
 * the bytes 00 11 … ee ff in that order, and asUuid reverses it.
 */
fun UUID.asBytes(): ByteArray {
    val buffer = ByteBuffer.wrap( ByteArray( 16 ) )
    buffer.putLong( mostSignificantBits )
    buffer.putLong( leastSignificantBits )
    return buffer.array()
}

/**
 * Reads the first 16 bytes and ignores any extra. Fewer than 16 bytes throws
 * BufferUnderflowException.
 */
fun ByteArray.asUuid(): UUID {
    val buffer = ByteBuffer.wrap( this )
    val firstLong = buffer.long
    val secondLong = buffer.long
    return UUID( firstLong, secondLong )
}

/**
 * Builds the context from a copy of the activity's current Configuration.
 */
fun Activity.getResourceContext(): Context = createConfigurationContext( Configuration( resources.configuration ) )

/**
 * Accepts Boolean values or strings in any case. For example, "TRUE" gives true, while 1, a
 * missing key and JSONObject.NULL ("null") all give null.
 */
fun JSONObject.optBooleanOrNull( name: String ): Boolean? {
    return when( this.opt( name )?.toString()?.lowercase( Locale.ROOT ) ) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * JSONObject.NULL maps to null rather than "null". Non-string values use toString, so 5 gives "5".
 */
fun JSONObject.optStringOrNull( name: String ): String? {
    val item = this.opt( name )
    return if( item != null && item != JSONObject.NULL ) item.toString() else null
}

/**
 * Requires the same key set regardless of order, compares numbers as doubles so that 1 equals 1.0,
 * and compares other values with equals, so "1" does not equal 1. Any exception gives false.
 */
fun JSONObject.similar( other: Any? ): Boolean {
    try {
        if( other !is JSONObject ) {
            return false
        }
        if( this.length() != other.length() ) {
            return false
        }

        keys().forEach { key ->
            if( !other.has( key ) ) {
                return false
            }

            val value1 = this.get( key )
            val value2 = other.get( key )

            when( value1 ) {
                is JSONObject -> if( !value1.similar( value2 ) ) {
                    return false
                }
                is JSONArray -> if( !value1.similar( value2 ) ) {
                    return false
                }
                is Number -> if ( value2 is Number ) {
                    if( value1.toDouble() != value2.toDouble() ) {
                        return false
                    }
                } else return false
                else -> if( value1 != value2) {
                    return false
                }
            }
        }
        return true
    }
    catch ( t: Throwable ) { }
    return false
}

/**
 * Any Throwable from startActivity, such as ActivityNotFoundException, is logged as a warning and
 * passed to the callback, and is never rethrown.
 */
fun Context.startActivityCatching( intent: Intent, function: ((Throwable) -> Unit)? = null ) {
    runCatching {
        startActivity( intent )
    }.exceptionOrNull()?.let {
        Logger.coreLog( "startActivityCatching exception: $it", Logger.LogType.Warning )
        (function)?.invoke( it )
    }
}

/**
 * Same as startActivityCatching but for startActivityForResult with a request code.
 */
fun Activity.startActivityForResultCatching( intent: Intent, requestCode: Int, function: ((Throwable) -> Unit)? = null ) {
    runCatching {
        startActivityForResult( intent, requestCode )
    }.exceptionOrNull()?.let {
        Logger.coreLog( "startActivityForResultCatching exception: $it", Logger.LogType.Warning )
        function?.invoke( it )
    }
}

/**
 * Deserializes a Java-serialized object. A non-map result gives null without a log, stream errors
 * are logged and give null, and erasure means K and V are not checked.
 */
fun <K, V> ByteArray.toMutableMap(): Map<K, V>? {
    val result = runCatching {
        ObjectInputStream( inputStream() ).use {
            it.readObject() as? MutableMap<K, V>
        }
    }
    result.exceptionOrNull()?.let {
        Logger.coreLog( "ByteArray.toMutableMap() exception\n${it.message}" )
    }
    return result.getOrNull()
}

/**
 * Compares elements by index, so order matters.
 */
fun JSONArray.similar( other: Any? ): Boolean {
    try {
        if( other !is JSONArray ) {
            return false
        }
        val len = length()
        if( len != other.length() ) {
            return false
        }
        for( i in 0 until len ) {
            val item1 = this[i]
            val item2 = other[i]
            // Elements that are already equal skip the nested comparison.
            if( item1 != item2 ) {
                when( item1 ) {
                    is JSONObject -> if( !item1.similar( item2 ) ) {
                        return false
                    }
                    is JSONArray -> if( !item1.similar( item2 ) ) {
                        return false
                    }
                    is Number -> if ( item2 is Number ) {
                        if( item1.toDouble() != item2.toDouble() ) {
                            return false
                        }
                    } else return false
                    else -> if( item1 != item2) {
                        return false
                    }
                }
            }
        }
        return true
    }
    catch ( t: Throwable ) { }
    return false
}
