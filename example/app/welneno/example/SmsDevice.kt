package app.welneno.example

/** The device's part for the SMS autofill jobs: its host steps. */
fun installSmsSteps(host: ExampleHost) {
}
