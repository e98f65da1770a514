/*
 * Integer tab indices shared by MainActivity and bottom-bar positions.
 */
package app.weldario.chat

internal object Tabs {
  const val CHAT = 0
  const val ABOUT = 1
}
