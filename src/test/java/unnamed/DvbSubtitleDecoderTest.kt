/*
 * Tests DvbSubtitleDecoder in three ways: parsing a hand-built run of segments into one bitmap
 * cue, a constructor that builds a tooltip view with its window params, and one that holds lazily
 * created components. segment frames a payload with the byte 0x0F, the type, page id 1 and a
 * big-endian two-byte length. parse concatenates the segments, decodes them and returns the cues
 * handed to the callback.
 */
package unnamed

import android.graphics.Bitmap
import android.view.WindowManager
import android.widget.TextView
import app.galrero.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DvbSubtitleDecoderTest {
    private fun segment(type: Int, vararg data: Int): List<Int> =
        listOf(0x0F, type, 0, 1, data.size shr 8, data.size and 0xFF) + data.toList()

    private fun parse(decoder: DvbSubtitleDecoder, vararg segments: List<Int>): List<SubtitleCue> {
        val bytes = segments.flatMap { it }.map { it.toByte() }.toByteArray()
        var result: TimedCues? = null
        decoder.parse(bytes, 0, bytes.size, OutputOptions()) { result = it }
        // Fails with NullPointerException if the callback was never called.
        return result!!.cues
    }

    /**
     * A page segment on its own, without region, palette or object data.
     */
    private val pageState0 = segment(16, 0, 0x10, 0, 0, 0, 10, 0, 20)

    @Test
    fun rendersRegionBitmapAndDropsStateAfterReset() {
        val decoder = DvbSubtitleDecoder(listOf(byteArrayOf(0, 1, 0, 2)))
        val pixels = intArrayOf(0x11, 0x11, 0x11, 0x08, 0x20, 0x00, 0xF0, 0x11, 0x21, 0x21, 0x21, 0x21, 0x00, 0xF0)
        val cues = parse(
            decoder,
            segment(20, 0, 0, 100, 0, 50),
            segment(16, 0, 0x04, 0, 0, 0, 10, 0, 20),
            segment(17, 0, 0, 0, 8, 0, 4, 0x08, 1, 0, 0, 0, 0, 0, 0, 0, 0),
            segment(18, 1, 0, 1, 0x41, 255, 128, 128, 0, 2, 0x41, 128, 128, 128, 0),
            segment(19, 0, 0, 0, 0, pixels.size, 0, 0, *pixels)
        )
        assertEquals(1, cues.size)
        // The region offsets 10 and 20, set against the display-definition values 100 and 50, give
        // 0.1 and 0.4.
        assertEquals(0.1f, cues[0].position, 1e-6f)
        assertEquals(0.4f, cues[0].line, 1e-6f)
        val bitmap = cues[0].bitmap as Bitmap
        val (w, g) = -1 to 0xFF808080.toInt()
        val expected = listOf(
            listOf(w, w, w, w, g, g, g, g), listOf(w, w, w, w, g, g, g, g),
            listOf(g, w, g, w, g, w, g, w), listOf(g, w, g, w, g, w, g, w)
        )
        // The top two rows are four white pixels then four grey; the bottom two rows alternate
        // grey and white.
        assertEquals(expected, (0 until 4).map { y -> (0 until 8).map { x -> bitmap.getPixel(x, y) } })

        // entry 0 of the default 8-bit palette stays transparent
        assertEquals(0, DvbSubtitleDecoder.createPalette256()[0])
        // A fresh decoder given only the page segment produces no cue, and after reset the first
        // decoder behaves the same despite its earlier state.
        assertTrue(parse(DvbSubtitleDecoder(listOf(byteArrayOf(0, 1, 0, 2))), pageState0).isEmpty())
        decoder.reset()
        assertTrue(parse(decoder, pageState0).isEmpty())
    }

    @Test
    fun tooltipInflatesMessageAndPreparesParams() {
        val context = RuntimeEnvironment.getApplication()
        val tooltip = DvbSubtitleDecoder(context)
        val view = tooltip.second as android.view.View
        // The third value is the message TextView found inside the inflated view.
        assertSame(view.findViewById<TextView>(R.id.message), tooltip.third as TextView)
        val params = tooltip.fourth as WindowManager.LayoutParams
        assertEquals(R.style.Animation_AppCompat_Tooltip, params.windowAnimations)
        assertEquals(context.packageName, params.packageName)
    }

    @Test
    fun holderComputesDeferredComponentsOnce() {
        var made = 0
        val provider = ComponentProvider { "p" }
        val factory = ComponentFactory { ++made }
        val holder = DvbSubtitleDecoder(provider, provider, provider, provider, factory, factory)
        // seventh is a Lazy that stays uninitialized until first read and then caches its value.
        // The factory runs twice on that first read, once per factory slot, and never again.
        val deferred = holder.seventh as Lazy<*>
        assertFalse(deferred.isInitialized())
        assertEquals(listOf("p", "p", "p", "p", 1, 2), deferred.value)
        assertEquals(listOf("p", "p", "p", "p", 1, 2), deferred.value)
        assertEquals(2, made)
    }
}
