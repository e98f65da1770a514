/*
 * Keeps the active palette in one global mutable slot.
 */
package app.weldario.chat.ui.theme

object EchoTheme {

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var current: EchoThemeColors
}
