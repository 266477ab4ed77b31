package com.galvivo.base

import org.json.JSONObject

/** A data class of the public API that turns its public properties into JSON. */
open class DataModel {
    open fun toJSON(): JSONObject = Android.fieldToJSON(this)
}
