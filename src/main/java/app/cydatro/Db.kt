/*
 * Opens one SQLite file through two connections from the bundled driver. The writer is set up and
 * migrated first, and only then is the reader opened, so the reader always sees the current
 * schema. WAL journaling lets one read and one write run at the same time, while calls on the same
 * connection wait for each other through read and write. The companion SCHEMA builds version 1,
 * and migrate brings any older file up to version 4.
 */
package app.cydatro

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

class Db(path: String) {
    private val driver = BundledSQLiteDriver()
    private val writer: SQLiteConnection = driver.open(path)
    /**
     * Left without an initializer so it can be assigned in init only after migrate has finished.
     */
    private val reader: SQLiteConnection

    init {
        // In WAL mode readers see the last committed state while the writer is busy; the mode is
        // stored in the database file.
        writer.execSQL("PRAGMA journal_mode=WAL")
        writer.execSQL("PRAGMA synchronous=NORMAL")
        // A connection that finds the database locked retries for up to 8000 ms before failing as
        // busy.
        writer.execSQL("PRAGMA busy_timeout=8000")
        migrate()
        reader = driver.open(path)
        reader.execSQL("PRAGMA busy_timeout=8000")
        // A negative value is in KiB, so -16000 gives this connection about 16 MB of page cache.
        reader.execSQL("PRAGMA cache_size=-16000")
    }

    /**
     * The block gets the connection as both receiver and argument, and the lock is held until it
     * returns. JVM monitors are reentrant, so a nested read on the same thread does not deadlock.
     */
    fun <T> read(block: SQLiteConnection.(SQLiteConnection) -> T): T = synchronized(reader) { reader.block(reader) }

    /**
     * A transaction the block begins must also end inside it, because once the lock is released
     * another thread may use the writer.
     */
    fun <T> write(block: SQLiteConnection.(SQLiteConnection) -> T): T = synchronized(writer) { writer.block(writer) }

    // Schema version is tracked in PRAGMA user_version; each step runs in its own transaction.
    private fun migrate() {
        // A null from long is treated as 0, as for a new file. For example, a new file runs every
        // step below, while a file at 2 runs only steps 3 and 4.
        var version = writer.long("PRAGMA user_version") ?: 0L
        if (version < 1L) {
            // IMMEDIATE takes the write lock at once, so no other connection can write between the
            // steps of a migration.
            writer.execSQL("BEGIN IMMEDIATE")
            try {
                // Splitting on ";" needs every statement in SCHEMA to be free of semicolons inside
                // it; blank pieces are skipped.
                for (stmt in SCHEMA.split(";")) if (stmt.isNotBlank()) writer.execSQL(stmt.trim())
                // The version is set inside the transaction, so a failure rolls back tables and
                // version together and the next start tries again.
                writer.execSQL("PRAGMA user_version = 1")
                // Later checks compare against this local value, so it must move past 1 here for
                // step 2 to run.
                writer.execSQL("COMMIT"); version = 1L
            } catch (ex: Throwable) { try { writer.execSQL("ROLLBACK") } catch (_: Throwable) {}; throw ex }
        }
        if (version < 2L) {
            writer.execSQL("BEGIN IMMEDIATE")
            try {
                // This column has no IF NOT EXISTS guard, so only the version check stops it from
                // being added twice; existing rows get 0.
                writer.execSQL("ALTER TABLE categories ADD COLUMN adult INTEGER NOT NULL DEFAULT 0")
                writer.execSQL("PRAGMA user_version = 2")
                writer.execSQL("COMMIT")
            } catch (ex: Throwable) { try { writer.execSQL("ROLLBACK") } catch (_: Throwable) {}; throw ex }
        }
        if (version < 3L) {
            writer.execSQL("BEGIN IMMEDIATE")
            try {
                // The key allows one reminder per channel and start time in each source.
                writer.execSQL("CREATE TABLE IF NOT EXISTS reminders (source_id INTEGER NOT NULL, channel_ext TEXT NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL, created_at INTEGER NOT NULL, PRIMARY KEY (source_id, channel_ext, start))")
                writer.execSQL("PRAGMA user_version = 3")
                writer.execSQL("COMMIT")
            } catch (ex: Throwable) { try { writer.execSQL("ROLLBACK") } catch (_: Throwable) {}; throw ex }
        }
        if (version < 4L) {
            writer.execSQL("BEGIN IMMEDIATE")
            try {
                // The title is the primary key, so each title is stored once.
                writer.execSQL("CREATE TABLE IF NOT EXISTS epg_titles (title TEXT PRIMARY KEY) WITHOUT ROWID")
                writer.execSQL("PRAGMA user_version = 4")
                writer.execSQL("COMMIT")
            } catch (ex: Throwable) { try { writer.execSQL("ROLLBACK") } catch (_: Throwable) {}; throw ex }
        }
    }

    companion object {
        /**
         * Only new files run this text; existing files at version 1 or above never read it again,
         * so schema changes belong in a new migrate step.
         */
        private const val SCHEMA = """
CREATE TABLE IF NOT EXISTS sources (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, kind TEXT NOT NULL, url TEXT NOT NULL,
  username TEXT, password TEXT, epg_url TEXT, epg_urls_auto TEXT, epg_shift INTEGER NOT NULL DEFAULT 0, user_agent TEXT,
  output TEXT NOT NULL DEFAULT 'ts', enabled INTEGER NOT NULL DEFAULT 1, sort INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL,
  refreshed_at INTEGER, epg_refreshed_at INTEGER, status TEXT, status_message TEXT, account TEXT, counts TEXT);
CREATE TABLE IF NOT EXISTS categories (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, kind TEXT NOT NULL,
  ext_id TEXT NOT NULL, name TEXT NOT NULL, sort INTEGER NOT NULL, gen INTEGER NOT NULL, UNIQUE (source_id, kind, ext_id));
CREATE TABLE IF NOT EXISTS channels (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  category_id INTEGER, num INTEGER, name TEXT NOT NULL, logo TEXT, epg_key TEXT, url TEXT, catchup TEXT,
  catchup_days INTEGER NOT NULL DEFAULT 0, catchup_source TEXT, headers TEXT, sort INTEGER NOT NULL, gen INTEGER NOT NULL,
  UNIQUE (source_id, ext_id));
CREATE INDEX IF NOT EXISTS ix_channels_cat ON channels (category_id, sort);
CREATE INDEX IF NOT EXISTS ix_channels_epg ON channels (epg_key);
CREATE TABLE IF NOT EXISTS movies (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  category_id INTEGER, name TEXT NOT NULL, poster TEXT, rating REAL, year INTEGER, added INTEGER, container TEXT, url TEXT,
  sort INTEGER NOT NULL, gen INTEGER NOT NULL, UNIQUE (source_id, ext_id));
CREATE INDEX IF NOT EXISTS ix_movies_cat ON movies (category_id, sort);
CREATE TABLE IF NOT EXISTS series (id INTEGER PRIMARY KEY AUTOINCREMENT, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  category_id INTEGER, name TEXT NOT NULL, poster TEXT, rating REAL, year INTEGER, added INTEGER, plot TEXT, genre TEXT,
  sort INTEGER NOT NULL, gen INTEGER NOT NULL, UNIQUE (source_id, ext_id));
CREATE INDEX IF NOT EXISTS ix_series_cat ON series (category_id, sort);
CREATE TABLE IF NOT EXISTS episodes (id INTEGER PRIMARY KEY AUTOINCREMENT, series_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  season INTEGER NOT NULL, episode INTEGER NOT NULL, title TEXT, url TEXT, sort INTEGER NOT NULL);
CREATE INDEX IF NOT EXISTS ix_episodes_series ON episodes (series_id, season, episode);
CREATE TABLE IF NOT EXISTS info_cache (kind TEXT NOT NULL, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  fetched_at INTEGER NOT NULL, json TEXT NOT NULL, PRIMARY KEY (kind, source_id, ext_id));
CREATE TABLE IF NOT EXISTS epg_channels (id INTEGER PRIMARY KEY AUTOINCREMENT, epg_key TEXT NOT NULL UNIQUE, name TEXT, icon TEXT);
CREATE TABLE IF NOT EXISTS programs (epg_channel INTEGER NOT NULL, start INTEGER NOT NULL, stop INTEGER NOT NULL, title TEXT NOT NULL,
  subtitle TEXT, descr TEXT, category TEXT, episode TEXT, icon TEXT, PRIMARY KEY (epg_channel, start)) WITHOUT ROWID;
CREATE TABLE IF NOT EXISTS favorites (kind TEXT NOT NULL, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL,
  sort INTEGER NOT NULL DEFAULT 0, added_at INTEGER NOT NULL, PRIMARY KEY (kind, source_id, ext_id));
CREATE TABLE IF NOT EXISTS history (kind TEXT NOT NULL, source_id INTEGER NOT NULL, ext_id TEXT NOT NULL, title TEXT, image TEXT,
  parent_ext_id TEXT, position REAL NOT NULL DEFAULT 0, duration REAL NOT NULL DEFAULT 0, watched_at INTEGER NOT NULL,
  PRIMARY KEY (kind, source_id, ext_id));
CREATE INDEX IF NOT EXISTS ix_history_time ON history (kind, watched_at DESC);
CREATE TABLE IF NOT EXISTS hidden_categories (source_id INTEGER NOT NULL, kind TEXT NOT NULL, ext_id TEXT NOT NULL,
  PRIMARY KEY (source_id, kind, ext_id));
CREATE TABLE IF NOT EXISTS settings (key TEXT PRIMARY KEY, value TEXT NOT NULL)
"""
    }
}
