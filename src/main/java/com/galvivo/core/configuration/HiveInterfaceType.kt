package com.galvivo.core.configuration

/** The SDK interface the game integrates with. */
enum class HiveInterfaceType {
    V1,
    V4,
    C2S
}
