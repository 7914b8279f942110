// Stand-in for the small callback shapes of the bundled libraries (byte and progress relays, URI filters,
// scroll checks, a pre-order node walk, Expo's JNI value boxing) and the image picker's crop request.
package unnamed

import android.net.Uri
import android.view.View

fun interface ObjectCallback { fun deliverBytes(value: Any?) }

fun interface BytesReceiver { fun receive(bytes: ByteArray) }

class BytesRelay(@JvmField val target: Any?)

fun interface UriPredicate { fun apply(value: Any?): Boolean }

fun interface UriFilter { fun matches(uri: Uri): Boolean }

fun interface ViewCondition { fun canScrollView(view: View): Boolean }

fun interface Scrollable { fun canScroll(): Boolean }

fun interface ProgressListener { fun notifyProgress(progress: Long, total: Long, done: Boolean) }

fun interface ProgressCallback { fun onProgress(progress: Long, total: Long, done: Boolean) }

class ProgressRelay(@JvmField var listener: ProgressCallback?)

fun interface NodeVisitor { fun visitNode(node: TreeNode, context: VisitContext, depth: Int): Any? }

fun interface EventForwarder { fun forwardEvent(event: NodeEvent, context: VisitContext) }

class NodeEvent(@JvmField val name: String)

fun interface EventSink { fun accept(event: NodeEvent) }

class TreeNode(@JvmField val event: NodeEvent, val isSkipped: Boolean, @JvmField val children: List<TreeNode>)

class VisitContext(@JvmField val visitor: NodeVisitor)

/** The index of the next child to visit. */
class VisitState(@JvmField var index: Int)

object EmptyResult

object NodeWalker {
    /** Visits the node's children from state.index on, one level deeper, with the context's visitor. */
    @JvmStatic fun visitChildren(node: TreeNode, context: VisitContext, depth: Int, state: VisitState) {
        while (state.index < node.children.size) context.visitor.visitNode(node.children[state.index++], context, depth + 1)
    }
}

fun interface Action { fun invoke() }

object JniValues {
    /** Boxes a getter's value for JS under the given type code; Kotlin's Unit has no JS value and becomes null. */
    @JvmStatic fun box(typeCode: Int, value: Any?): Any? = if (value === Unit) null else value
}

class PickRequest(@JvmField val owner: SharedHolder, @JvmField val fallbackUri: Uri?)
