/*
 * Holds a tag string and a ProviderType enum whose companion maps each value string back to its
 * constant.
 */
package com.galvivo

import java.io.Serializable

object GameV4 {
    @JvmStatic
    val TAG: String = GameV4::class.java.simpleName

    /**
     * Provider types.
     */
    enum class ProviderType(val value: String) : Serializable {
        GOOGLE("GOOGLE");

        companion object {
            private val map = HashMap<String, ProviderType>()

            /**
             * Keyed by each constant's value, so getProviderType("GOOGLE") returns GOOGLE and any
             * other string returns null.
             */
            init {
                for (element in values()) {
                    map[element.value] = element
                }
            }

            @JvmStatic
            fun getProviderType(key: String): ProviderType? {
                return map[key]
            }
        }
    }
}
