package app.welneno.example

import android.app.DownloadManager
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import app.welneno.nativekit.AppUpdateInstallReceiver
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.jar.JarFile
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

/** The run's release key (made by keytool) and update APKs signed with it (aapt, jarsigner), no network. */
object UpdateApks {
  private const val PASS = "welneno-run"
  private val dir by lazy { Files.createTempDirectory("welneno-update").toFile().also { Runtime.getRuntime().addShutdownHook(Thread { it.deleteRecursively() }) } }
  private val keystore by lazy {
    File(dir, "release.p12").also {
      run("keytool", "-genkeypair", "-keystore", it.path, "-storetype", "PKCS12", "-storepass", PASS, "-alias", "release",
        "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=Welneno release")
    }
  }
  /** The release certificate, as the installed app carries it. */
  val certificate by lazy {
    val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASS.toCharArray()) } }
    Signature(store.getCertificate("release").encoded)
  }
  private val built = mutableMapOf<String, File>()

  /** A manifest-only APK of app.welneno.android, signed with the release key. */
  fun build(versionCode: Long, versionName: String, minSdk: Int): File = built.getOrPut("$versionCode-$versionName-$minSdk") {
    val work = File(dir, "$versionCode-$versionName-$minSdk").apply { mkdirs() }
    File(work, "AndroidManifest.xml").writeText(
      """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="app.welneno.android"
        |    android:versionCode="$versionCode" android:versionName="$versionName">
        |  <uses-sdk android:minSdkVersion="$minSdk" />
        |  <application />
        |</manifest>""".trimMargin())
    val apk = File(work, "update.apk")
    run("aapt", "package", "-f", "-M", "$work/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path)
    run("jarsigner", "-keystore", keystore.path, "-storepass", PASS, apk.path, "release")
    apk
  }

  fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

  private fun run(vararg command: String) {
    val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "${command[0]} failed: $output" }
  }
}

/** The device's part for the in-app update jobs: package manager, DownloadManager and PackageInstaller. */
fun installUpdateSteps(host: ExampleHost) {
  val pm = host.app.packageManager
  val downloads = host.app.getSystemService(DownloadManager::class.java)
  fun signing(vararg signers: Signature) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(*signers)) }
  // The example's own setup: builds an update APK; "$apk", "$apk.size" and "$apk.sha256" then stand for it.
  host.steps["@update-apk"] = { args ->
    val apk = UpdateApks.build((args[0] as Number).toLong(), args[1] as String, (args[2] as Number).toInt())
    host.values += mapOf("apk" to apk.path, "apk.size" to apk.length().toDouble(), "apk.sha256" to UpdateApks.sha256(apk))
    host.out("  built ${apk.length()} bytes, sha256 ${host.values["apk.sha256"]}")
  }
  // The installed app: its version, signed with the release certificate.
  host.steps["@installed"] = { args ->
    shadowOf(pm).getInternalMutablePackageInfo(host.app.packageName).apply {
      longVersionCode = (args[0] as Number).toLong()
      versionName = args[1] as String
      signingInfo = signing(UpdateApks.certificate)
    }
  }
  host.steps["@allow-installs"] = { args -> shadowOf(pm).setCanRequestPackageInstalls(args[0] as Boolean) }
  // DownloadManager finishes the latest enqueued download.
  fun finish(status: Int): DownloadManager.Request? {
    val id = downloads.query(DownloadManager.Query()).use { c ->
      generateSequence { if (c.moveToNext()) c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) else null }.maxOrNull()
    } ?: return null.also { host.out("  no download enqueued") }
    return shadowOf(downloads).getRequest(id).also { shadowOf(it).status = status }
  }
  host.steps["@download-done"] = done@{ args ->
    val apk = File(host.fill(args[0]) as String)
    val request = shadowOf(finish(DownloadManager.STATUS_SUCCESSFUL) ?: return@done)
    val landed = File(request.destination.path!!)
    apk.copyTo(landed, overwrite = true)
    request.totalSize = landed.length()
    request.bytesSoFar = landed.length()
    // PackageManager's parse of the landed archive. Robolectric runs the framework's parser: it reads the
    // manifest, but with GET_SIGNING_CERTIFICATES it returns null on the JVM (v1: StrictJarFile reads
    // java.io.FileDescriptor.fd, closed by the JDK's modules, and its native zip calls find no entries;
    // v2/v3: the digest builds a java.nio.DirectByteBuffer, not accessible). So the JDK verifies the JAR
    // signature and the parse is registered for the file, as ShadowPackageManager models it (null: the
    // archive is unsigned or unreadable).
    val signers = runCatching {
      JarFile(apk, true).use { jar ->
        jar.entries().toList().filterNot { it.isDirectory || it.name.startsWith("META-INF/") }.map { entry ->
          jar.getInputStream(entry).use { it.readBytes() }
          entry.codeSigners.orEmpty().map { Signature(it.signerCertPath.certificates[0].encoded) }
        }.distinct().single()
      }
    }.getOrNull().orEmpty()
    val info = pm.getPackageArchiveInfo(apk.path, 0)?.takeIf { signers.isNotEmpty() }
    shadowOf(pm).setPackageArchiveInfo(landed.absolutePath, info?.apply { signingInfo = signing(*signers.toTypedArray()) })
  }
  host.steps["@download-failed"] = { finish(DownloadManager.STATUS_FAILED) }
  // PackageInstaller sends the committed session's result to the PendingIntent given to commit.
  host.steps["@install-result"] = result@{ args ->
    val installer = pm.packageInstaller
    val (id, target) = installer.allSessions.map { it.sessionId }.sorted().mapNotNull { id ->
      ReflectionHelpers.getField<IntentSender?>(Shadow.extract(installer.openSession(id)), "statusReceiver")?.let { id to it }
    }.lastOrNull() ?: return@result host.out("  no committed install session")
    val status = mapOf(
      "success" to PackageInstaller.STATUS_SUCCESS, "pending" to PackageInstaller.STATUS_PENDING_USER_ACTION,
      "aborted" to PackageInstaller.STATUS_FAILURE_ABORTED, "failure" to PackageInstaller.STATUS_FAILURE,
    ).getValue(args[0] as String)
    val result = Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status)
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      result.putExtra(Intent.EXTRA_INTENT, Intent("android.content.pm.action.CONFIRM_INSTALL").putExtra(PackageInstaller.EXTRA_SESSION_ID, id))
    }
    target.sendIntent(host.app, 0, result, null, null)
    host.pump()
    // The receiver goes async: wait until it has finished.
    val receiver = shadowOf(host.app).registeredReceivers.map { it.broadcastReceiver }.single { it is AppUpdateInstallReceiver }
    shadowOf(receiver).originalPendingResult?.let { shadowOf(it).future.get(10, TimeUnit.SECONDS) }
  }
}
