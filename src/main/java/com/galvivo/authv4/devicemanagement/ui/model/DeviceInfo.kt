/*
 * Models one device record built from a JSON object; optString turns missing keys into empty
 * strings, and equality and hashing use only seq, so records that differ in other fields still
 * count as equal.
 */
package com.galvivo.authv4.devicemanagement.ui.model

import org.json.JSONObject

data class DeviceInfo(
    val seq : String,
    val os: String,
    val deviceModel : String,
    val deviceName : String,
    var addDate : String
) : Comparable<DeviceInfo>  {

    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString("seq"),
        jsonObject.optString("os"),
        jsonObject.optString("device_model"),
        jsonObject.optString("device_name"),
        jsonObject.optString("add_date")
    )

    override fun equals(other: Any?): Boolean {
        if(other is DeviceInfo){
            return seq == other.seq
        }
        return false
    }

    override fun hashCode(): Int {
        return seq.hashCode()
    }

    override fun toString(): String {
        return "DeviceInfo(seq=$seq, os=$os, deviceModel=$deviceModel, deviceName=$deviceName, addDate=$addDate)"
    }

    /**
     * Compares the strings lexicographically, so sorting follows date order only when every
     * addDate uses the same fixed-width format.
     */
    override fun compareTo(other: DeviceInfo): Int {
        return addDate.compareTo(other.addDate)
    }
}
