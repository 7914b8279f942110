// Stand-in for Expo image's event records.
package expo.modules.image.records

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class ImageSource(
  @Field val url: String,
  @Field val width: Int,
  @Field val height: Int,
  @Field val mediaType: String?,
  @Field val isAnimated: Boolean,
) : Record

data class ImageLoadEvent(@Field val cacheType: String, @Field val source: ImageSource) : Record
