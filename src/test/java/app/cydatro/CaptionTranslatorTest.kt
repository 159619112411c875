/*
 * Runs CaptionTranslator against a local translation stub that accepts only the key "good". Each
 * onChange call releases one semaphore permit, so await blocks until the worker thread has stored
 * answers or an error, for at most ten seconds. One test checks that answers are kept per
 * language; the other checks that a refused key's message stays the error until a later request
 * succeeds.
 */
package app.cydatro

import app.cydatro.stubs.TranslateStub
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptionTranslatorTest {
    private val service = TranslateStub(key = "good")
    private val changed = Semaphore(0)
    private lateinit var translator: CaptionTranslator

    @Before fun start() {
        service.start()
        // The translator reads its endpoint only when it is built, so this property must be set
        // before it is constructed.
        System.setProperty("cydatro.translateUrl", "http://127.0.0.1:${TranslateStub.PORT}/language/translate/v2")
        translator = CaptionTranslator(RuntimeEnvironment.getApplication()) { changed.release() }
    }

    @After fun stop() { service.stop() }

    private fun await() = assertTrue(changed.tryAcquire(10, TimeUnit.SECONDS))

    @Test fun translatesAndKeepsLinesPerLanguage() {
        translator.request("de", "good", listOf("Hello", "Good night"))
        await()
        assertEquals("[de] Hello", translator.get("de", "Hello"))
        assertEquals("[de] Good night", translator.get("de", "Good night"))
        assertNull(translator.get("fr", "Hello"))
        assertNull(translator.error)
    }

    @Test fun refusedKeyIsTheErrorUntilARequestSucceeds() {
        translator.request("de", "wrong", listOf("Hello"))
        await()
        assertEquals("API key not valid. Please pass a valid API key.", translator.error)
        assertNull(translator.get("de", "Hello"))
        // The failed "Hello" was taken off the pending set and never stored, so it is sent again.
        // The new key differs from the last answer's, so the error is cleared at once.
        translator.request("de", "good", listOf("Hello"))
        await()
        assertNull(translator.error)
        assertEquals("[de] Hello", translator.get("de", "Hello"))
    }
}
