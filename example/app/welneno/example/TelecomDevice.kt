package app.welneno.example

/** The device's part for the system calls jobs: its host steps. */
fun installTelecomSteps(host: ExampleHost) {
}
