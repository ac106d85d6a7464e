// Stand-in for Zendesk's SDK logger: the chat stand-in's own log, off until h(true).
package mo

import android.util.Log

object a_2 {
    private var loggable = false

    fun h(loggable: Boolean) {
        this.loggable = loggable
    }

    fun d(message: String) {
        if (loggable) Log.d("ZendeskStandIn", message)
    }
}
