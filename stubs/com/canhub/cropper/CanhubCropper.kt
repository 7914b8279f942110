// Stand-in for the image cropper library's crop screen: the activity with its picked URI (L) and crop view (N),
// and the view that loads an image from a URI off the main thread.
package com.canhub.cropper

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

class CropImageActivity : Activity() {
    @JvmField var L: Uri? = null
    @JvmField var N: CropImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        N = CropImageView(this).also { setContentView(it) }
    }

    /** Cancels the crop. */
    fun z() {
        setResult(RESULT_CANCELED)
        finish()
    }
}

class CropImageView(context: Context) : ImageView(context) {
    @JvmField var imageUri: Uri? = null

    fun setImageUriAsync(uri: Uri) {
        imageUri = uri
        Thread {
            val bitmap = runCatching { context.contentResolver.openInputStream(uri)?.use(BitmapFactory::decodeStream) }.getOrNull()
            post { if (imageUri == uri) setImageBitmap(bitmap) }
        }.start()
    }
}
