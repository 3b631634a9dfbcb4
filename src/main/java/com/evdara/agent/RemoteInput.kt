/*
 * A decoded remote input event: a mouse action with flags, position and signed wheel, a key code,
 * or one character.
 */
package com.evdara.agent

sealed class RemoteInput {
    data class Mouse(val flags: Int, val x: Int, val y: Int, val wheel: Int = 0) : RemoteInput()
    data class Key(val code: Int) : RemoteInput()
    data class Unicode(val character: Char) : RemoteInput()
}
