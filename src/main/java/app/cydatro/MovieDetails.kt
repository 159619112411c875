/*
 * Holds one movie's listing fields as read-only values, with no behaviour.
 */
package app.cydatro

class MovieDetails(val src: Long, val ext: String, val name: String, val poster: String?, val rating: Double?, val year: Long?, val category: String?, val categoryId: Long?)
