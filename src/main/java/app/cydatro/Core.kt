package app.cydatro

import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import java.io.File

/** Dependency container and lifecycle for the app. */
class Core(ctx: Context) {

    val db: Db
    val settings: SettingsStore
    val hub: EventHub
    val sources: SourceManager
    val catalog: Catalog
    val pins: Pins
    val library: Library
    val recordings: RecordingManager
    val player: PlayerService
    val multiview: MultiviewService
    val server: ApiServer
    val remoteSetup: RemoteSetup
    val remoteType: RemoteType
    val cast: CastManager
    val cloud: CloudSync
    val updater: Updater

    /** The current video host, or null when none is attached. */
    @Volatile
    var host: VideoHost? = null

    private var started = false

    init {
        // Each service gets only those built before it. Those given this must not read fields
        // assigned below while they are being constructed.
        db = Db(File(ctx.filesDir, "cydatro.db").path)
        settings = SettingsStore(db, DateFormat.is24HourFormat(ctx))
        hub = EventHub()
        sources = SourceManager(db, settings, hub, File(ctx.cacheDir, "epg"))
        catalog = Catalog(db, settings, sources)
        pins = Pins(db, settings, sources)
        library = Library(db)
        recordings = RecordingManager(
            ctx.applicationContext, db, catalog, sources, settings, hub,
            host = { host },
        )
        player = PlayerService(ctx.applicationContext, catalog, sources, settings, hub)
        multiview = MultiviewService(ctx.applicationContext, catalog, settings, player, hub)
        server = ApiServer(ctx.applicationContext, this)
        remoteSetup = RemoteSetup(this)
        remoteType = RemoteType(this)
        cast = CastManager(ctx.applicationContext, this)
        cloud = CloudSync(ctx.applicationContext, this)
        updater = Updater(ctx.applicationContext, hub)
    }

    @Synchronized
    fun start() {
        // A second call neither registers the listeners again nor restarts anything.
        if (started) return
        started = true
        // When the catalog changes, drop the caches, re-resolve pins and notify subscribers.
        sources.onCatalogChanged = {
            catalog.invalidate()
            pins.resolve()
            hub.publish("catalog", """{"at":${now()}}""")
        }
        // Apply settings that have runtime effects, and rebroadcast them to hub subscribers.
        var showAdultShown = settings.current.showAdult
        // These hold the last applied values so the listener acts only on changes. They live on in
        // its closure.
        var hideEmptyShown = settings.current.hideEmptySlots
        var adultLockedShown = settings.current.adultLocked
        // With the lock already on at start, hide adult channels now: onChanged only fires on a change.
        if (adultLockedShown) catalog.applyAdultVisibility(false)
        var matchRefreshShown = settings.current.matchRefreshRate
        // The assignment replaces any listener set before.
        settings.onChanged = { s ->
            hub.publish("settings", s.toJson().toString())
            if (s.matchRefreshRate != matchRefreshShown) {
                matchRefreshShown = s.matchRefreshRate
                // With no host attached the new value is recorded but not applied.
                host?.setMatchRefreshRate(matchRefreshShown)
            }
            // A change to hideEmptySlots, showAdult or adultLocked invalidates the catalog.
            var reset = s.hideEmptySlots != hideEmptyShown
            hideEmptyShown = s.hideEmptySlots
            if (s.showAdult != showAdultShown) {
                showAdultShown = s.showAdult
                catalog.applyAdultVisibility(showAdultShown)
                reset = true
            }
            if (s.adultLocked != adultLockedShown) {
                // Checked after showAdult, so when both change in one update, turning the lock on
                // wins.
                adultLockedShown = s.adultLocked
                if (adultLockedShown) catalog.applyAdultVisibility(false)
                reset = true
            }
            if (reset) {
                catalog.invalidate()
                hub.publish("catalog", """{"at":${now()}}""")
            }
            pins.onSettings(s)
        }
        // The listeners are set before the services start, so early changes are handled.
        recordings.start()
        // The server binds loopback on port 0, which lets the system pick a free port. The chosen
        // port is read back below.
        server.start()
        sources.startAutoRefresh()
        pins.start()
        cloud.start()
        updater.start()
        Log.i(TAG, "API listening on 127.0.0.1:${server.listeningPort}")
    }
}
