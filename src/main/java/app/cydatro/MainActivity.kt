package app.cydatro

/**
 * The literal is a Long; toInt() gives the ARGB Int with alpha 0xFF.
 */
val APP_BG = 0xFF0B0D12.toInt()                 // page background

private const val HOLD_MS = 450L
private const val MIN_WEBVIEW = 87
