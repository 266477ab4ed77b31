/*
 * Registers an InAppReview instance with HiveModuleManager during AndroidX App Startup, which runs
 * this only after both Hive initializers listed in dependencies have run.
 */
package com.galvivo.promotion.google.inappreview

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

class InAppReviewInitializer : Initializer<InAppReviewInitializer> {

    // Interfaces

    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)

    /**
     * Returns itself as the initialized component.
     */
    override fun create(context: Context): InAppReviewInitializer {
        // Register
        HiveModuleManager.discover(InAppReview())
        // Done
        return this
    }
}
