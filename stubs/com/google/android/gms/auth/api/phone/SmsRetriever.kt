// Stand-in for Google Play services (the SMS User Consent API), written from the project's calls.
// The request is accepted; the SMS_RETRIEVED_ACTION broadcast is the host's (a test's) to send.
package com.google.android.gms.auth.api.phone

import android.content.Context
import com.google.android.gms.tasks.Task

object SmsRetriever {
  const val SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"
  const val SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND"
  const val EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS"
  const val EXTRA_CONSENT_INTENT = "com.google.android.gms.auth.api.phone.EXTRA_CONSENT_INTENT"
  const val EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"

  @JvmStatic
  fun getClient(context: Context): SmsRetrieverClient = SmsRetrieverClient()
}

class SmsRetrieverClient internal constructor() {
  /** Accepts the request (for [senderPhoneNumber], or any sender when null): the task succeeds. */
  fun startSmsUserConsent(senderPhoneNumber: String?): Task<Void> = Task.succeeded(null)
}
