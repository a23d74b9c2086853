/*
 * Runs an in-app self-update: a caller-supplied JSON manifest is validated, the APK is fetched
 * through the system DownloadManager, checked for size, SHA-256, package identity, version, min
 * SDK and signing certificates, then streamed into a PackageInstaller session. All progress lives
 * in one SharedPreferences file (state, error, manifest, download id, session id, confirmation
 * intent and flags), so status survives process death and is reconciled with the system on each
 * status read. Each suspend public method runs on the IO dispatcher and holds one Mutex for its
 * whole body, so downloads, install attempts, cancellation and install results never interleave.
 * State changes go through updateState, which persists them and pushes the rebuilt status map to
 * the optional listener. handleInstallResult consumes the result intent of a committed session and
 * may move the flow to a user confirmation that checkAndInstall later launches.
 */
package app.welneno.bridge

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import app.welneno.nativekit.AppUpdateInstallReceiver
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdater {
    /**
     * Kotlin's Mutex is not reentrant, so private helpers never lock it and public methods must
     * not call each other while holding it.
     */
    private val mutex = Mutex()
    /**
     * Called on the IO dispatcher thread while the mutex is held, once per updateState call plus
     * the explicit calls in cancelUpdate and on install success.
     */
    private var listener: ((Map<String, Any?>) -> Unit)? = null

    fun setListener(callback: ((Map<String, Any?>) -> Unit)?) {
        listener = callback
    }

    /**
     * The lock is needed even for a read because getCurrentStatus may rewrite state, for example
     * marking a finished download ready or clearing an already installed update.
     */
    suspend fun getStatus(context: Context): Map<String, Any?> = withContext(Dispatchers.IO) {
        mutex.lock()
        try {
            getCurrentStatus(context)
        } finally {
            mutex.unlock()
        }
    }

    suspend fun downloadUpdate(context: Context, arguments: Map<*, *>): Map<String, Any?> =
        withContext(Dispatchers.IO) {
        mutex.lock()
        try {
            // The argument map becomes the manifest; missing keys make the org.json getters throw,
            // and validation failures surface to the caller as IllegalArgumentException messages
            // such as "invalid_update_url".
            val manifest = JSONObject(arguments)
            validateManifest(context, manifest)
            val current = readManifest(context)
            val status = getCurrentStatus(context)
            // A repeated request for the same version code and checksum reuses the existing
            // download instead of enqueueing another, unless the previous attempt failed; for
            // example a second call during a download just returns the current progress.
            if (
                current != null &&
                    current.getLong("version_code") == manifest.getLong("version_code") &&
                    current.getString("sha256").equals(manifest.getString("sha256"), true) &&
                    status["state"] != "failed"
            ) {
                status
            } else {
                // A live install session must not be torn down by a new download request.
                if (status["state"] in setOf("installing", "confirmation")) {
                    throw IllegalArgumentException("installation_in_progress")
                }
                // Removes any earlier download, session, APK file and all stored keys, so the new
                // manifest starts from a clean slate.
                cancelPendingUpdate(context)
                val file = getDownloadFile(context, manifest)
                file.parentFile?.mkdirs()
                // Clears a leftover file with the same version code from the destination before
                // DownloadManager writes to it.
                file.delete()
                val request = DownloadManager.Request(Uri.parse(manifest.getString("url")))
                    .setTitle("Voxline ${manifest.getString("version")}")
                    .setMimeType("application/vnd.android.package-archive")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setDestinationUri(Uri.fromFile(file))
                    .setAllowedOverMetered(true)
                    .setAllowedOverRoaming(false)
                val downloadId = getDownloadManager(context).enqueue(request)
                // commit writes synchronously so the manifest and download_id exist before
                // getCurrentStatus or cancelPendingUpdate next read them.
                getPreferences(context).edit()
                    .putString("manifest", manifest.toString())
                    .putLong("download_id", downloadId)
                    .commit()
                updateState(context, "downloading")
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * automatic calls act only after an earlier explicit request set install_requested; force asks
     * on Android S+ for a session needing no user action, skips the foreground check, and is
     * instead blocked while the activity is resumed.
     */
    suspend fun checkAndInstall(
        context: Context,
        activityProvider: () -> Activity?,
        automatic: Boolean = false,
        force: Boolean = false,
    ): Map<String, Any?> = withContext(Dispatchers.IO) {
        mutex.lock()
        try {
            val status = getCurrentStatus(context)
            val preferences = getPreferences(context)
            if (automatic && !preferences.getBoolean("install_requested", false)) {
                return@withContext status
            }
            // A committed session is waiting for the user to confirm through the intent stored by
            // handleInstallResult.
            if (status["state"] == "confirmation") {
                // Forced flows, and automatic calls of a forced request, never bring up the
                // confirmation screen; they just report the waiting state.
                if (force || (automatic && preferences.getBoolean("automatic", false))) {
                    return@withContext status
                }
                // A manual call turns the request into a user-driven one so later automatic calls
                // may relaunch the confirmation.
                if (!automatic) {
                    preferences.edit()
                        .putBoolean("automatic", false)
                        .putBoolean("install_requested", true)
                        .commit()
                }
                // Automatic calls launch the confirmation at most once; handleInstallResult resets
                // confirmation_launched when it stores a new intent.
                if (automatic && preferences.getBoolean("confirmation_launched", false)) {
                    return@withContext buildStatus(context)
                }
                // handleInstallResult stored the confirmation intent as a URI string, so it is
                // rebuilt here.
                val intent = preferences.getString("confirmation", null)
                    ?.let { Intent.parseUri(it, Intent.URI_INTENT_SCHEME) }
                if (intent != null) {
                    // The flag is set only when the activity was resumed and startActivity
                    // succeeded, so a failed launch is retried on the next automatic call.
                    if (launchActivity(activityProvider(), intent)) {
                        preferences.edit().putBoolean("confirmation_launched", true).commit()
                    }
                    return@withContext buildStatus(context)
                }
                // Without a stored intent the session cannot be confirmed, so it is abandoned
                // while the downloaded APK is kept.
                abandonInstallSession(context)
                return@withContext updateState(context, "ready", "installation_interrupted")
            }
            // Only the ready and permission states go on to an install attempt; every other state
            // is returned unchanged.
            if (status["state"] == "installing" || status["state"] !in setOf("ready", "permission")) {
                return@withContext status
            }
            // Error left by the previous attempt, which decides whether a forced retry is allowed.
            val validationError = preferences.getString("error", null)
            // A forced attempt stops when silent installs are unavailable or the last error was
            // anything but a transient blocker; for example "call_busy" lets it retry, while
            // "installation_failed" does not.
            if (
                force &&
                    (!canInstallPackages(context) ||
                        (
                            validationError != null &&
                                validationError != "call_busy" &&
                                validationError != "app_active"
                            ))
            ) {
                return@withContext status
            }
            // install_requested lets later automatic calls resume the flow; the automatic key
            // records whether this request is forced and is exposed by buildStatus.
            preferences.edit()
                .putBoolean("install_requested", true)
                .putBoolean("automatic", force)
                .commit()
            // Without the unknown-sources permission on Android O+, the state becomes permission;
            // install_requested stays set so an automatic call after the user grants it can
            // continue.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !context.packageManager.canRequestPackageInstalls()
            ) {
                updateState(context, "permission")
                if (!automatic) {
                    launchActivity(
                        activityProvider(),
                        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            .setData(Uri.parse("package:${context.packageName}")),
                    )
                }
                return@withContext buildStatus(context)
            }
            // Non-forced installs go ahead only while the activity is resumed; otherwise the
            // unchanged status is returned and the pending request remains for a later call.
            if (!force) {
                val activityResumed = withContext(Dispatchers.Main) {
                    isActivityResumed(activityProvider())
                }
                if (!activityResumed) return@withContext status
            }
            // A missing manifest means nothing is left to install.
            val manifest = readManifest(context) ?: return@withContext updateState(context, "idle")
            // -1 marks that no session exists yet, so the catch block knows not to abandon one.
            var sessionId = -1
            // Set once verifyDownload passes: failures before it discard the whole update as
            // failed, failures after it keep the download and return to ready.
            var installRequested = false
            try {
                verifyDownload(context, manifest)
                installRequested = true
                // Blockers are read on the Main thread: a non-null TelecomBridge.service gives
                // "call_busy", and a forced install with the activity resumed gives "app_active".
                val installBlocker = withContext(Dispatchers.Main) {
                    when {
                        TelecomBridge.service != null -> "call_busy"
                        force && isActivityResumed(activityProvider()) -> "app_active"
                        else -> null
                    }
                }
                if (installBlocker != null) {
                    // Clearing the request stops automatic retries, while the stored blocker error
                    // still lets a later forced call through the check above.
                    preferences.edit().putBoolean("install_requested", false).commit()
                    return@withContext updateState(context, "ready", installBlocker)
                }
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(context.packageName)
                    setSize(manifest.getLong("size"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Only on Android S+ can a session declare whether user action is needed;
                        // forced sessions request none.
                        setRequireUserAction(
                            if (force) {
                                PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
                            } else {
                                PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                            },
                        )
                    }
                }
                // The session id is stored before any bytes are written so cancellation, status
                // reconciliation and handleInstallResult can all find it; any old confirmation
                // intent is dropped.
                sessionId = installer.createSession(params)
                preferences.edit()
                    .putInt("session_id", sessionId)
                    .remove("confirmation")
                    .putBoolean("confirmation_launched", false)
                    .commit()
                // The file is hashed again while being copied, so the checks cover the bytes
                // actually written rather than the earlier verifyDownload read.
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, manifest.getLong("size")).use { output ->
                        val digest = MessageDigest.getInstance("SHA-256")
                        var total = 0L
                        getDownloadFile(context, manifest).inputStream().use { input ->
                            val buffer = ByteArray(65_536)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                total += read
                                // Aborts as soon as the stream exceeds the declared size instead
                                // of copying the whole excess.
                                if (total > manifest.getLong("size")) {
                                    throw IllegalArgumentException("update_size_mismatch")
                                }
                                digest.update(buffer, 0, read)
                                output.write(buffer, 0, read)
                            }
                        }
                        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
                        // A short file, or bytes that changed after verification, fail here before
                        // the session can be committed.
                        if (
                            total != manifest.getLong("size") ||
                            !checksum.equals(manifest.getString("sha256"), true)
                        ) {
                            throw IllegalArgumentException("update_checksum_mismatch")
                        }
                        // Flushes the written APK to storage before the session is committed.
                        session.fsync(output)
                    }
                    // Blockers are checked again because a call may have started or the app come
                    // to the foreground during the copy.
                    val finalInstallBlocker = withContext(Dispatchers.Main) {
                        when {
                            TelecomBridge.service != null -> "call_busy"
                            force && isActivityResumed(activityProvider()) -> "app_active"
                            else -> null
                        }
                    }
                    if (finalInstallBlocker != null) {
                        installer.abandonSession(sessionId)
                        preferences.edit()
                            .remove("session_id")
                            .putBoolean("install_requested", false)
                            .commit()
                        return@withContext updateState(context, "ready", finalInstallBlocker)
                    }
                    // Using the session id as request code keeps one PendingIntent per session;
                    // FLAG_MUTABLE on S+ lets the installer add its status and session extras to
                    // the broadcast.
                    val statusIntent = android.app.PendingIntent.getBroadcast(
                        context,
                        sessionId,
                        Intent(context, AppUpdateInstallReceiver::class.java)
                            .setAction("app.welneno.android.UPDATE_RESULT"),
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT or
                            (
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    android.app.PendingIntent.FLAG_MUTABLE
                                } else {
                                    0
                                }
                                ),
                    )
                    // State is saved before commit; a result broadcast handled by
                    // handleInstallResult waits on the mutex until this method returns.
                    updateState(context, "installing")
                    session.commit(statusIntent.intentSender)
                }
                buildStatus(context)
            } catch (error: Exception) {
                if (sessionId >= 0) {
                    runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                }
                preferences.edit()
                    .remove("session_id")
                    .putBoolean("install_requested", false)
                    .commit()
                // Verification failed, for example with "update_checksum_mismatch", so the update
                // is discarded and its message becomes the error.
                if (!installRequested) {
                    cancelPendingUpdate(context)
                    updateState(
                        context,
                        "failed",
                        error.message ?: "invalid_update_apk",
                    )
                } else {
                    // The verified download is kept, so the user can retry from ready.
                    updateState(context, "ready", "installation_failed")
                }
            }
        } finally {
            mutex.unlock()
        }
    }

    /**
     * cancelPendingUpdate clears the stored state key, so the listener receives an idle status.
     */
    suspend fun cancelUpdate(context: Context) {
        withContext(Dispatchers.IO) {
            mutex.lock()
            try {
                cancelPendingUpdate(context)
                listener?.invoke(buildStatus(context))
            } finally {
                mutex.unlock()
            }
        }
    }

    suspend fun handleInstallResult(context: Context, intent: Intent) {
        withContext(Dispatchers.IO) {
            mutex.lock()
            try {
            val preferences = getPreferences(context)
            val sessionId = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                -1,
            )
            // Different defaults keep unmatched cases apart: an intent without a session id yields
            // -1 and no stored session yields -2, so it is ignored rather than processed.
            if (sessionId != preferences.getInt("session_id", -2)) return@withContext
            when (
                intent.getIntExtra(
                    PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE,
                )
            ) {
                // The installed update makes the stored data obsolete, so everything is cleared
                // and the status reverts to idle.
                PackageInstaller.STATUS_SUCCESS -> {
                    cancelPendingUpdate(context)
                    listener?.invoke(buildStatus(context))
                }
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // The confirmation intent is kept as a URI string so checkAndInstall can
                    // launch it later, even from a new process.
                    if (confirmation != null) {
                        preferences.edit()
                            .putString("confirmation", confirmation.toUri(Intent.URI_INTENT_SCHEME))
                            .putBoolean("confirmation_launched", false)
                            .commit()
                        updateState(context, "confirmation")
                    } else {
                        abandonInstallSession(context)
                        updateState(context, "ready", "installation_failed")
                    }
                }
                else -> {
                    // Other statuses abandon the session but keep the download; an aborted session
                    // reports "installation_cancelled" and every other failure
                    // "installation_failed".
                    abandonInstallSession(context)
                    updateState(
                        context,
                        "ready",
                        if (
                            intent.getIntExtra(
                                PackageInstaller.EXTRA_STATUS,
                                PackageInstaller.STATUS_SUCCESS,
                            ) == PackageInstaller.STATUS_FAILURE_ABORTED
                        ) {
                            "installation_cancelled"
                        } else {
                            "installation_failed"
                        },
                    )
                }
            }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * Reconciles the stored state with the system: installed version, DownloadManager progress and
     * whether the install session still exists.
     */
    private fun getCurrentStatus(context: Context): Map<String, Any?> {
        val preferences = getPreferences(context)
        val manifest = readManifest(context) ?: return buildStatus(context)
        val installedVersion = getVersionCode(getInstalledPackageInfo(context))
        // An installed version at or above the manifest's means the update is done or outdated;
        // for example manifest 42 with 42 installed clears everything.
        if (installedVersion >= manifest.getLong("version_code")) {
            cancelPendingUpdate(context)
            return buildStatus(context)
        }
        return when (preferences.getString("state", "idle")) {
            "downloading" -> {
                val query = getDownloadManager(context).query(
                    DownloadManager.Query().setFilterById(
                        preferences.getLong("download_id", -1),
                    ),
                )
                query.use {
                    // No row for the stored id means the download was removed outside this code.
                    if (!it.moveToFirst()) {
                        updateState(context, "failed", "download_missing")
                    } else when (
                        it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    ) {
                        DownloadManager.STATUS_SUCCESSFUL -> try {
                            // A finished download becomes ready only after full verification; a
                            // bad file discards the whole update.
                            verifyDownload(context, manifest)
                            updateState(context, "ready")
                        } catch (error: Exception) {
                            cancelPendingUpdate(context)
                            updateState(
                                context,
                                "failed",
                                error.message ?: "invalid_update_apk",
                            )
                        }
                        DownloadManager.STATUS_FAILED -> updateState(
                            context,
                            "failed",
                            "download_failed",
                        )
                        else -> buildStatus(
                            context,
                            it.getLong(
                                it.getColumnIndexOrThrow(
                                    DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                                ),
                            ),
                            it.getLong(
                                it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES),
                            ),
                        )
                    }
                }
            }
            "installing", "confirmation" -> {
                val installer = context.packageManager.packageInstaller
                // Null session info means the session no longer exists, so the install is reported
                // as interrupted and the request cleared.
                val activeSession = installer.getSessionInfo(preferences.getInt("session_id", -1))
                if (activeSession == null) {
                    preferences.edit()
                        .remove("session_id")
                        .remove("confirmation")
                        .putBoolean("install_requested", false)
                        .commit()
                    updateState(context, "ready", "installation_interrupted")
                } else {
                    buildStatus(context)
                }
            }
            else -> buildStatus(context)
        }
    }

    /**
     * Cheap checks run first: file size, then SHA-256, then the parsed archive's package, version,
     * min SDK and signers.
     */
    private fun verifyDownload(context: Context, manifest: JSONObject) {
        validateManifest(context, manifest)
        val file = getDownloadFile(context, manifest)
        if (!file.isFile || file.length() != manifest.getLong("size")) {
            throw IllegalArgumentException("update_size_mismatch")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val checksum = digest.digest().joinToString("") { "%02x".format(it) }
        if (!checksum.equals(manifest.getString("sha256"), true)) {
            throw IllegalArgumentException("update_checksum_mismatch")
        }
        val archiveInfo = context.packageManager.getPackageArchiveInfo(
            file.absolutePath,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            },
        ) ?: throw IllegalArgumentException("invalid_update_apk")
        if (
            archiveInfo.packageName != context.packageName ||
                getVersionCode(archiveInfo) != manifest.getLong("version_code") ||
                archiveInfo.versionName != manifest.getString("version")
        ) {
            throw IllegalArgumentException("wrong_update_version")
        }
        // min_sdk must equal the APK's declared minSdkVersion exactly, not just be compatible.
        if (archiveInfo.applicationInfo?.minSdkVersion != manifest.getInt("min_sdk")) {
            throw IllegalArgumentException("wrong_update_min_sdk")
        }
        val archiveSignatures = getSignatureDigests(archiveInfo)
        val installedSignatures = getSignatureDigests(getInstalledPackageInfo(context))
        // Signer digests are compared as sets; an archive without readable signers is always
        // rejected.
        if (archiveSignatures.isEmpty() || archiveSignatures != installedSignatures) {
            throw IllegalArgumentException("update_signature_mismatch")
        }
    }

    /**
     * Each check throws IllegalArgumentException with an error code that callers store and report.
     */
    private fun validateManifest(context: Context, manifest: JSONObject) {
        val version = manifest.getString("version")
        val url = URI(manifest.getString("url"))
        // The URL must use https, the fixed host and default port, no user info, query or
        // fragment, and a path built from the version; version "1.2.3" must end in "-1.2.3.apk".
        if (
            !Regex("[0-9]+\\.[0-9]+\\.[0-9]+").matches(version) ||
                url.scheme != "https" ||
                url.host != "www.voxline.example" ||
                url.port != -1 ||
                url.userInfo != null ||
                url.rawQuery != null ||
                url.rawFragment != null ||
                url.rawPath != "/dl/voxline-$version.apk"
        ) {
            throw IllegalArgumentException("invalid_update_url")
        }
        // The manifest package must equal the running package, which must itself be the fixed
        // package name.
        if (
            manifest.getString("package_name") != context.packageName ||
                context.packageName != "app.welneno.android"
        ) {
            throw IllegalArgumentException("wrong_package")
        }
        if (
            manifest.getLong("version_code") <=
                getVersionCode(getInstalledPackageInfo(context))
        ) {
            throw IllegalArgumentException("update_not_newer")
        }
        // min_sdk is accepted from 24 up to the device's own SDK level; for example 26 on an SDK
        // 25 device fails.
        if (
            manifest.getInt("min_sdk") !in
                24..Build.VERSION.SDK_INT
        ) {
            throw IllegalArgumentException("unsupported_android_version")
        }
        val size = manifest.getLong("size")
        // Size must lie between 1 and 536,870,912 bytes and the checksum must be exactly 64 hex
        // characters.
        if (
            size !in 1..536_870_912 ||
                !Regex("[a-fA-F0-9]{64}").matches(manifest.getString("sha256"))
        ) {
            throw IllegalArgumentException("invalid_update_manifest")
        }
    }

    /**
     * Each cleanup step is wrapped in runCatching so one failure cannot stop the preferences from
     * being cleared.
     */
    private fun cancelPendingUpdate(context: Context) {
        val preferences = getPreferences(context)
        val downloadId = preferences.getLong("download_id", -1)
        if (downloadId >= 0) {
            runCatching { getDownloadManager(context).remove(downloadId) }
        }
        val sessionId = preferences.getInt("session_id", -1)
        if (sessionId >= 0) {
            runCatching {
                context.packageManager.packageInstaller.abandonSession(sessionId)
            }
        }
        // The manifest is read before the clear below, because the file name depends on its
        // version code.
        readManifest(context)?.let { manifest ->
            runCatching { getDownloadFile(context, manifest).delete() }
        }
        // Clearing every key resets the state to idle and removes the manifest.
        preferences.edit().clear().commit()
    }

    /**
     * Unlike cancelPendingUpdate this keeps the manifest, download and state; callers set the new
     * state themselves.
     */
    private fun abandonInstallSession(context: Context) {
        val preferences = getPreferences(context)
        val sessionId = preferences.getInt("session_id", -1)
        if (sessionId >= 0) {
            runCatching {
                context.packageManager.packageInstaller.abandonSession(sessionId)
            }
        }
        preferences.edit()
            .remove("session_id")
            .remove("confirmation")
            .putBoolean("install_requested", false)
            .commit()
    }

    /**
     * Builds the map reported to callers and the listener; version fields appear only while a
     * manifest is stored.
     */
    private fun buildStatus(
        context: Context,
        downloadedBytes: Long? = null,
        totalBytes: Long? = null,
    ): Map<String, Any?> {
        val preferences = getPreferences(context)
        val manifest = readManifest(context)
        return buildMap {
            put("state", preferences.getString("state", "idle") ?: "idle")
            put("canAutoInstall", canInstallPackages(context))
            put("automatic", preferences.getBoolean("automatic", false))
            if (manifest != null) {
                put("version", manifest.getString("version"))
                put("versionCode", manifest.getLong("version_code"))
                // A DownloadManager total of -1 or 0 falls back to the manifest size; for example
                // -1 becomes the manifest's size.
                put("totalBytes", totalBytes?.takeIf { it > 0 } ?: manifest.getLong("size"))
            }
            if (downloadedBytes != null) put("downloadedBytes", downloadedBytes)
            preferences.getString("error", null)?.let { put("error", it) }
        }
    }

    /**
     * Writing a null error removes the key, so each transition without an error clears the
     * previous one.
     */
    private fun updateState(
        context: Context,
        state: String,
        error: String? = null,
    ): Map<String, Any?> {
        getPreferences(context).edit()
            .putString("state", state)
            .putString("error", error)
            .commit()
        val status = buildStatus(context)
        listener?.invoke(status)
        return status
    }

    /**
     * Returns false when the activity is not resumed or startActivity throws, letting callers
     * decide whether to record a launch.
     */
    private suspend fun launchActivity(activity: Activity?, intent: Intent): Boolean {
        return withContext(Dispatchers.Main) {
            if (!isActivityResumed(activity)) return@withContext false
            try {
                activity!!.startActivity(intent)
                true
            } catch (error: Exception) {
                false
            }
        }
    }

    private fun isActivityResumed(activity: Activity?): Boolean {
        if (activity == null || activity.isFinishing || activity.isDestroyed) return false
        // An activity that is not a LifecycleOwner always counts as not resumed.
        return (activity as? androidx.lifecycle.LifecycleOwner)
            ?.lifecycle
            ?.currentState
            ?.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED) == true
    }

    /**
     * Before Android S, or without the unknown-sources permission, silent installs are never
     * offered.
     */
    private fun canInstallPackages(context: Context): Boolean {
        if (
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !context.packageManager.canRequestPackageInstalls()
        ) {
            return false
        }
        // Lowest target SDK accepted for this Android version
        val requiredTarget = when (Build.VERSION.SDK_INT) {
            33 -> 30
            34 -> 31
            in 35..Int.MAX_VALUE -> Build.VERSION.SDK_INT - 2
            else -> 29
        }
        return context.applicationInfo.targetSdkVersion >= requiredTarget
    }

    /**
     * The APK lives in the app's external downloads directory, named by version code, so each
     * version has its own file.
     */
    private fun getDownloadFile(context: Context, manifest: JSONObject): File {
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: throw IllegalStateException("storage_unavailable")
        return File(directory, "voxline-update-${manifest.getLong("version_code")}.apk")
    }

    /**
     * The stored manifest is parsed again on each call; null means no update is pending.
     */
    private fun readManifest(context: Context): JSONObject? =
        getPreferences(context).getString("manifest", null)?.let { JSONObject(it) }

    private fun getPreferences(context: Context) =
        context.getSharedPreferences("welneno.app-update", Context.MODE_PRIVATE)

    private fun getDownloadManager(context: Context) =
        context.getSystemService(DownloadManager::class.java)

    // Package info flags that include the signing certificates
    private fun getPackageInfoFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }

    private fun getInstalledPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, getPackageInfoFlags())

    private fun getVersionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }

    /**
     * Each signing certificate is reduced to its SHA-256 hex digest; as a set, order and
     * duplicates do not matter, and a missing signingInfo yields an empty set.
     */
    private fun getSignatureDigests(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }.orEmpty()
        return signatures.map { signature ->
            MessageDigest.getInstance("SHA-256")
                .digest(signature.toByteArray())
                .joinToString("") { byte -> "%02x".format(byte) }
        }.toSet()
    }
}
