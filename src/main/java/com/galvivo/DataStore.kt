package com.galvivo

import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveDataStore

/**
 * Entry point for the DataStore module.
 */
object DataStore {
    /**
     * The DataStore module, or null when it is not registered.
     */
    private val dataStore: HiveDataStore? by lazy {
        // Looked up once, on first use; if no HiveDataStore is registered by then, the null is
        // cached and every call below reports the missing-library error.
        HiveModuleManager.getHiveModule(HiveDataStore::class.java.name) as? HiveDataStore
    }

    /**
     * Error (-13) reported when the DataStore module is not available.
     */
    private val libraryMissingError: ResultAPI
        get() {
            // A new error object is built on each access, so listeners never share one instance.
            return ResultAPI(
                -13,
                ResultAPI.Code.CommonLibraryMissing, "DataStore library missing."
            )
        }

    /**
     * The set listener.
     */
    interface DataStoreSetListener {
        /**
         * Result of a DataStore set request.
         *
         * @param result Returns a ResultAPI object that contains the ResultAPI.ResultCode.
         */
        fun onDataStoreSet(result: ResultAPI)
    }

    /**
     * The get listener.
     */
    interface DataStoreGetListener {
        /**
         * Result of a DataStore get request.
         *
         * @param result Returns a ResultAPI object that contains the ResultAPI.ResultCode.
         * @param data The data stored for the requested key.
         */
        fun onDataStoreGet(result: ResultAPI, data: String?)
    }

    /**
     * The myData listener.
     */
    interface DataStoreMyDataListener {
        /**
         * Result of a DataStore myData request.
         *
         * @param result Returns a ResultAPI object that contains the ResultAPI.ResultCode.
         * @param myData The myData is Map<String, String> object which has all userdata.
         */
        fun onDataStoreMyData(result: ResultAPI, myData: Map<String, String>)
    }

    /**
     * The usersData listener.
     */
    interface DataStoreUsersDataListener {
        /**
         * Result of a DataStore usersData request.
         *
         * @param result Returns a ResultAPI object that contains the ResultAPI.ResultCode.
         * @param key user information Key.
         * @param usersData The usersData is Map<Long, String> object which has all key's userdatas.
         */
        fun onDataStoreUsersData(result: ResultAPI, key: String?, usersData: Map<Long, String>)
    }

    /**
     * Get data that corresponds to a key from DataStore.
     *
     * @param key String value of key
     * @param listener The callback interface for getting results from the DataStore.get() method.
     */
    @JvmStatic
    fun get(key: String?, listener:DataStoreGetListener) {
        // When the module is absent, the listener is called at once on the caller's thread with
        // the -13 error and null data.
        dataStore?.get(key, listener) ?: listener.onDataStoreGet(libraryMissingError, null)
    }

    /**
     * Get the current user's data from DataStore.
     *
     * @param listener The callback interface for getting results from the DataStore.getMyData() method.
     */
    @JvmStatic
    fun getMyData(listener: DataStoreMyDataListener) {
        // An empty map rather than null is passed, because the listener's parameter is non-null.
        dataStore?.getMyData(listener) ?: listener.onDataStoreMyData(libraryMissingError, mapOf())
    }

    /**
     * Get all users data corresponds to a key from DataStore.
     *
     * @param key Key value of data.
     * @param listener The callback interface for getting results from the Datastore.getUsersData() method.
     */
    @JvmStatic
    fun getUsersData(key: String?, listener: DataStoreUsersDataListener) {
        // The requested key is echoed back even on failure, so a listener handling several keys
        // can tell which request failed.
        dataStore?.getUsersData(key, listener) ?: listener.onDataStoreUsersData(
            libraryMissingError,
            key,
            mapOf()
        )
    }

    /**
     * Write data to DataStore by Key & value.
     *
     * @param key Key value of data.
     * @param value Its own data value string to be written to data store
     * @param listener The callback interface for getting results from the DataStore.set() method.
     */
    @JvmStatic
    fun set(key: String?, value: String?, listener: DataStoreSetListener) {
        // Same fallback as get: without the module, the listener gets the -13 error immediately
        // and nothing is written.
        dataStore?.set(key, value, listener) ?: listener.onDataStoreSet(libraryMissingError)
    }

    /**
     * Write data to DataStore by DataMap.
     *
     * @param data Map<String, String> object which has (key value, its own data) pair to be written.
     * @param listener The callback interface for getting results from the DataStore.set() method.
     */
    @JvmStatic
    fun set(data: Map<String, String>, listener: DataStoreSetListener) {
        // Without the module the whole map is dropped; no entry is written.
        dataStore?.set(data, listener) ?: listener.onDataStoreSet(libraryMissingError)
    }
}
