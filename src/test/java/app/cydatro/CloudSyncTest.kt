/*
 * Runs CloudSync against a CloudStub service shared by the whole class, through core.cloud
 * sign-in, sign-out, touch and syncNow. Each run checks the state JSON from stateJson together
 * with the local sources, favourites and settings the sync restores or merges. Accounts are
 * created with create = true and later signed into with create = false, and each test uses its own
 * address. Helpers add an Xtream playlist through addFromCloud, write and read favourites straight
 * in the database, return refusal messages and poll the state for a status. The last tests check
 * the key derivation, the TV code and the LAN address helpers on their own.
 */
package app.cydatro

import android.net.Uri
import app.cydatro.stubs.CloudStub
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class CloudSyncTest {
    /**
     * The application object is shared across the tests of a run.
     */
    private val app = RuntimeEnvironment.getApplication() as CydaTroApp
    /**
     * Read through a getter on each use, so it always gives the Core the application holds at that
     * moment.
     */
    private val core get() = app.core

    @Test
    fun signUpSyncSignOutAndSignInAgainBringsThePlaylistBack() {
        // Set before sign-in, so the uploaded document carries movies as the start screen.
        core.settings.update(JSONObject().put("startScreen", "movies"))
        // addFromCloud returns the new row id, which is used to attach a favourite to it.
        val id = core.sources.addFromCloud(login(URL_A))
        favorite(id, "101")

        // create = true makes a new account; the answer wraps the sync state under the key state.
        val created = core.cloud.signIn("anna@example.com", PASSWORD, create = true, fresh = false)
        assertTrue(created.getJSONObject("state").getBoolean("signedIn"))
        assertEquals("idle", state().getString("status"))
        // Only the sealed document reaches the service.
        val sealed = stub.sealedData("anna@example.com")!!
        // ISO-8859-1 maps every byte to exactly one character, so any decoded bytes become text
        // and the playlist host can be searched for byte by byte.
        assertFalse(String(Base64.getDecoder().decode(sealed), Charsets.ISO_8859_1).contains("127.0.0.1"))

        // Signing out removes the local playlists as well.
        core.cloud.signOut()
        assertFalse(state().getBoolean("signedIn"))
        assertTrue(core.sources.list().isEmpty())

        // create = false signs into the existing account; the playlist, its credentials, its
        // favourite and the start screen come back from the cloud document.
        core.cloud.signIn("anna@example.com", PASSWORD, create = false, fresh = false)
        assertEquals("idle", state().getString("status"))
        val back = core.sources.list().single()
        assertEquals("Home", back.name)
        assertEquals("anna", back.username)
        assertEquals("secret", back.password)
        assertEquals(listOf("101"), favorites(back.id))
        assertEquals("movies", core.settings.current.startScreen)
    }

    // rev and kdf are both read under "" (CloudSync.kt:1023-1024), so rev reads as 0 once a row
    // exists and every save after the first meets the revision check of the save function.
    @Test
    fun aChangeGoesUpByItselfAndMeetsTheRevisionCheck() {
        val id = core.sources.addFromCloud(login(URL_A))
        core.cloud.signIn("ben@example.com", PASSWORD, create = true, fresh = false)
        // Snapshot of the stored document, compared after the failed save.
        val sealed = stub.sealedData("ben@example.com")

        favorite(id, "202")
        // touch marks a change and the upload runs in the background, so the test polls for the
        // status.
        core.cloud.touch()
        val state = waitFor("offline")
        assertEquals("offline", state.getString("status"))
        assertEquals("Other devices kept saving at the same moment; trying again shortly.", state.getString("error"))
        // The cloud copy is left exactly as it was.
        assertEquals(sealed, stub.sealedData("ben@example.com"))
    }

    @Test
    fun wrongPasswordUnconfirmedAddressAndTooManyTriesAreRefused() {
        val email = "cleo.unconfirmed@example.com"
        // Sign-up for this address answers with a confirm entry, and sign-in is refused until the
        // address is confirmed.
        val created = core.cloud.signIn(email, PASSWORD, create = true, fresh = false)
        assertTrue(created.has("confirm"))
        assertEquals(
            "Open the link we emailed you to confirm your account, then sign in.",
            refusal(email, PASSWORD)
        )
        // Five wrong passwords, each refused with the same message.
        repeat(5) { assertEquals("Wrong email or password.", refusal(email, "wrong password")) }
        // The sixth try is refused by the rate limit, even with the right password.
        assertEquals("Too many tries. Wait a minute, then try again.", refusal(email, PASSWORD))
        // A signed-out state carries no error.
        assertFalse(state().getBoolean("signedIn"))
        assertFalse(state().has("error"))
    }

    @Test
    fun aStoredSessionIsRenewedAndASpentRefreshTokenAsksForSignIn() {
        core.cloud.signIn("dora@example.com", PASSWORD, create = true, fresh = false)
        // Two restarts read the same stored refresh token; the first one to use it spends it.
        val first = CloudSync(app, core)
        val second = CloudSync(app, core)
        // The first sync renews the session and stays idle.
        first.syncNow()
        assertEquals("idle", JSONObject(first.stateJson()).getString("status"))
        // The second then presents the spent token: its status becomes signin with a message, and
        // wantsSignIn turns true.
        second.syncNow()
        val state = JSONObject(second.stateJson())
        assertEquals("signin", state.getString("status"))
        assertEquals("Sign in to TvPal again to keep your devices in step.", state.getString("error"))
        assertTrue(second.wantsSignIn)
    }

    @Test
    fun firstMergeAfterSignInTakesTheCloudValuesAndKeepsBothSidesItems() {
        core.settings.update(JSONObject().put("startScreen", "movies"))
        val id = core.sources.addFromCloud(login(URL_A))
        favorite(id, "101")
        // Signing up uploads the playlist, favourite 101 and the movies start screen; signing out
        // leaves the cloud copy in place.
        core.cloud.signIn("eve@example.com", PASSWORD, create = true, fresh = false)
        core.cloud.signOut()

        // Changed here while signed out.
        core.settings.update(JSONObject().put("startScreen", "live"))
        val local = core.sources.addFromCloud(login(URL_B))
        // Clears the new playlist's favourites so it holds only 303.
        core.db.write { exec("DELETE FROM favorites WHERE source_id = ?1", local) }
        favorite(local, "303")

        // The first sign-in after the local changes merges them: the cloud start screen wins, the
        // two playlists end up as one with URL_A, and the favourites of both sides are kept on it.
        core.cloud.signIn("eve@example.com", PASSWORD, create = false, fresh = false)
        assertEquals("movies", core.settings.current.startScreen)
        val joined = core.sources.list().single()
        assertEquals(URL_A, joined.url)
        assertEquals(listOf("101", "303"), favorites(joined.id))
        // The joined copy then cannot go up: see aChangeGoesUpByItselfAndMeetsTheRevisionCheck.
        assertEquals("offline", state().getString("status"))
    }

    @Test
    fun aCloudPlaylistThatCannotBeAddedHereIsKeptInTheCloud() {
        val id = core.sources.addFromCloud(login(URL_A))
        // The ftp URL is written straight to the row, so the uploaded playlist carries a URL that
        // sign-in does not add back.
        core.db.write { exec("UPDATE sources SET url = 'ftp://127.0.0.1/home' WHERE id = ?1", id) }
        core.cloud.signIn("finn@example.com", PASSWORD, create = true, fresh = false)
        core.cloud.signOut()

        core.cloud.signIn("finn@example.com", PASSWORD, create = false, fresh = false)
        assertTrue(core.sources.list().isEmpty())
        // The sign-in itself ends idle even though the playlist was left out.
        assertEquals("idle", state().getString("status"))
        // Left out of the merge base, the playlist is not taken for one deleted here: nothing goes up.
        core.cloud.syncNow()
        assertEquals("idle", state().getString("status"))
    }

    // Each stops at a blank algorithm name: KeyPairGenerator (CloudSync.kt:351), KeyFactory (:541).
    @Test
    fun tvSignInStopsAtItsBlankAlgorithms() {
        assertThrows(NoSuchAlgorithmException::class.java) { core.cloud.newHandoffKeys() }

        // The test makes its own EC P-256 pair, so the later steps can run.
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val link = core.cloud.tvLink("192.168.1.20:7878", tvCodeFor(keys.public.encoded), keys)
        // The query part of the link, between ? and #Intent, is parsed as a deep link for
        // askTvSignIn.
        core.cloud.askTvSignIn(Uri.parse("playpal://tv-signin?" + link.substringAfter('?').substringBefore("#Intent")))
        assertFalse(state().has(""))
        assertEquals(
            "That TV code has gone. Scan it again.",
            assertThrows(SourceException::class.java) { core.cloud.approveTvSignIn(tvCodeFor(keys.public.encoded)) }.message
        )

        // The public key as URL-safe base64 without padding, passed as both peer values.
        val peer = Base64.getUrlEncoder().withoutPadding().encodeToString(keys.public.encoded)
        assertEquals(
            "That sign-in could not be read. Scan the code again.",
            assertThrows(SourceException::class.java) { core.cloud.signInFromPhone(keys, peer, peer) }.message
        )
    }

    @Test
    fun passwordKdfIsPbkdf2WithHmacSha256() {
        // The JCE factory is the reference that the hand-written derivation must match.
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        for (rounds in listOf(1, 2, 4096)) {
            // 256-bit output for 1, 2 and 4096 rounds; the password holds a non-ASCII letter and
            // reaches pbkdf2Sha256 as UTF-8 bytes.
            val expected = factory.generateSecret(PBEKeySpec("pässword".toCharArray(), "salt".toByteArray(), rounds, 256)).encoded
            assertArrayEquals(expected, pbkdf2Sha256("pässword".toByteArray(Charsets.UTF_8), "salt".toByteArray(), rounds))
        }
    }

    @Test
    fun tvCodeSpellsTheFirstFortyBitsOfTheKeyDigest() {
        // A 91-byte key holding 0, 1, …, 90.
        val key = ByteArray(91) { it.toByte() }
        val code = tvCodeFor(key)
        assertEquals(8, code.length)
        // Each character's index in TV_CODE_ALPHABET is a 5-bit group, appended in order: 8 × 5 =
        // 40 bits.
        val bits = code.fold(BigInteger.ZERO) { n, c -> n.shiftLeft(5).add(BigInteger.valueOf(TV_CODE_ALPHABET.indexOf(c).toLong())) }
        val digest = pbkdf2Sha256(key, "playpal-tv-code-v1".toByteArray(), 20_000)
        // The first 5 bytes (40 bits) of a 20,000-round derivation of the key under a fixed salt,
        // read as an unsigned number, must equal those bits.
        assertEquals(BigInteger(1, digest.copyOf(5)), bits)
        // Changing the first byte from 0 to 1 changes the code.
        assertNotEquals(code, tvCodeFor(key.copyOf().also { it[0] = 1 }))
    }

    @Test
    fun lanAddressChecks() {
        assertEquals(0xC0A80114.toInt(), ipv4("192.168.1.20"))
        // Refused inputs: three parts, a four-digit part, a part over 255, a negative part, an
        // empty part, letters, and an IPv6 address.
        for (bad in listOf("192.168.1", "1.2.3.1234", "1.2.3.256", "1.2.3.-1", "1..2.3", "a.b.c.d", "::1")) assertNull(bad, ipv4(bad))

        val tv = ipv4("192.168.1.20")!!
        val phone = ipv4("192.168.1.5")!!
        // .20 and .5 share their first 24 bits.
        assertTrue(onSameNetwork(tv, phone, 24))
        assertFalse(onSameNetwork(ipv4("192.168.2.20")!!, phone, 24))
        // Under /31 they differ, because 20 and 5 differ above the last bit.
        assertFalse(onSameNetwork(tv, phone, 31))
        // A /7 prefix is refused even though both addresses share it.
        assertFalse(onSameNetwork(tv, phone, 7))
        // An address is not counted as being on the same network as itself.
        assertFalse(onSameNetwork(phone, phone, 24))
        // The TV address lies in the /24 of this device's address and is not one of its addresses.
        assertTrue(anotherDeviceOnMyNetworks(tv, listOf(phone), listOf(phone to 24)))
        // Once the TV address is one of this device's own addresses, it no longer counts as
        // another device.
        assertFalse(anotherDeviceOnMyNetworks(tv, listOf(phone, tv), listOf(phone to 24)))
        assertFalse(anotherDeviceOnMyNetworks(ipv4("10.0.0.2")!!, listOf(phone), listOf(phone to 24)))
    }

    private fun state() = JSONObject(core.cloud.stateJson())

    private fun login(url: String) = CloudLogin("xtream", "Home", url, "anna", "secret", null, 0, null, "", true, 1)

    /**
     * Written straight to the table with sort 1 and the current time, without going through the
     * API.
     */
    private fun favorite(source: Long, ext: String) = core.db.write {
        exec("INSERT INTO favorites (kind, source_id, ext_id, sort, added_at) VALUES ('live', ?1, ?2, 1, ?3)", source, ext, now())
    }

    /**
     * Sorted by ext_id, so lists compare in a fixed order.
     */
    private fun favorites(source: Long) =
        core.db.read { query("SELECT ext_id FROM favorites WHERE source_id = ?1 ORDER BY ext_id", source) { it.getText(0) } }

    /**
     * Returns only the message of the SourceException that the sign-in throws.
     */
    private fun refusal(email: String, password: String) =
        assertThrows(SourceException::class.java) { core.cloud.signIn(email, password, create = false, fresh = false) }.message

    /**
     * Polls every 100 ms for up to 15 s and returns the last state even when the status never
     * came, so the caller's assertion shows what was there.
     */
    private fun waitFor(status: String): JSONObject {
        val until = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < until) {
            state().takeIf { it.optString("status") == status }?.let { return it }
            Thread.sleep(100)
        }
        return state()
    }

    companion object {
        private const val PASSWORD = "correct horse"
        private const val URL_A = "http://127.0.0.1:8780"
        private const val URL_B = "http://127.0.0.1:8780/other"
        /**
         * One stub serves the whole class, started before the first test and stopped after the
         * last, so accounts made in one test stay in it.
         */
        private val stub = CloudStub()

        @BeforeClass @JvmStatic fun startStub() { stub.start() }
        @AfterClass @JvmStatic fun stopStub() { stub.stop() }
    }
}
