// The example host: under Robolectric it does the Flutter engine's and the Dart side's part.
package flutter.zendesk.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import bp.a_2
import cp.c_2
import flutter.zendesk.FlutterZendeskPlugin
import kp.k_2
import kp.Messenger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Forwards results of activities it started into the binding. The binding's listeners, added
 * through c_2.a, are the only route by which the chat screen's result reaches the plugin.
 */
class HostActivity : Activity() {
    /**
     * Set by Host.newActivity right after the activity is built; a result arriving before that
     * would throw because the property is still uninitialised.
     */
    lateinit var binding: c_2

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        binding.onActivityResult(requestCode, resultCode, data)
    }
}

/**
 * Plays engine and Dart at once. call sends into messenger.handlers, where the plugin's channel
 * handler sits, while the plugin's own calls to Dart arrive in dartHandlers and are answered here.
 */
class Host {
    val messenger = Messenger()
    val plugin = FlutterZendeskPlugin()
    val engineBinding = a_2.b_2(RuntimeEnvironment.getApplication(), messenger)
    var jwt: String? = "example-jwt"
    /**
     * Counts only getJWT calls, so tests can tell whether the plugin asked Dart for a token again.
     */
    var jwtRequests = 0
    lateinit var activity: HostActivity

    /**
     * The Dart handler is registered before attaching so any getJWT finds it, and the engine
     * attach precedes the activity attach, as in the engine's lifecycle.
     */
    init {
        messenger.dartHandlers["flutter_zendesk"] = k_2.c_2 { call, reply ->
            if (call.a != "getJWT") return@c_2 reply.notImplemented()
            jwtRequests++
            jwt?.let { reply.success(it) } ?: reply.error("no_jwt", "no token", null)
        }
        plugin.onAttachedToEngine(engineBinding)
        plugin.onAttachedToActivity(newActivity())
    }

    fun newActivity(): c_2 {
        // setup() runs create, start and resume. Replacing activity makes later
        // shadowOf(host.activity) checks look at the newest one, as after a config change.
        activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        activity.binding = c_2(activity)
        return activity.binding
    }

    // Returns the reply as text; accountStatus and resetIdentity reply later, on the main looper.
    fun call(method: String, arguments: Map<String, Any>? = null): String? {
        var text: String? = null
        messenger.send(messenger.handlers, "flutter_zendesk", method, arguments, object : k_2.d_2 {
            // The reply is turned into text, so a null success reads "null" and an enum reads as
            // its name, such as ONLINE.
            override fun success(p0: Any?) { text = "$p0" }
            override fun error(p0: String, p1: String?, p2: Any?) { text = "error $p0: $p1" }
            override fun notImplemented() { text = "notImplemented" }
        })
        // A reply that comes at once ends the loop before any sleep. A later one gets up to 100
        // rounds of 10 ms plus idling the main looper, about one second, after which null is
        // returned.
        for (i in 1..100) {
            if (text != null) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return text
    }
}

@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    @Test
    fun run() {
        val host = Host()
        val chat = mapOf("screenLabel" to "Support", "botLabelName" to "Helper", "tags" to listOf("example"))
        val keys = mapOf("accountKey" to "example-key", "appId" to "example-app")
        // initialiseSDK goes first, and connect precedes accountStatus so the printed status
        // reflects an open connection.
        for ((method, arguments) in listOf("initialiseSDK" to keys, "connect" to null, "accountStatus" to null, "startChat" to chat)) {
            println("$method: " + host.call(method, arguments))
        }
        // Prints the class of the screen the host activity started for a result, or null when
        // startChat started none.
        println("started: " + shadowOf(host.activity).nextStartedActivityForResult?.intent?.component?.className)
    }
}
