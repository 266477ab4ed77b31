package com.galvivo.module.interfaces.plugin

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface C2s : HiveModule {
    override fun getHiveModuleName(): String = HiveModuleName.Plugin_C2s

    /**
     * Moves the SDK v1 stores into the current ones; true once the migration is recorded.
     */
    fun migrateSdkv1PropData(): Boolean
}
