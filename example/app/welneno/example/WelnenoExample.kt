package app.welneno.example

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The project's start: loads the module as its host app does and runs a script of JS calls, one
 * JSON array a line (`["functionName", arg, ...]`; `["@step", ...]` is a host step; `#` a comment).
 * Run it with: mvn -B -q test -Dtest=WelnenoExample -Dscript=example/jobs.txt
 */
@RunWith(RobolectricTestRunner::class)
class WelnenoExample {
  @Test
  fun run() {
    val host = ExampleHost()
    val script = File(System.getProperty("script") ?: "example/jobs.txt")
    for (line in script.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      val items = JSONArray(line)
      val name = items.getString(0)
      val args = (1 until items.length()).map { jsValue(items.get(it)) }
      println("> $name${args.joinToString(", ", "(", ")") { ExampleHost.json(it) }}")
      if (name.startsWith("@")) {
        val step = host.steps[name]
        if (step == null) println("  unknown host step") else step(args)
        host.pump()
        continue
      }
      val outcome = host.call(name, *args.toTypedArray())
      println(if (outcome.error != null) "  rejected: ${outcome.error}" else "  = ${ExampleHost.json(outcome.value)}")
    }
    host.close()
  }

  /** JS values: numbers are doubles, objects maps, arrays lists. */
  private fun jsValue(value: Any?): Any? = when (value) {
    JSONObject.NULL -> null
    is Number -> value.toDouble()
    is JSONObject -> value.keys().asSequence().associateWith { jsValue(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { jsValue(value.get(it)) }
    else -> value
  }
}
