/*
 * Parses an M3U playlist in one streaming pass and emits one M3uEntry per URL line, built from the
 * tag lines that came before it. #EXTINF, #EXTGRP and #EXTVLCOPT lines only store pending values;
 * each URL line reads them and then clears them, so one channel's tags never carry over to the
 * next. #EXTM3U lines write guide URLs and catch-up defaults into the caller's M3uHeader, and
 * later entries fall back to those defaults. attributes turns key=value text into a map with
 * lowercased keys, and parseEpisode separately pulls a series title, season and episode out of a
 * name.
 */
package app.cydatro

import java.io.BufferedReader

object M3u {
    /**
     * A key may hold letters, digits, underscore and hyphen. Its value is double-quoted (group 2),
     * single-quoted (group 3) or bare (group 4), and a bare value stops at whitespace, a comma or
     * a quote, so tvg-id=abc,News yields abc.
     */
    private val attrRe =
        Regex("""([A-Za-z0-9_\-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,"']+))""")

    /**
     * Streams an M3U/M3U8 document through [onEntry], one channel at a time.
     * Attributes are case-insensitive and quoted values may contain commas.
     */
    fun parse(reader: BufferedReader, header: M3uHeader, onEntry: (M3uEntry) -> Unit) {
        // Values collected from tags since the last URL line; the else branch reads all five and
        // then resets them to null.
        var pendingExtinf: String? = null
        var pendingAttrs: Map<String, String>? = null
        var pendingGroup: String? = null
        var pendingUa: String? = null
        var pendingReferrer: String? = null
        // sawExtm3u and lineNo feed only the first-line check in the else branch.
        var sawExtm3u = false
        var lineNo = 0

        reader.lineSequence().forEach { raw ->
            val line = raw.trim().removePrefix("\uFEFF") // BOM
            lineNo++
            if (line.isEmpty()) return@forEach
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> {
                    sawExtm3u = true
                    // Index 7 is the length of "#EXTM3U", so only the attribute text after the tag
                    // is parsed.
                    val attrs = attributes(line.substring(7))
                    // Each of the three keys may list several comma-separated URLs:
                    // url-tvg="a.xml, b.xml" adds both, trimmed, and skips any already in the
                    // header, including ones added by earlier #EXTM3U lines.
                    for (key in listOf("url-tvg", "x-tvg-url", "tvg-url")) {
                        attrs[key]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
                            ?.forEach { url -> if (!header.epgUrls.contains(url)) header.epgUrls.add(url) }
                    }
                    // A missing attribute keeps the earlier value; a later #EXTM3U line with the
                    // attribute overrides it.
                    header.catchup = attrs["catchup"] ?: header.catchup
                    // A non-numeric catchup-days leaves the previous value in place.
                    attrs["catchup-days"]?.toIntOrNull()?.let { header.catchupDays = it }
                    header.catchupSource = attrs["catchup-source"] ?: header.catchupSource
                }

                line.startsWith("#EXTINF:", ignoreCase = true) -> {
                    // Index 8 is the length of "#EXTINF:".
                    val body = line.substring(8)
                    // The display name starts at the first comma outside quotes.
                    var comma = -1
                    // Holds the quote character that is currently open; only the same character
                    // closes it, so an apostrophe inside double quotes does not end the quoted
                    // part.
                    var quote: Char? = null
                    for (i in body.indices) {
                        val ch = body[i]
                        // Double and single quotes both count, so in -1 group-title="News, World",BBC One
                        // the name is "BBC One".
                        if (quote == null && (ch == '"' || ch == '\'')) quote = ch
                        else if (ch == quote) quote = null
                        else if (ch == ',' && quote == null) {
                            comma = i
                            break
                        }
                    }
                    // With no comma outside quotes the whole body counts as attributes and there
                    // is no display name, so the entry name falls back to tvg-name or the URL.
                    val attrPart = if (comma >= 0) body.substring(0, comma) else body
                    // A second #EXTINF before the next URL replaces the first one entirely.
                    pendingAttrs = attributes(attrPart)
                    pendingExtinf = if (comma >= 0) body.substring(comma + 1).trim() else null
                }

                // Index 8 is the length of "#EXTGRP:"; this group wins over the group-title
                // attribute.
                line.startsWith("#EXTGRP:", ignoreCase = true) ->
                    pendingGroup = line.substring(8).trim()

                line.startsWith("#EXTVLCOPT:", ignoreCase = true) -> {
                    // Index 11 is the length of "#EXTVLCOPT:"; only the user-agent and referrer
                    // options are kept, and the cut points 16 and 14 are the lengths of their
                    // prefixes.
                    val opt = line.substring(11).trim()
                    when {
                        opt.startsWith("http-user-agent=", ignoreCase = true) ->
                            pendingUa = opt.substring(16).trim()
                        opt.startsWith("http-referrer=", ignoreCase = true) ->
                            pendingReferrer = opt.substring(14).trim()
                    }
                }

                // Unknown tags fall here and leave the pending values untouched.
                line.startsWith("#") -> Unit // comments and other tags

                else -> {
                    // Rejects input only when its very first line is neither a # line nor contains
                    // "://", for example a page starting with "<html>"; a playlist without #EXTM3U
                    // whose first line is a URL is still accepted.
                    if (!sawExtm3u && lineNo == 1 && !line.contains("://")) {
                        throw SourceException("This is not an M3U playlist.")
                    }
                    val attrs = pendingAttrs ?: emptyMap()
                    // catchupDays uses the entry's first present value among catchup-days,
                    // timeshift and tvg-rec, taken only when positive; otherwise it uses the
                    // header's days when the entry has a catchup attribute, else 0. With header
                    // days 7, catchup="default" gives 7, and timeshift=3 alone gives 3 along with
                    // the header's catchup mode. chno tries channel-number only when tvg-chno is
                    // absent, so tvg-chno="x" gives null.
                    onEntry(M3uEntry(
                        name = pendingExtinf.clean() ?: attrs["tvg-name"].clean() ?: line,
                        url = line,
                        tvgId = attrs["tvg-id"].clean(),
                        logo = attrs["tvg-logo"].clean() ?: attrs["logo"].clean(),
                        group = pendingGroup.clean() ?: attrs["group-title"].clean(),
                        chno = (attrs["tvg-chno"] ?: attrs["channel-number"])?.toIntOrNull(),
                        catchup = attrs["catchup"].clean() ?: if (days(attrs.get("catchup-days") ?: attrs["timeshift"] ?: attrs["tvg-rec"]) > 0) header.catchup else null,
                        catchupDays = days(attrs.get("catchup-days") ?: attrs["timeshift"] ?: attrs["tvg-rec"])
                            .takeIf { it > 0 } ?: if (attrs.containsKey("catchup")) header.catchupDays else 0,
                        catchupSource = attrs["catchup-source"].clean() ?: header.catchupSource,
                        userAgent = pendingUa ?: attrs["user-agent"].clean() ?: attrs["http-user-agent"].clean(),
                        referrer = pendingReferrer ?: attrs["http-referrer"].clean()
                    ))
                    // Reset after every URL line so that a bare URL line that follows gets no
                    // stale name, group or headers.
                    pendingExtinf = null
                    pendingAttrs = null
                    pendingGroup = null
                    pendingUa = null
                    pendingReferrer = null
                }
            }
        }
    }

    /**
     * A missing or non-numeric value counts as 0, which the callers treat as no catch-up.
     */
    private fun days(v: String?): Int = v?.toIntOrNull() ?: 0

    /**
     * Keys are lowercased, so TVG-ID and tvg-id are the same key, and putIfAbsent keeps the first
     * value when a key repeats.
     */
    private fun attributes(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (m in attrRe.findAll(text)) {
            val value = when {
                // A quoted empty value such as tvg-logo="" matches group 2 with "", so the map
                // stores an empty string rather than skipping the key.
                m.groups[2] != null -> m.groupValues[2]
                m.groups[3] != null -> m.groupValues[3]
                else -> m.groupValues[4]
            }
            out.putIfAbsent(m.groupValues[1].lowercase(), value)
        }
        return out
    }

    /**
     * A lazy title is followed by optional separators, S with 1–3 digits and E with 1–4 digits,
     * ending at a word boundary. "Show.Name.S02E05.720p" gives title Show.Name, season 2, episode
     * 5.
     */
    private val episodeRe = Regex("""^(.*?)[\s._\-]*[Ss](\d{1,3})[\s._\-]*[Ee](\d{1,4})\b""")

    /** Detects an SxxEyy marker in a title: (cleaned series title, season, episode). */
    fun parseEpisode(name: String): Triple<String, Int, Int>? {
        val m = episodeRe.find(name) ?: return null
        val title = m.groupValues[1].trim(' ', '-', '.', '_', '|')
        // A name that starts with the marker, such as "S01E01", has no title and is not treated as
        // an episode.
        if (title.isEmpty()) return null
        // The digit counts in the pattern keep both numbers well within Int range, so toInt cannot
        // fail here.
        return Triple(title, m.groupValues[2].toInt(), m.groupValues[3].toInt())
    }
}
