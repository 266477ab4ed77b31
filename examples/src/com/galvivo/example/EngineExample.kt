package com.galvivo.example

import android.app.Activity

/** The game's calls of this area's public entry points, each printed with its result. */
object EngineExample {
    fun run(activity: Activity, show: (String, Any?) -> Unit) {
    }
}
