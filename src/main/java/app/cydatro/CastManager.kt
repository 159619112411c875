package app.cydatro

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import su.litvak.chromecast.api.v2.ChromeCast
import su.litvak.chromecast.api.v2.Media
import su.litvak.chromecast.api.v2.MediaStatus
import su.litvak.chromecast.api.v2.Request
import java.io.IOException
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.ArrayDeque
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Casting to a Google Cast receiver: finds receivers with service discovery, drives the Default
 * Media Receiver on the chosen one, and serves it what plays through a [CastRelay].
 * State goes out on the "cast" event channel.
 */
class CastManager(private val ctx: Context, private val core: Core) {
    private class Device(val id: String, val name: String, val host: String, val port: Int)

    /** Media STOP, which the library has no call for. */
    private class MediaStop(val mediaSessionId: Long) : Request {
        val type = "STOP"
        private var id: Long? = null
        override fun getRequestId(): Long? = id
        override fun setRequestId(requestId: Long?) { id = requestId }
    }

    // Guards the state fields.
    private val lock = Any()
    private val devices = LinkedHashMap<String, Device>()
    private var scanning = false
    private var device: Device? = null
    private var error: String? = null

    @Volatile
    var connected = false
        private set

    /** Told true when a session begins and false when it ends. */
    @Volatile
    var onActive: ((Boolean) -> Unit)? = null

    private var nsd: NsdManager? = null
    private var discovery: NsdManager.DiscoveryListener? = null
    // One resolve at a time; older systems refuse a second.
    private val resolveQueue = ArrayDeque<NsdServiceInfo>()
    private var resolving = false

    /** Every receiver call runs here, one after another. */
    private val work = Executors.newSingleThreadExecutor { r -> Thread(r, "cydatro-cast").apply { isDaemon = true } }
    private val refreshing = AtomicBoolean(false)
    // Bumped by each load, so a status read before a newer load is not applied.
    private val loads = AtomicInteger()
    private var shown = 0

    // Used on the work thread only.
    private var cast: ChromeCast? = null
    private var relay: CastRelay? = null
    private var stream: CastRelay.Stream? = null
    private var item: PlayerService.Item? = null
    // Program seconds where the receiver's time zero is.
    private var offset = 0.0

    /** The phone's set-up; a second call does nothing. */
    fun init() {
        synchronized(lock) {
            if (nsd != null) return
            nsd = ctx.getSystemService(NsdManager::class.java)
        }
    }

    fun getStateJson(): String = synchronized(lock) {
        val list = JSONArray()
        devices.values.forEach { list.put(JSONObject().put("id", it.id).put("name", it.name)) }
        JSONObject().put("devices", list).put("scanning", scanning).put("connected", connected)
            .putOpt("device", device?.let { JSONObject().put("id", it.id).put("name", it.name) })
            .putOpt("error", error).toString()
    }

    private fun publish() = core.hub.publish("cast", getStateJson())

    /** Starts or stops looking for receivers. */
    fun scan(on: Boolean) {
        synchronized(lock) {
            val manager = nsd ?: return
            if (on == (discovery != null)) return
            if (on) {
                val listener = discoveryListener(manager)
                manager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
                discovery = listener
                error = null
            } else {
                manager.stopServiceDiscovery(discovery)
                discovery = null
            }
            scanning = on
        }
        publish()
    }

    private fun discoveryListener(manager: NsdManager) = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(serviceType: String) {}
        override fun onDiscoveryStopped(serviceType: String) {}
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            synchronized(lock) {
                if (discovery === this) discovery = null
                scanning = false
                error = "Couldn't look for cast devices (error $errorCode)."
            }
            publish()
        }
        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        override fun onServiceFound(info: NsdServiceInfo) {
            synchronized(lock) { resolveQueue.add(info) }
            resolveNext(manager)
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            // The connected receiver stays listed.
            synchronized(lock) { if (device?.id != info.serviceName) devices.remove(info.serviceName) }
            publish()
        }
    }

    private fun resolveNext(manager: NsdManager) {
        val info = synchronized(lock) {
            if (resolving) return
            resolveQueue.poll()?.also { resolving = true }
        } ?: return
        manager.resolveService(info, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.w("CydaTro", "Couldn't resolve ${info.serviceName} (error $errorCode)")
                synchronized(lock) { resolving = false }
                resolveNext(manager)
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress
                // The friendly name is in the TXT record; the service name stands in without it.
                val name = info.attributes["fn"]?.let { String(it, Charsets.UTF_8) } ?: info.serviceName
                synchronized(lock) {
                    resolving = false
                    if (host != null) devices[info.serviceName] = Device(info.serviceName, name, host, info.port)
                }
                publish()
                resolveNext(manager)
            }
        })
    }

    /** Opens the receiver [id] and moves what plays here to it. */
    fun connect(id: String) {
        val target = synchronized(lock) { devices[id] } ?: throw NoSuchElementException("Cast device not found.")
        synchronized(lock) { error = null }
        publish()
        work.execute { open(target) }
    }

    private fun open(target: Device) {
        val old = cast
        // Leaving another receiver: its app stops, but the session carries on to the new one.
        if (old != null) {
            runCatching { old.stopApp() }
            runCatching { old.disconnect() }
            cast = null
        }
        val receiver = ChromeCast(target.host, target.port)
        try {
            receiver.connect()
            if (!receiver.isAppRunning(MEDIA_RECEIVER)) {
                receiver.launchApp(MEDIA_RECEIVER) ?: throw IOException("The receiver didn't start")
            }
            relay?.shutDown()
            relay = CastRelay(localAddressFor(target.host)) { Log.i("CydaTro", it) }.also { it.start() }
        } catch (e: Exception) {
            Log.w("CydaTro", "Couldn't connect to ${target.name}", e)
            runCatching { receiver.disconnect() }
            if (old != null) {
                end(false, "Couldn't connect to ${target.name}.")
            } else {
                synchronized(lock) { error = "Couldn't connect to ${target.name}." }
                publish()
            }
            return
        }
        cast = receiver
        stream = null
        synchronized(lock) { device = target; connected = true }
        publish()
        if (old == null) onActive?.invoke(true)
        core.player.handOffToCast()
    }

    /** The local address the receiver can reach us on. */
    private fun localAddressFor(host: String): String = DatagramSocket().use {
        it.connect(InetAddress.getByName(host), 9)
        it.localAddress.hostAddress ?: "127.0.0.1"
    }

    /** Ends the session; playback carries on here when [resumeHere] is set. */
    fun disconnect(resumeHere: Boolean) {
        work.execute { end(resumeHere, null) }
    }

    private fun end(resumeHere: Boolean, why: String?) {
        if (!connected) return
        cast?.let { receiver ->
            // A lost receiver is not asked to stop.
            if (why == null) runCatching { receiver.stopApp() }
            runCatching { receiver.disconnect() }
        }
        cast = null
        relay?.shutDown()
        relay = null; stream = null; item = null
        synchronized(lock) { connected = false; device = null; error = why }
        publish()
        onActive?.invoke(false)
        core.player.castEnded(resumeHere)
    }

    // ───── playing ───────────────────────────────────────────────────────

    /** Plays [item] on the receiver from [from] seconds. */
    fun load(item: PlayerService.Item, from: Double?) {
        val n = loads.incrementAndGet()
        work.execute { if (n == loads.get()) start(item, from ?: 0.0, n) }
    }

    private fun start(item: PlayerService.Item, from: Double, n: Int) {
        val receiver = cast ?: return
        val relay = relay ?: return
        relay.drop(stream)
        stream = null
        this.item = item
        val source = sourceOf(item)
        val media: Media
        try {
            // A file the receiver can play is passed through; the rest is re-muxed to HLS.
            val container = if (item.isLive) null else relay.sniff(source)
            if (container != null && container.castable && container != CastRelay.Container.HLS) {
                val file = relay.file(source, container.mime!!)
                stream = file
                offset = 0.0
                media = Media(file.url("media"), container.mime, null, Media.StreamType.BUFFERED, null, metadataOf(item), null, null)
            } else {
                val live = relay.live(source, finite = !item.isLive, skip = if (item.isLive) 0.0 else from)
                stream = live
                live.awaitStart(20_000)
                live.failure?.let { core.player.castFailed(it); return }
                offset = live.startAt
                media = Media(live.url(live.playlistName), CastRelay.Container.HLS.mime, null,
                    if (item.isLive) Media.StreamType.LIVE else Media.StreamType.BUFFERED, null, metadataOf(item), null, null)
            }
        } catch (e: CastRelay.HttpFailure) {
            core.player.castFailed(CastRelay.providerMessage(e.code))
            return
        } catch (e: Exception) {
            Log.w("CydaTro", "Cast relay couldn't open ${item.title}", e)
            core.player.castFailed("The provider didn't answer.")
            return
        }
        try {
            if (!receiver.isAppRunning(MEDIA_RECEIVER)) receiver.launchApp(MEDIA_RECEIVER)
            receiver.load(media)
            // A file starts at the beginning and is moved to the start asked for.
            if (stream is CastRelay.FileStream && from > 0) receiver.seek(from)
            shown = n
        } catch (e: Exception) {
            Log.w("CydaTro", "The receiver couldn't load ${item.title}", e)
            core.player.castFailed(stream?.failure ?: "The TV couldn't play this stream.")
        }
    }

    /** Catch-up reopens at a whole minute; a Stalker link is renewed. */
    private fun sourceOf(item: PlayerService.Item): CastRelay.Source {
        val json = item.json
        val renew = item.renew
        return when {
            json.optString("kind") == "catchup" -> CastRelay.Source(item.url, item.ua, item.referrer, { position ->
                val start = json.getLong("start") + (position / 60).toLong() * 60
                core.player.resolve(JSONObject(json.toString()).put("start", start)).url
            }, 60.0)
            renew != null -> CastRelay.Source(item.url, item.ua, item.referrer, { _ -> renew() })
            else -> CastRelay.Source(item.url, item.ua, item.referrer)
        }
    }

    private fun metadataOf(item: PlayerService.Item): Map<String, Any> {
        val metadata = HashMap<String, Any>()
        metadata["metadataType"] = 0
        metadata["title"] = item.title
        item.image?.let { metadata["images"] = listOf(mapOf("url" to it)) }
        return metadata
    }

    /** Stops what plays on the receiver. */
    fun stopMedia() {
        loads.incrementAndGet()
        work.execute {
            relay?.drop(stream)
            stream = null; item = null
            val receiver = cast ?: return@execute
            runCatching {
                val status = receiver.mediaStatus ?: return@runCatching
                receiver.send(MEDIA_NS, MediaStop(status.mediaSessionId))
            }
        }
    }

    /** value: true pauses, false resumes, null toggles. */
    fun pause(value: Boolean?) = work.execute {
        val receiver = cast ?: return@execute
        runCatching {
            val paused = value ?: (receiver.mediaStatus?.playerState != MediaStatus.PlayerState.PAUSED)
            // A relayed programme holds its clock too.
            (stream as? CastRelay.LiveStream)?.paused = paused
            if (paused) receiver.pause() else receiver.play()
        }.onFailure { Log.w("CydaTro", "Cast pause failed", it) }
    }

    /** mode as for [PlayerService.seek]. */
    fun seek(seconds: Double, mode: String?) = work.execute {
        val receiver = cast ?: return@execute
        val item = item ?: return@execute
        val stream = stream ?: return@execute
        runCatching {
            val status = receiver.mediaStatus ?: return@runCatching
            if (item.isLive) {
                // A live channel only jumps to its live edge, by loading again.
                if (mode == "live") start(item, 0.0, loads.incrementAndGet())
                return@runCatching
            }
            val now = offset + status.currentTime
            val length = lengthOf(item, status)
            val target = when (mode) {
                "absolute" -> seconds
                "percent" -> if (length > 0) length * seconds.coerceIn(0.0, 100.0) / 100 else return@runCatching
                "live" -> return@runCatching
                else -> now + seconds
            }.coerceAtLeast(0.0)
            if (stream is CastRelay.LiveStream) {
                // The relay moves its view when it can; otherwise the stream reopens there.
                val at = stream.moveTo(target)
                if (at == null) {
                    start(item, target, loads.incrementAndGet())
                } else {
                    offset = stream.startAt
                    receiver.load(Media(stream.url(stream.playlistName), CastRelay.Container.HLS.mime, null,
                        Media.StreamType.BUFFERED, null, metadataOf(item), null, null))
                }
            } else {
                receiver.seek(target)
            }
        }.onFailure { Log.w("CydaTro", "Cast seek failed", it) }
    }

    /** value 0..100, delta added to the current level, mute on or off. */
    fun volume(value: Double?, delta: Double?, mute: Boolean?) = work.execute {
        val receiver = cast ?: return@execute
        runCatching {
            if (mute != null) receiver.setMuted(mute)
            val target = value ?: delta?.let { (receiver.status.volume?.level ?: 0f) * 100 + it } ?: return@runCatching
            receiver.setVolume((target.coerceIn(0.0, 100.0) / 100).toFloat())
        }.onFailure { Log.w("CydaTro", "Cast volume failed", it) }
    }

    /** Reads the receiver's state off the main thread and reports it to the player. */
    fun refresh() {
        if (!refreshing.compareAndSet(false, true)) return
        work.execute {
            try {
                poll()
            } finally {
                refreshing.set(false)
            }
        }
    }

    private fun poll() {
        val receiver = cast ?: return
        val item = item
        val status = try {
            receiver.status
        } catch (e: Exception) {
            Log.w("CydaTro", "Lost the cast receiver", e)
            end(false, "Lost the connection to ${synchronized(lock) { device?.name }}.")
            return
        }
        val app = status.runningApp
        core.player.castInfo(JSONObject().put("name", synchronized(lock) { device?.name })
            .putOpt("app", app?.name).putOpt("status", app?.statusText))
        // Something newer was loaded, or is on its way.
        if (shown != loads.get()) return
        if (app == null || app.id != MEDIA_RECEIVER) {
            // The receiver app was closed on the TV.
            relay?.drop(stream)
            stream = null; this.item = null
            core.player.castStopped()
            return
        }
        val media = try {
            receiver.mediaStatus
        } catch (e: Exception) {
            return
        }
        stream?.failure?.let { core.player.castFailed(it); return }
        if (media == null || item == null) return
        // The receiver's 0..1 level, as the whole 0..100 the player shows.
        val volume = status.volume?.level?.let { Math.round(it * 100.0).toDouble() }
        val muted = status.volume?.muted
        val length = lengthOf(item, media)
        val state = when (media.playerState) {
            MediaStatus.PlayerState.PLAYING -> "playing"
            MediaStatus.PlayerState.PAUSED -> "paused"
            MediaStatus.PlayerState.BUFFERING -> "buffering"
            MediaStatus.PlayerState.IDLE -> when (media.idleReason) {
                MediaStatus.IdleReason.ERROR -> {
                    core.player.castFailed("The TV couldn't play this stream.")
                    return
                }
                MediaStatus.IdleReason.CANCELLED, MediaStatus.IdleReason.INTERRUPTED -> {
                    relay?.drop(stream)
                    stream = null; this.item = null
                    core.player.castStopped()
                    return
                }
                MediaStatus.IdleReason.FINISHED, MediaStatus.IdleReason.COMPLETED -> "ended"
                null -> "loading"
            }
            else -> "loading"
        }
        core.player.castState(state, offset + media.currentTime, length, state == "paused",
            !item.isLive, volume, muted, null)
    }

    /** The programme's length: the receiver's (which starts at [offset]), else a catch-up's from its times. */
    private fun lengthOf(item: PlayerService.Item, media: MediaStatus): Double =
        media.media?.duration?.takeIf { it > 0 }?.let { offset + it }
            ?: if (item.json.has("start") && item.json.has("end"))
                (item.json.getLong("end") - item.json.getLong("start")).toDouble() else 0.0

    companion object {
        private const val SERVICE_TYPE = "_googlecast._tcp"
        /** The Default Media Receiver. */
        private const val MEDIA_RECEIVER = "CC1AD845"
        private const val MEDIA_NS = "urn:x-cast:com.google.cast.media"
    }
}
