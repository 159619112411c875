// Stand-in for a Google Cast receiver device on the LAN: CASTV2 over TLS on loopback, running the
// Default Media Receiver, which really fetches what it is told to load.
package app.cydatro.stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import com.google.protobuf.ByteString
import com.google.protobuf.MessageLite
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.io.DataInputStream
import java.io.File
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Files
import java.security.KeyStore
import java.util.Collections
import java.util.IdentityHashMap
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CastReceiverStub(private val port: Int = PORT) {
    private var server: ServerSocket? = null
    private val clients = Collections.synchronizedSet(HashSet<Socket>())
    private val lock = Any()
    private var app: App? = null
    private var level = 1.0
    private var muted = false
    private var playback: Playback? = null
    private var sessions = 0L

    private class App(val sessionId: String, val transportId: String)

    /** The port taken, which port 0 leaves to the system. */
    val listeningPort get() = server?.localPort ?: port

    fun start() {
        val socket = tlsServer()
        server = socket
        Thread({
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                clients.add(client)
                Thread({ runCatching { serve(client) }; clients.remove(client) }, "cast-stub-conn").apply { isDaemon = true }.start()
            }
        }, "cast-stub-accept").apply { isDaemon = true }.start()
    }

    fun stop() {
        runCatching { server?.close() }
        synchronized(clients) { clients.forEach { runCatching { it.close() } }; clients.clear() }
        synchronized(lock) { playback?.stop("CANCELLED"); playback = null; app = null }
    }

    /** A key pair made now with the JDK's keytool; senders don't check it. */
    private fun tlsServer(): ServerSocket {
        val dir = Files.createTempDirectory("cast-stub").toFile()
        val file = File(dir, "key.p12")
        val pass = "cast-stub"
        val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path,
            "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
            "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", file.path,
            "-storepass", pass, "-keypass", pass).redirectErrorStream(true).start()
        val out = keytool.inputStream.readBytes()
        check(keytool.waitFor() == 0) { "keytool failed: ${String(out)}" }
        val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, pass.toCharArray()) } }
        dir.deleteRecursively()
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, pass.toCharArray()) }
        val context = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        // Binds to loopback only, on the given port (or one the system picks for port 0). A real
        // receiver listens on its LAN address at port 8009. Senders in tests find this one through
        // announceCastReceiver.
        return context.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
    }

    // Frames: a 4-byte big-endian length, then a CastMessage.
    private fun serve(socket: Socket) = socket.use {
        val input = DataInputStream(socket.getInputStream().buffered())
        val output = socket.getOutputStream()
        while (true) {
            val size = runCatching { input.readInt() }.getOrNull() ?: break
            val message = Frames.parse(ByteArray(size).also { input.readFully(it) })
            val namespace = Frames.text(message, "Namespace")
            if (namespace == AUTH) {
                // An empty auth answer (an empty DeviceAuthMessage) carries no error, which is all a sender checks.
                send(output, Frames.reply(message, null))
                continue
            }
            val json = runCatching { JSONObject(Frames.text(message, "PayloadUtf8")) }.getOrNull() ?: continue
            val type = json.optString("type")
            if (namespace == CONNECTION && type == "CLOSE") break
            val answer = when (namespace) {
                // Only a PING from the sender is answered. This stub never pings the sender itself
                // and never drops a silent connection, whereas a real receiver sends its own
                // heartbeats and closes a connection that stops answering.
                HEARTBEAT -> if (type == "PING") """{"type":"PONG"}""" else null
                RECEIVER -> receiver(type, json)
                MEDIA -> media(type, json, Frames.text(message, "DestinationId"))
                else -> null
            } ?: continue
            // Each answer goes only to the sender that asked. A real receiver also broadcasts
            // RECEIVER_STATUS and MEDIA_STATUS to connected senders whenever its state changes.
            // Here nothing is pushed, so a sender sees playback finish, fail or buffer only by
            // asking GET_STATUS.
            send(output, Frames.reply(message, answer))
        }
    }

    /** The library's CastMessage, reached by name since its outer class CastChannel is package-private. */
    private object Frames {
        private const val NAME = "su.litvak.chromecast.api.v2.CastChannel\$CastMessage"
        private val type = Class.forName(NAME)
        private val builder = Class.forName("$NAME\$Builder")
        private val version = Class.forName("$NAME\$ProtocolVersion").enumConstants!![0]
        private val payloadTypes = Class.forName("$NAME\$PayloadType").enumConstants!!

        fun parse(bytes: ByteArray) = type.getMethod("parseFrom", ByteArray::class.java).invoke(null, bytes) as MessageLite

        fun text(message: MessageLite, field: String) = type.getMethod("get$field").invoke(message) as String

        /** An answer back to the sender of [to]: [payload] as text, or an empty binary one when null. */
        fun reply(to: MessageLite, payload: String?): MessageLite {
            val b = type.getMethod("newBuilder").invoke(null)
            fun set(name: String, value: Any, kind: Class<*>) = builder.getMethod(name, kind).invoke(b, value)
            set("setProtocolVersion", version, version.javaClass)
            set("setSourceId", text(to, "DestinationId"), String::class.java)
            set("setDestinationId", text(to, "SourceId"), String::class.java)
            set("setNamespace", text(to, "Namespace"), String::class.java)
            val kind = payloadTypes[if (payload == null) 1 else 0]
            set("setPayloadType", kind, kind.javaClass)
            if (payload == null) set("setPayloadBinary", ByteString.EMPTY, ByteString::class.java)
            else set("setPayloadUtf8", payload, String::class.java)
            return builder.getMethod("build").invoke(b) as MessageLite
        }
    }

    private fun send(output: OutputStream, message: MessageLite) = synchronized(output) {
        val size = message.serializedSize
        output.write(byteArrayOf((size shr 24).toByte(), (size shr 16).toByte(), (size shr 8).toByte(), size.toByte()))
        message.writeTo(output)
        output.flush()
    }

    /** The sender reads "type" as the first key. */
    private fun message(type: String, request: JSONObject, body: JSONObject = JSONObject()): String {
        val rest = body.toString().removePrefix("{")
        return """{"type":"$type","requestId":${request.optLong("requestId")}""" + if (rest == "}") "}" else ",$rest"
    }

    private fun receiver(type: String, json: JSONObject): String = synchronized(lock) {
        when (type) {
            "GET_STATUS" -> {}
            "LAUNCH" -> {
                // Any app id other than MEDIA_RECEIVER is refused with NOT_FOUND, while a real
                // receiver can launch other registered receiver apps.
                if (json.optString("appId") != MEDIA_RECEIVER) {
                    return message("LAUNCH_ERROR", json, JSONObject().put("reason", "NOT_FOUND"))
                }
                playback?.stop("INTERRUPTED"); playback = null
                app = App(UUID.randomUUID().toString(), "web-${++sessions}")
            }
            "STOP" -> {
                if (app == null || app?.sessionId != json.optString("sessionId")) {
                    return message("INVALID_REQUEST", json, JSONObject().put("reason", "INVALID_SESSION_ID"))
                }
                playback?.stop("CANCELLED"); playback = null; app = null
            }
            "SET_VOLUME" -> {
                val volume = json.optJSONObject("volume") ?: JSONObject()
                if (volume.has("level")) level = volume.getDouble("level").coerceIn(0.0, 1.0)
                if (volume.has("muted")) muted = volume.getBoolean("muted")
            }
            else -> return message("INVALID_REQUEST", json, JSONObject().put("reason", "INVALID_COMMAND"))
        }
        val apps = JSONArray()
        app?.let {
            apps.put(JSONObject().put("appId", MEDIA_RECEIVER).put("displayName", "Default Media Receiver")
                .put("sessionId", it.sessionId).put("transportId", it.transportId).put("isIdleScreen", false)
                .put("statusText", playback?.let { p -> "Casting ${p.url}" } ?: "Ready To Cast")
                .put("namespaces", JSONArray().put(JSONObject().put("name", MEDIA))))
        }
        message("RECEIVER_STATUS", json, JSONObject().put("status", JSONObject().put("applications", apps)
            .put("volume", volumeJson()).put("isActiveInput", true).put("isStandBy", false)))
    }

    private fun volumeJson() = JSONObject().put("level", level).put("muted", muted)
        .put("controlType", "attenuation").put("stepInterval", 0.05)

    private fun media(type: String, json: JSONObject, destination: String): String {
        val current = synchronized(lock) {
            if (app?.transportId != destination) {
                return message("INVALID_REQUEST", json, JSONObject().put("reason", "INVALID_PLAYER_STATE"))
            }
            playback
        }
        when (type) {
            "GET_STATUS" -> {}
            "LOAD" -> {
                val media = json.optJSONObject("media") ?: JSONObject()
                val next = synchronized(lock) {
                    current?.stop("INTERRUPTED")
                    Playback(++sessions, media.optString("contentId"), media.optString("contentType"),
                        media.optString("streamType", "BUFFERED"), json.optDouble("currentTime", 0.0),
                        !json.optBoolean("autoplay", true)).also { playback = it }
                }
                // Answered once the first media arrived, as a receiver does.
                if (!next.awaitStart(25_000)) {
                    synchronized(lock) { if (playback === next) playback = null }
                    return message("LOAD_FAILED", json)
                }
            }
            "PLAY", "PAUSE", "SEEK", "STOP" -> {
                if (current == null || current.id != json.optLong("mediaSessionId")) {
                    return message("INVALID_REQUEST", json, JSONObject().put("reason", "INVALID_MEDIA_SESSION_ID"))
                }
                when (type) {
                    "PLAY" -> current.pause(false)
                    "PAUSE" -> current.pause(true)
                    "SEEK" -> current.seek(json.optDouble("currentTime", 0.0))
                    else -> current.stop("CANCELLED")
                }
            }
            else -> return message("INVALID_REQUEST", json, JSONObject().put("reason", "INVALID_COMMAND"))
        }
        val statuses = JSONArray()
        synchronized(lock) { playback }?.let { statuses.put(it.json().put("volume", synchronized(lock) { volumeJson() })) }
        return message("MEDIA_STATUS", json, JSONObject().put("status", statuses))
    }

    /** One loaded media: fetched in the background, its clock running while there is media to play. */
    private class Playback(
        val id: Long, val url: String, val contentType: String, val streamType: String,
        private var position: Double, private var paused: Boolean,
    ) {
        private val lock = Object()
        private var since = System.nanoTime()
        // Seconds of media fetched, counted from the playlist's start; a file is all there once it answers.
        private var available = 0.0
        private var total: Double? = null
        private var idleReason: String? = null
        private var failed = false

        @Volatile
        private var closed = false

        init {
            Thread({ if (hls()) fetchPlaylist() else fetchFile() }, "cast-stub-fetch").apply { isDaemon = true }.start()
        }

        private fun hls() = contentType.contains("mpegurl", true) || url.substringBefore('?').endsWith(".m3u8", true)

        private fun advance() {
            val now = System.nanoTime()
            if (!paused && idleReason == null) position = minOf(position + (now - since) / 1e9, maxOf(position, available))
            since = now
            total?.let { if (idleReason == null && position >= it) idleReason = "FINISHED" }
        }

        fun awaitStart(ms: Long): Boolean {
            val deadline = System.currentTimeMillis() + ms
            synchronized(lock) {
                while (available <= 0 && !failed) {
                    val left = deadline - System.currentTimeMillis()
                    if (left <= 0) return false
                    lock.wait(left)
                }
                return !failed
            }
        }

        fun pause(on: Boolean) = synchronized(lock) { advance(); paused = on }
        fun seek(to: Double) = synchronized(lock) { advance(); position = maxOf(0.0, to) }

        fun stop(reason: String) {
            synchronized(lock) { advance(); if (idleReason == null) idleReason = reason }
            closed = true
        }

        fun json(): JSONObject = synchronized(lock) {
            advance()
            val state = when {
                idleReason != null -> "IDLE"
                paused -> "PAUSED"
                position >= available -> "BUFFERING"
                else -> "PLAYING"
            }
            JSONObject().put("mediaSessionId", id).put("playbackRate", 1).put("playerState", state)
                .put("currentTime", position).put("supportedMediaCommands", 15).putOpt("idleReason", idleReason)
                .put("media", JSONObject().put("contentId", url).put("contentType", contentType)
                    .put("streamType", streamType).putOpt("duration", total))
        }

        /** Before anything arrived the load fails; later the media goes idle with an error. */
        private fun fail() = synchronized(lock) {
            if (available <= 0) failed = true else { advance(); idleReason = idleReason ?: "ERROR" }
            lock.notifyAll()
        }

        private fun got(seconds: Double) = synchronized(lock) {
            advance()
            available += seconds
            lock.notifyAll()
        }

        private fun get(url: URL): ByteArray? {
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            return try {
                if (conn.responseCode !in 200..299) null else conn.inputStream.use { it.readBytes() }
            } catch (_: Exception) {
                null
            } finally {
                conn.disconnect()
            }
        }

        /** Reads the playlist, then each new segment, and reads a live playlist again as it grows. */
        private fun fetchPlaylist() {
            var list = URL(url)
            var next = 0L
            while (!closed) {
                val lines = get(list)?.let { String(it, Charsets.UTF_8).lines().map { l -> l.trim() } } ?: return fail()
                // A master playlist: its first variant is played.
                val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
                if (variant >= 0) {
                    list = URL(list, lines.drop(variant + 1).first { it.isNotEmpty() && !it.startsWith("#") })
                    continue
                }
                var seq = lines.firstOrNull { it.startsWith("#EXT-X-MEDIA-SEQUENCE:") }
                    ?.substringAfter(':')?.toLongOrNull() ?: 0L
                var seconds = 0.0
                for (line in lines) {
                    if (closed) return
                    if (line.startsWith("#EXTINF:")) {
                        seconds = line.substring(8).substringBefore(',').toDoubleOrNull() ?: 0.0
                    } else if (line.isNotEmpty() && !line.startsWith("#")) {
                        if (seq >= next) {
                            // Fetched no more than 30 seconds ahead of the clock.
                            while (!closed && synchronized(lock) { advance(); available - position > 30 }) Thread.sleep(200)
                            get(URL(list, line)) ?: return fail()
                            got(seconds)
                            next = seq + 1
                        }
                        seq++
                    }
                }
                if (lines.contains("#EXT-X-ENDLIST")) {
                    synchronized(lock) { total = available }
                    return
                }
                Thread.sleep(1000)
            }
        }

        private fun fetchFile() {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10_000
            conn.readTimeout = 30_000
            try {
                if (conn.responseCode !in 200..299) return fail()
                conn.inputStream.use { input ->
                    val buffer = ByteArray(64 * 1024)
                    if (input.read(buffer) < 0) return fail()
                    // Its length in seconds is unknown here, so all of it counts as there.
                    got(Double.MAX_VALUE / 2)
                    while (!closed && input.read(buffer) >= 0) continue
                }
            } catch (_: Exception) {
                fail()
            } finally {
                conn.disconnect()
            }
        }
    }

    companion object {
        const val PORT = 8784
        const val SERVICE_TYPE = "_googlecast._tcp"
        private const val MEDIA_RECEIVER = "CC1AD845"
        private const val AUTH = "urn:x-cast:com.google.cast.tp.deviceauth"
        private const val CONNECTION = "urn:x-cast:com.google.cast.tp.connection"
        private const val HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat"
        private const val RECEIVER = "urn:x-cast:com.google.cast.receiver"
        private const val MEDIA = "urn:x-cast:com.google.cast.media"
    }
}

/**
 * Makes Robolectric's NsdManager report the receiver on [port] as [name]: every discovery of
 * Cast receivers finds it, and every resolve of it answers with 127.0.0.1, the port and the
 * friendly name in the TXT record. Checks on the main looper every 200 ms.
 */
fun announceCastReceiver(ctx: Context, port: Int, name: String) {
    val nsd: ShadowNsdManager = Shadow.extract(ctx.getSystemService(NsdManager::class.java))
    val found = NsdServiceInfo().apply { serviceName = "CastReceiverStub-$port"; serviceType = CastReceiverStub.SERVICE_TYPE }
    val resolved = NsdServiceInfo().apply {
        serviceName = found.serviceName; serviceType = found.serviceType
        host = InetAddress.getByName("127.0.0.1"); this.port = port
        setAttribute("fn", name)
    }
    val told = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())
    val main = Handler(Looper.getMainLooper())
    main.post(object : Runnable {
        override fun run() {
            val discovering = nsd.getDiscoveryListeners(CastReceiverStub.SERVICE_TYPE).orEmpty()
            val resolving = nsd.getResolveListeners(found).orEmpty()
            // A listener that stopped and started again is told again.
            told.retainAll((discovering + resolving).toSet())
            discovering.forEach { if (told.add(it)) it.onServiceFound(found) }
            resolving.forEach { if (told.add(it)) it.onServiceResolved(resolved) }
            main.postDelayed(this, 200)
        }
    })
}
