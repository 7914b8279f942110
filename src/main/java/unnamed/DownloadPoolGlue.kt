/*
 * The ExpoLaneShunt module's glue to the download pool: downloadAsync's destination, options,
 * progress events and JS result map, and OnDestroy's cancelAll.
 */
package unnamed

import android.net.Uri
import expo.modules.laneshunt.ExpoLaneShuntJSOptions
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import okhttp3.Dispatcher

internal suspend fun DownloadPool.download(module: Module, url: String, fileName: String, opts: ExpoLaneShuntJSOptions?): Map<String, Any?> {
    val options = (opts ?: ExpoLaneShuntJSOptions()).toEngineOptions()
    val context = module.requireContext()
    val file = File(context.filesDir ?: context.cacheDir, fileName)
    val progress: DownloadProgressCallback = { written, total ->
        module.sendEvent("onDownloadProgress", mapOf("downloadId" to options.id, "bytesWritten" to written, "totalBytes" to total))
    }
    val result = start(url, file.path, options, progress) as DownloadResult
    return mapOf(
        "uri" to Uri.fromFile(result.file).toString(),
        "url" to result.url,
        "bytesWritten" to result.bytesWritten,
        "totalBytes" to result.totalBytes,
        "attempts" to result.attempts,
        "segmented" to result.segmented,
        "usedFallback" to result.resumed,
    )
}

/** Cancels every running and waiting download of the pool; the pool stays usable. */
fun DownloadPool.cancelAll() {
    (sixth as ConcurrentHashMap<*, *>).keys.toList().forEach { cancel(it as String) }
    (fifth as CoroutineScope).coroutineContext.cancelChildren()
    (second as Dispatcher).cancelAll()
}
