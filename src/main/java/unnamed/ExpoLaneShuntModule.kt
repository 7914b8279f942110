/*
 * Exposes downloads and APK installation to JavaScript as the module "ExpoLaneShunt". Downloads
 * run through one shared pool, and OnDestroy cancels all of its work. APK permission checks,
 * settings and installs are passed to ApkUtil along with this module.
 */
package unnamed

import expo.modules.laneshunt.ExpoLaneShuntJSOptions

class ExpoLaneShuntModule : Module() {
  /**
   * Shared by downloadAsync, cancelDownloadAsync and OnDestroy for the module's lifetime.
   */
  val pool = DownloadPool(4)

  override fun definition() = ModuleDefinition {
    Name("ExpoLaneShunt")
    Events("onDownloadProgress")
    OnDestroy {
      pool.cancelAll()
    }

    // Runs as a coroutine and returns the pool's result; opts may be null.
    AsyncFunction("downloadAsync") Coroutine { url: String, fileName: String,
                                               opts: ExpoLaneShuntJSOptions? ->
      return@Coroutine pool.download(this@ExpoLaneShuntModule, url, fileName, opts)
    }

    AsyncFunction("cancelDownloadAsync") { downloadId: String ->
      pool.cancel(downloadId)
    }

    AsyncFunction("canInstallApkAsync") {
      ApkUtil.canInstallApkAsync(this@ExpoLaneShuntModule)
    }
    AsyncFunction("openInstallPermissionSettingsAsync") {
      ApkUtil.openInstallPermissionSettingsAsync(this@ExpoLaneShuntModule)
    }

    AsyncFunction("installApkAsync") { fileUri: String ->
      ApkUtil.installApkAsync(fileUri, this@ExpoLaneShuntModule)
    }
  }
}
