/*
 * APK install helpers of the ExpoLaneShunt module: whether the app may install packages, the
 * system screen for that permission, and the package installer for a downloaded APK.
 */
package unnamed

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

object ApkUtil {
    fun canInstallApkAsync(module: Module): Boolean =
        Build.VERSION.SDK_INT < 26 || module.requireContext().packageManager.canRequestPackageInstalls()

    fun openInstallPermissionSettingsAsync(module: Module) {
        val context = module.requireContext()
        val intent = if (Build.VERSION.SDK_INT >= 26) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.packageName))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun installApkAsync(fileUri: String, module: Module) {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(fileUri), "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        module.requireContext().startActivity(intent)
    }
}
