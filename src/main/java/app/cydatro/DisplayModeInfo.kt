/*
 * Holds one display mode's id, width, height and refresh rate.
 */
package app.cydatro

data class DisplayModeInfo(val id: Int, val width: Int, val height: Int, val hz: Float)
