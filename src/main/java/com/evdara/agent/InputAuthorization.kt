/*
 * Whether the user allows remote input on this device. It starts blocked and ends with screen
 * sharing.
 */
package com.evdara.agent

object InputAuthorization {
    @Volatile var allowed = false
}
