/*
 * Feeds small hand-written inputs to the parsers the playlist and guide jobs use, and checks the
 * values they produce and the messages of the SourceException they throw. The M3U parser fills a
 * shared header object and passes each entry to a callback. The XMLTV time parser, the Xtream
 * address and account readers, and the Stalker MAC and date readers are called directly as
 * functions.
 */
package app.cydatro

import java.io.BufferedReader
import java.io.StringReader
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** The rules the playlist and guide jobs rest on: M3U, XMLTV times, Xtream and Stalker answers. */
class ParsingTest {
    /**
     * The parser fills the header in place and passes each entry to the callback, so both are
     * collected here and returned together.
     */
    private fun m3u(text: String): Pair<M3uHeader, List<M3uEntry>> {
        val header = M3uHeader()
        val out = ArrayList<M3uEntry>()
        M3u.parse(BufferedReader(StringReader(text)), header) { out += it }
        return header to out
    }

    @Test
    fun m3uEntriesTakeTheirAttributesAndTheHeaderCatchup() {
        val (header, e) = m3u(
            """
            #EXTM3U url-tvg="http://a/epg.xml,http://b/epg.xml" x-tvg-url="http://a/epg.xml" catchup="shift" catchup-days="2"
            #EXTINF:-1 tvg-id="One.uk" tvg-logo="l.png" group-title="News, World" tvg-chno="7" timeshift="3",BBC One
            #EXTVLCOPT:http-user-agent=Box/1.0
            http://x/1.ts
            #EXTINF:-1 catchup="default",Two
            #EXTGRP:Sport
            http://x/2.ts
            #EXTINF:-1 tvg-name="Three"
            http://x/3.ts
            """.trimIndent(),
        )
        // url-tvg holds two comma-separated addresses and both are kept. The x-tvg-url address
        // repeats the first and does not appear a second time.
        assertEquals(listOf("http://a/epg.xml", "http://b/epg.xml"), header.epgUrls)
        val (one, two, three) = e
        // The comma inside the quoted group-title stays in the group, and the name is the text
        // after the attributes. tvg-chno "7" becomes the number 7, timeshift="3" gives 3 days,
        // catchup is "shift" like the header's, and the user agent comes from the #EXTVLCOPT line.
        assertEquals(listOf<Any?>("BBC One", "One.uk", "News, World", 7, "shift", 3, "Box/1.0"),
            listOf(one.name, one.tvgId, one.group, one.chno, one.catchup, one.catchupDays, one.userAgent))
        // Two takes its group from the #EXTGRP line and keeps its own catchup mode, with 2 days as
        // the header gives.
        assertEquals(listOf<Any?>("Two", "Sport", "default", 2), listOf(two.name, two.group, two.catchup, two.catchupDays))
        // Three has no text after its attributes, so its name is the tvg-name value; with no
        // catchup it has no mode and 0 days.
        assertEquals(listOf<Any?>("Three", null, 0), listOf(three.name, three.catchup, three.catchupDays))
        // Text whose first line is not #EXTM3U is refused with this message.
        assertEquals("This is not an M3U playlist.", assertThrows(SourceException::class.java) { m3u("hello\nhttp://x/1.ts") }.message)
        // The title splits into show, season and episode, and the trailing quality tag is dropped.
        // A bare tag with no show name gives null.
        assertEquals(Triple("Coastline", 1, 2), M3u.parseEpisode("Coastline S01E02 720p"))
        assertNull(M3u.parseEpisode("S01E02"))
    }

    @Test
    fun xmltvTimesHonourTheirOffsetAndTheShift() {
        // 12:00 at +0300 is 09:00 UTC, taken here as epoch seconds.
        val utc = LocalDateTime.of(2026, 7, 31, 9, 0).toEpochSecond(ZoneOffset.UTC)
        assertEquals(utc, Xmltv.parseTime("20260731120000 +0300", 0))
        // At +0230 the same wall time is 09:30 UTC, so 1800 s are added, and a shift argument of
        // 60 adds 3600 s more.
        assertEquals(utc + 3600 + 30 * 60, Xmltv.parseTime("20260731120000 +0230", 60))
        // A time cut short after the hour, or one with month 13, gives null instead of throwing.
        assertNull(Xmltv.parseTime("2026073112", 0))
        assertNull(Xmltv.parseTime("20261331120000 +0000", 0))
    }

    @Test
    fun xtreamAnswersAndAddresses() {
        assertEquals("http://host:8080/sub", XtreamClient.normalizeBase(" host:8080/sub/player_api.php?username=a "))
        assertEquals("The server address must start with http:// or https://.",
            assertThrows(SourceException::class.java) { XtreamClient.normalizeBase("ftp://host") }.message)
        // Numbers may come quoted or bare: auth "1" reads as true here, and a bare auth 0 reads as
        // false below.
        val a = Account.parse(JSONObject("""{"user_info":{"auth":"1","status":"Active","exp_date":"0","max_connections":"2",
            "is_trial":1},"server_info":{"timezone":"UTC"}}"""))
        assertEquals(Account(true, "Active", null, 2, null, true, "UTC", null), a)
        assertEquals(false, Account.parse(JSONObject("""{"user_info":{"auth":0}}""")).auth)
        // An answer without user_info is refused with this message.
        assertEquals("The server did not answer with Xtream API data.",
            assertThrows(SourceException::class.java) { Account.parse(JSONObject("{}")) }.message)
    }

    @Test
    fun stalkerMacsAndDates() {
        // Dashes become colons and the hex digits are upper-cased. Five groups instead of six are
        // refused.
        assertEquals("00:1A:79:00:00:01", StalkerClient.normalizeMac("00-1a-79-00-00-01"))
        assertThrows(SourceException::class.java) { StalkerClient.normalizeMac("00:1A:79:00:00") }
        // Date-time and dd.MM.yyyy forms are read as UTC: 2025-01-02 00:00 UTC is 1735776000, and
        // 03:04:05 adds 11045 s. Bare digits are taken as epoch seconds.
        assertEquals(1735787045L, StalkerClient.parseDate("2025-01-02 03:04:05"))
        assertEquals(1735776000L, StalkerClient.parseDate("02.01.2025"))
        assertEquals(1700000000L, StalkerClient.parseDate("1700000000"))
        // An all-zero date and 1999-12-31 both give null.
        assertNull(StalkerClient.parseDate("0000-00-00 00:00:00"))
        assertNull(StalkerClient.parseDate("1999-12-31"))
    }
}
