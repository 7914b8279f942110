// Stand-in for androidx core's content receiving (input content info, content payload builders, dispatch to
// a view) and androidx activity's result holder.
package unnamed

import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import android.view.inputmethod.InputContentInfo

class ContentInfoImpl(private val info: InputContentInfo) {
    fun requestPermission() = info.requestPermission()
    fun unwrap(): Any = info
    fun getDescription(): ClipDescription = info.description
    fun getContentUri(): Uri = info.contentUri
    fun getLinkUri(): Uri? = info.linkUri
}

class ContentInfoWrapper(@JvmField val impl: Any)

class ContentTarget(@JvmField val view: View)

interface ContentBuilder {
    fun setLinkUri(uri: Uri?)
    fun setExtras(extras: Bundle?)
    fun build(): Any
}

/** Below API 31 the builder is its own payload. */
class LegacyContentBuilder : ContentBuilder {
    @JvmField var clip: ClipData? = null
    @JvmField var source = 0
    @JvmField var linkUri: Uri? = null
    @JvmField var extras: Bundle? = null
    override fun setLinkUri(uri: Uri?) { linkUri = uri }
    override fun setExtras(extras: Bundle?) { this.extras = extras }
    override fun build(): Any = this
}

/** Holds one shared value: a pick request's crop activity, or, made from a clip, the API 31 content builder. */
class SharedHolder(@JvmField var value: Any?) : ContentBuilder {
    constructor(clip: ClipData, source: Int) : this(ContentInfo.Builder(clip, source))
    private val builder get() = value as ContentInfo.Builder
    override fun setLinkUri(uri: Uri?) { builder.setLinkUri(uri) }
    override fun setExtras(extras: Bundle?) { builder.setExtras(extras) }
    override fun build(): Any = builder.build()
}

object ContentDispatch {
    /** Offers the content to the target view; returns what it did not consume (null when all was). A legacy
     * payload is offered as the view's content info and comes back whole when the view leaves any of it. */
    @JvmStatic fun dispatch(target: ContentTarget, content: Any): Any? = if (content is LegacyContentBuilder)
        content.takeIf { dispatch(target, ContentInfo.Builder(content.clip!!, content.source).setLinkUri(content.linkUri).setExtras(content.extras).build()) != null }
    else target.view.performReceiveContent(content as ContentInfo)
}

fun interface ActivityResultHandler { fun handleCropResult(result: Any?) }

class ActivityOutcome(@JvmField val resultCode: Int, @JvmField val data: Intent?)
