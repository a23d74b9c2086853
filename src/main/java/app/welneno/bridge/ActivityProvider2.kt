/*
 * Reads the module's activityRef every time it is invoked, so it may return null.
 */
package app.welneno.bridge

import android.app.Activity

internal class ActivityProvider2(private val module: WelnenoNativeModule) : () -> Activity? {
    override fun invoke(): Activity? {
        return module.activityRef.get()
    }
}
