package app.welneno.example

/** The device's part for the outbox jobs: its host steps. */
fun installOutboxSteps(host: ExampleHost) {
}
