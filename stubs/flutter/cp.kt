// Stand-in for the Flutter engine's plugin API: activity-aware plugins and their activity binding.
package cp

import android.app.Activity
import android.content.Intent
import kp.m_2

interface a_2 {
    fun onAttachedToActivity(binding: c_2)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: c_2)
    fun onDetachedFromActivity()
}

class c_2(val activity: Activity) {
    private val listeners = ArrayList<m_2>()

    fun a(listener: m_2) {
        listeners.add(listener)
    }

    // Every listener hears each result, as in the engine.
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        listeners.count { it.onActivityResult(requestCode, resultCode, data) } > 0
}
