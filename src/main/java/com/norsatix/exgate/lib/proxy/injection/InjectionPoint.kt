package com.norsatix.exgate.lib.proxy.injection

/**
 * Defines where to inject data into the communication
 */
enum class InjectionPoint {
    /**
     * Inject at the top of the communication
     */
    TOP,

    /**
     * Inject at the bottom of the communication
     */
    BOTTOM
}
