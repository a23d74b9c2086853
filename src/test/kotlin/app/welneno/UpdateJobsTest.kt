/*
 * Walks the app-update flow. A manifest is validated, the APK is fetched through DownloadManager
 * and checked for size and SHA-256, then installed through a PackageInstaller session, with each
 * state change reported to JS. UpdateApks builds an APK with version code 43, version 1.4.0 and
 * min SDK 26, whose length and hash fill the default manifest. call returns a call's map result or
 * else its error. state reduces that map to its state plus any error, for example [failed,
 * update_size_mismatch].
 */
package app.welneno

import android.app.DownloadManager
import android.provider.Settings
import app.welneno.bridge.TelecomBridge
import app.welneno.example.ExampleHost
import app.welneno.example.UpdateApks
import app.welneno.nativekit.TelecomService
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
  private val events = mutableListOf<String>()
  private val host = ExampleHost { events += it }
  private val apk = UpdateApks.build(43, "1.4.0", 26)
  private val downloads = host.app.getSystemService(DownloadManager::class.java)
  private val installer = host.app.packageManager.packageInstaller

  /**
   * Runs before each test body: the installed version 42 is older than the manifest's 43, so the
   * update counts as newer, and installs start out allowed.
   */
  init {
    step("@installed", 42.0, "1.3.0")
    step("@allow-installs", true)
  }

  @After fun close() = host.close()

  private fun step(name: String, vararg args: Any?) = host.steps.getValue(name)(args.toList()).also { host.pump() }

  /**
   * Yields the result map, or the error when the result isn't a map, so a rejected call compares
   * against its error string. A call that resolves null with no error yields null.
   */
  private fun call(name: String, vararg args: Any?) = host.call(name, *args).let { it.value as? Map<*, *> ?: it.error }

  private fun state(name: String, vararg args: Any?) = (call(name, *args) as Map<*, *>).let { listOfNotNull(it["state"], it["error"]) }

  /**
   * The default manifest matches apk exactly. Each change replaces one key, so a test can break
   * one check at a time.
   */
  private fun manifest(vararg changes: Pair<String, Any>) = mapOf(
    "url" to "https://www.voxline.example/dl/voxline-1.4.0.apk", "version" to "1.4.0", "version_code" to 43.0,
    "package_name" to "app.welneno.android", "min_sdk" to 26.0, "size" to apk.length().toDouble(), "sha256" to UpdateApks.sha256(apk),
  ) + changes

  /**
   * Starts the download, has the host finish it with the built APK's path, and returns the status
   * after the size and hash checks.
   */
  private fun downloaded(manifest: Map<String, Any> = manifest()): List<Any> {
    call("downloadAppUpdate", manifest)
    step("@download-done", apk.path)
    return state("getAppUpdateStatus")
  }

  /**
   * The file a finished download of version 43 lands in; tests check that it is removed after a
   * cancel or a failed check.
   */
  private fun landed() = File(host.app.getExternalFilesDir("Download"), "voxline-update-43.apk")

  @Test fun statusIsIdleThenReadyAfterAVerifiedDownload() {
    // With installs allowed, canAutoInstall is true, while automatic stays false.
    assertEquals(mapOf("state" to "idle", "canAutoInstall" to true, "automatic" to false), call("getAppUpdateStatus"))
    assertEquals(listOf("ready"), downloaded())
    // versionCode comes back as a Long, although the manifest sent a Double.
    assertEquals(43L, (call("getAppUpdateStatus") as Map<*, *>)["versionCode"])
  }

  @Test fun downloadIsEnqueuedOnceAndReported() {
    assertEquals(listOf("downloading"), state("downloadAppUpdate", manifest()))
    // A repeat request during a download keeps the first one: the test sees a single
    // DownloadManager request and a single downloading event.
    assertEquals(listOf("downloading"), state("downloadAppUpdate", manifest()))
    assertEquals(1, shadowOf(downloads).requestCount)
    val uri = downloads.query(DownloadManager.Query()).use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)) }
    assertEquals("https://www.voxline.example/dl/voxline-1.4.0.apk", uri)
    assertEquals(1, events.count { "\"downloading\"" in it })
  }

  @Test fun cancelDropsDownloadAndFile() {
    downloaded()
    // Cancelling a finished download deletes the file and its DownloadManager entry.
    // cancelAppUpdateDownload likewise returns a running download to idle.
    assertEquals(null, call("cancelAppUpdate"))
    assertFalse(landed().exists())
    assertEquals(0, shadowOf(downloads).requestCount)
    assertEquals(listOf("idle"), state("getAppUpdateStatus"))
    call("downloadAppUpdate", manifest())
    call("cancelAppUpdateDownload")
    assertEquals(listOf("idle"), state("getAppUpdateStatus"))
  }

  @Test fun installWritesAndCommitsASession() {
    downloaded()
    assertEquals(listOf("installing"), state("installAppUpdate", false))
    assertEquals("app.welneno.android", installer.allSessions.single().appPackageName)
    assertEquals(listOf("installing"), state("getAppUpdateStatus"))
  }

  @Test fun resumeInstallsOnlyWhenRequestedAfterThePermissionScreen() {
    // installDownloadedAppUpdate leaves the state at ready here. With installs disallowed, install
    // opens the unknown-sources settings and reports permission. resumeAppUpdateInstallation then
    // installs once installs are allowed again.
    downloaded()
    assertEquals(listOf("ready"), state("installDownloadedAppUpdate"))
    step("@allow-installs", false)
    assertEquals(listOf("permission"), state("installAppUpdate", false))
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(host.app).nextStartedActivity.action)
    step("@allow-installs", true)
    assertEquals(listOf("installing"), state("resumeAppUpdateInstallation"))
  }

  @Test fun manifestsThatFailValidationAreRejected() {
    // Each change breaks one rule: a URL with an explicit port, another package, a version code no
    // higher than the installed 42, a min SDK of 36 that this device doesn't reach, or a malformed
    // hash. None of them reaches DownloadManager.
    listOf(
      "url" to "https://www.voxline.example:8443/dl/voxline-1.4.0.apk" to "invalid_update_url",
      "package_name" to "app.other" to "wrong_package",
      "version_code" to 42.0 to "update_not_newer",
      "min_sdk" to 36.0 to "unsupported_android_version",
      "sha256" to "abc" to "invalid_update_manifest",
    ).forEach { (change, error) ->
      assertEquals("$change", "ERR_FUNCTION_CALL: $error", call("downloadAppUpdate", manifest(change)))
    }
    assertEquals(0, shadowOf(downloads).requestCount)
  }

  @Test fun finishedDownloadsThatDoNotMatchFailAndAreDeleted() {
    // A size one byte larger, or a hash that doesn't match, fails only after the download
    // finishes, and the file is deleted. A failed download can be started again.
    assertEquals(listOf("failed", "update_size_mismatch"), downloaded(manifest("size" to apk.length() + 1.0)))
    assertFalse(landed().exists())
    assertEquals(listOf("failed", "update_checksum_mismatch"), downloaded(manifest("sha256" to "0".repeat(64))))
    assertFalse(landed().exists())
    call("downloadAppUpdate", manifest())
    step("@download-failed")
    assertEquals(listOf("failed", "download_failed"), state("getAppUpdateStatus"))
    assertEquals(listOf("downloading"), state("downloadAppUpdate", manifest()))
  }

  @Test fun blockersHoldTheInstallBack() {
    downloaded()
    // A live call, shown by a set TelecomBridge.service, holds the install back with call_busy. An
    // automatic check while the activity is resumed reports app_active.
    TelecomBridge.service = Robolectric.buildService(TelecomService::class.java).get()
    try {
      assertEquals(listOf("ready", "call_busy"), state("installAppUpdate", false))
    } finally {
      // Cleared in finally, so a failed assertion can't leave the service set for later tests that
      // share TelecomBridge.
      TelecomBridge.service = null
    }
    assertEquals(listOf("ready", "app_active"), state("checkForAppUpdate", true))
    host.activityController.pause()
    step("@allow-installs", false)
    // Even after pausing, an automatic install with installs disallowed reports app_active, opens
    // no settings screen and creates no session. Once installs are allowed, it installs.
    assertEquals(listOf("ready", "app_active"), state("installAppUpdate", true))
    assertEquals(null, shadowOf(host.app).nextStartedActivity)
    assertEquals(0, installer.allSessions.size)
    step("@allow-installs", true)
    assertEquals(listOf("installing"), state("installAppUpdate", true))
  }

  @Test fun installerResultsMoveTheState() {
    downloaded()
    call("installAppUpdate", false)
    // pending moves the state to confirmation, and the next install call starts the
    // CONFIRM_INSTALL activity. aborted and failure return to ready with an error. success returns
    // to idle and emits that state.
    step("@install-result", "pending")
    assertEquals(listOf("confirmation"), state("getAppUpdateStatus"))
    assertEquals(listOf("confirmation"), state("installAppUpdate", false))
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(host.app).nextStartedActivity.action)
    step("@install-result", "aborted")
    assertEquals(listOf("ready", "installation_cancelled"), state("getAppUpdateStatus"))
    call("installAppUpdate", false)
    step("@install-result", "failure")
    assertEquals(listOf("ready", "installation_failed"), state("getAppUpdateStatus"))
    call("installAppUpdate", false)
    step("@install-result", "success")
    assertEquals(listOf("idle"), state("getAppUpdateStatus"))
    assertEquals("event onAppUpdateState {\"state\":\"idle\",\"canAutoInstall\":true,\"automatic\":false}", events.last())
  }
}
