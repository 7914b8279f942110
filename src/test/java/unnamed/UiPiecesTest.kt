/*
 * Robolectric tests for UI support pieces. They cover how an activity's fragment adapter tracks
 * saved state and delegates lookups, inset equality, and a text shadow span. They also cover a
 * sheet detent event, a serial executor and a supplier that picks its value by kind. The activity
 * test drives one MainActivity through save, rotation and a new intent, checking the adapter after
 * each step.
 */
package unnamed

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextPaint
import app.galrero.mobile.MainActivity
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class UiPiecesTest {
    /**
     * Component has a no-argument constructor, while NoDefaultConstructor does not, so they show
     * the two outcomes of supplier kind 1.
     */
    class Component : ReflectiveComponent
    class NoDefaultConstructor(val value: Int) : ReflectiveComponent

    @Test
    fun mainActivityConsumersMarkStateNotSavedAndAdapterAnswersLookups() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val adapter = activity.fragments.host
        controller.saveInstanceState(Bundle())
        // Saving instance state marks the child manager as saved; the configuration change and the
        // new intent are each expected to clear it.
        assertTrue(adapter.childManager.stateSaved)
        val rotated = Configuration(activity.resources.configuration).apply {
            orientation = if (orientation == Configuration.ORIENTATION_LANDSCAPE) Configuration.ORIENTATION_PORTRAIT
                else Configuration.ORIENTATION_LANDSCAPE
        }
        controller.configurationChange(rotated)
        // The rotation is expected to keep the same activity instance rather than recreate it.
        assertSame(activity, controller.get())
        assertFalse(adapter.childManager.stateSaved)
        controller.saveInstanceState(Bundle())
        controller.newIntent(Intent(Intent.ACTION_VIEW))
        assertFalse(adapter.childManager.stateSaved)
        assertTrue(adapter.hasWindow())
        // The adapter answers each lookup with the activity's own object.
        assertSame(activity.getBackDispatcher(), adapter.getBackDispatcher())
        assertSame(activity.getModelStore(), adapter.getModelStore())
        assertSame(activity.stateController.registry, adapter.getStateRegistry())
        assertSame(activity.lifecycle, adapter.lifecycle)
        assertSame(activity.findViewById(android.R.id.content), adapter.findViewById(android.R.id.content))
    }

    @Test
    fun consumedInsetsEqualDefaultGettersAndEqualityFollowsGetters() {
        val plain = InsetsCompat(null)
        // InsetsCompat equality compares getter values, so a plain instance equals CONSUMED's
        // impl. Insetting it returns the CONSUMED singleton.
        assertEquals(plain, InsetsCompat.CONSUMED.impl)
        assertEquals(plain.hashCode(), InsetsCompat.CONSUMED.impl.hashCode())
        assertSame(InsetsCompat.CONSUMED, plain.inset(1, 2, 3, 4))
        assertNotEquals(plain, object : InsetsCompat(null) {
            override fun getStableInsets() = InsetValues(0, 5, 0, 0)
        })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shadowSpanSetsPaintShadow() {
        val paint = TextPaint()
        // The argument order checked is dx, dy, radius, colour.
        ShadowSpan(2f, 3f, 4f, 0xFF112233.toInt()).updateDrawState(paint)
        assertEquals(4f, paint.shadowLayerRadius, 0f)
        assertEquals(2f, paint.shadowLayerDx, 0f)
        assertEquals(3f, paint.shadowLayerDy, 0f)
        assertEquals(0xFF112233.toInt(), paint.shadowLayerColor)
    }

    @Test
    fun sheetDetentEventCarriesNameKeyAndData() {
        // The event's index and isStable data come from the third and fourth arguments; its
        // coalescing key is 0.
        val event = SheetDetentChangedEvent(1, 7, 2, true)
        assertEquals("topSheetDetentChanged", event.getEventName())
        assertEquals(0.toShort(), event.getCoalescingKey())
        assertEquals(hashMapOf<String, Any?>("index" to 2, "isStable" to true), event.getEventData()!!.toHashMap())
    }

    @Test
    fun serialExecutorRunsTasksInOrderOneAtATime() {
        // A pool of three threads could run the tasks at once. The serial executor must still run
        // them in submission order, one at a time, and the 20 ms sleep widens the window for
        // overlap.
        val pool = Executors.newFixedThreadPool(3)
        val serial = SerialExecutor(pool)
        val order = Collections.synchronizedList(ArrayList<Int>())
        val running = AtomicInteger()
        var overlap = false
        val done = CountDownLatch(3)
        for (i in 1..3) serial.execute {
            if (running.incrementAndGet() > 1) overlap = true
            Thread.sleep(20)
            order.add(i)
            running.decrementAndGet()
            done.countDown()
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        pool.shutdown()
        assertEquals(listOf(1, 2, 3), order)
        assertFalse(overlap)
    }

    @Test
    fun factorySupplierKinds() {
        val app = RuntimeEnvironment.getApplication()
        // Kind 0 gives the application context. Kind 1 instantiates the class and throws
        // IllegalStateException without a no-argument constructor. Kinds 2 and 5 return their
        // argument as it is.
        assertSame(app.applicationContext, FactorySupplier(0, app).get())
        assertTrue(FactorySupplier(1, Component::class.java).get() is Component)
        assertThrows(IllegalStateException::class.java) { FactorySupplier(1, NoDefaultConstructor::class.java).get() }
        val config = object : SuppliedConfig {}
        val options = object : SuppliedOptions {}
        assertSame(config, FactorySupplier(2, config).get())
        assertSame(options, FactorySupplier(5, options).get())
    }
}
