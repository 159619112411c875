/*
 * Wraps a media DataSource so that a shared AtomicInteger holds how many wrappers are open at
 * once; reads, URI, headers and transfer listeners pass straight through to the upstream source.
 */
package app.cydatro

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.concurrent.atomic.AtomicInteger

class CountedSource(private val upstream: DataSource, private val count: AtomicInteger) : DataSource {
    private var counted = false
    override fun addTransferListener(transferListener: TransferListener) = upstream.addTransferListener(transferListener)
    /**
     * The flag makes repeated opens count once. The count rises before upstream.open runs, so a
     * failing open stays counted until close.
     */
    override fun open(dataSpec: DataSpec): Long { if (!counted) { counted = true; count.incrementAndGet() }; return upstream.open(dataSpec) }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = upstream.read(buffer, offset, length)
    override fun getUri(): Uri? = upstream.uri
    override fun getResponseHeaders(): Map<String, List<String>> = upstream.responseHeaders
    /**
     * The decrement sits in finally, so a throwing upstream close still lowers the count; close
     * without a counted open changes nothing.
     */
    override fun close() { try { upstream.close() } finally { if (counted) { counted = false; count.decrementAndGet() } } }
}
