package app.cydatro

/** Most tiles a multiview shows at once. */
const val MULTIVIEW_MAX = 4
