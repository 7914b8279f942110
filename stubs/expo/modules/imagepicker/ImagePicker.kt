// Stand-in for Expo image picker's options record.
package expo.modules.imagepicker

import expo.modules.kotlin.records.Record

class ImagePickerOptions : Record
