// Stand-in for the Flutter engine's plugin API: the plugin interface and its engine binding.
package bp

import android.content.Context
import kp.Messenger

interface a_2 {
    fun onAttachedToEngine(flutterPluginBinding: b_2)
    fun onDetachedFromEngine(binding: b_2)

    class b_2(private val applicationContext: Context, private val messenger: Messenger) {
        fun a() = applicationContext
        fun b() = messenger
    }
}
