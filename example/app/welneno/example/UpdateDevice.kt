package app.welneno.example

/** The device's part for the in-app update jobs: its host steps. */
fun installUpdateSteps(host: ExampleHost) {
}
