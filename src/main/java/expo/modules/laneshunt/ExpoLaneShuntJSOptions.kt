/*
 * Receives download options from JavaScript, where any field may be absent, and turns them into a
 * DownloadRequest. toEngineOptions fills each missing tuning value with a fixed default. The
 * download ID, size hint, user agent and expected hash are passed on as they are, so they stay
 * null when absent.
 */
package expo.modules.laneshunt

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import unnamed.DownloadRequest

internal class ExpoLaneShuntJSOptions : Record {

  @Field
  val downloadId: String? = null

  @Field
  val expectedSizeHint: Long? = null

  @Field
  val maxConnections: Int? = null

  @Field
  val chunkSize: Long? = null

  @Field
  val minSegmentedSize: Long? = null

  @Field
  val maxAttempts: Int? = null

  @Field
  val preferWarmLane: Boolean? = null

  @Field
  val hedgeDelayMs: Double? = null

  @Field
  val stallTimeoutMs: Double? = null

  @Field
  val totalTimeoutMs: Double? = null

  @Field
  val requireHTTPS: Boolean? = null

  @Field
  val userAgent: String? = null

  @Field
  val expectedSha256: String? = null

  fun toEngineOptions(): DownloadRequest {
    // Millisecond values arrive as Double and toLong truncates them, so 900.7 becomes 900. The
    // default sizes are 256 KiB chunks (262144 bytes) and a 1 MiB segmenting threshold (1048576
    // bytes).
    return DownloadRequest(
      downloadId = downloadId,
      expectedSizeHint = expectedSizeHint,
      maxConnections = maxConnections ?: 4,
      chunkSize = chunkSize ?: (256L * 1024),
      minSegmentedSize = minSegmentedSize ?: (1024L * 1024),
      maxAttempts = maxAttempts ?: 3,
      preferWarmLane = preferWarmLane ?: true,
      hedgeDelayMs = hedgeDelayMs?.toLong() ?: 900,
      stallTimeoutMs = stallTimeoutMs?.toLong() ?: 4_000,
      totalTimeoutMs = totalTimeoutMs?.toLong() ?: 30_000,
      requireHTTPS = requireHTTPS ?: true,
      userAgent = userAgent,
      expectedSha256 = expectedSha256,
    )
  }
}
