/*
 * DataStore module contract under HiveModuleName.DataStore. It reads a key, the player's own data
 * or other users' data for a key, and writes one pair or a map, each answered through its
 * listener.
 */
package com.galvivo.module.interfaces

import com.galvivo.DataStore
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface HiveDataStore : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.DataStore

    fun get(key: String?, listener: DataStore.DataStoreGetListener)

    fun getMyData(listener: DataStore.DataStoreMyDataListener)

    fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener)

    fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener)

    fun set(data: Map<String, String>, listener: DataStore.DataStoreSetListener)
}
