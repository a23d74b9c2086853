package app.welneno.example

/** The device's part for the gallery and story video jobs: its host steps. */
fun installMediaSteps(host: ExampleHost) {
}
