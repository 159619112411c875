package app.cydatro

// What the player needs from the screen that hosts it.
interface VideoHost {
    fun setVideoSize(width: Int, height: Int, pixelRatio: Float)
    fun setAspectMode(mode: String)
    fun setKeepScreenOn(on: Boolean)

    // Puts the output on the stream's own frame rate or back on auto.
    fun setMatchRefreshRate(on: Boolean) {}

    // Frame-rate hint for the current stream.
    fun setVideoFrameRate(fps: Double?) {}

    // Releases the last frame-rate hint.
    fun clearVideoFrameRate() {}

    /**
     * The default does nothing, so hosts without a prompt need not override it.
     */
    fun askNotifications() {}

    /**
     * Unlike the frame-rate hooks, this has no default, so every host must implement it.
     */
    fun setMultiview(on: Boolean)

    // Repositions the output on the surface. animate 1 slides the move; 0 snaps it.
    fun setViewport(x: Double, y: Double, w: Double, h: Double, vw: Double, vh: Double, animate: Int = 0)

    // Which player is on screen.
    fun setPlayerMode(player: Boolean)
}
