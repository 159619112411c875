/*
 * Holds one series' listing fields, with optional plot and genre, as read-only values.
 */
package app.cydatro

class SeriesDetails(val src: Long, val ext: String, val name: String, val poster: String?, val rating: Double?, val year: Long?, val plot: String?, val genre: String?, val category: String?, val categoryId: Long?)
