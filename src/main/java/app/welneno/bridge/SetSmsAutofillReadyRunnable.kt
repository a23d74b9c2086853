/*
 * Sets the module's smsHelper active state to the captured flag when run.
 */
package app.welneno.bridge

internal class SetSmsAutofillReadyRunnable(
    private val module: WelnenoNativeModule,
    private val enabled: Boolean,
) : Runnable {
    override fun run() {
        module.smsHelper.setActive(enabled)
    }
}
