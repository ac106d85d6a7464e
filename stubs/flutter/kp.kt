// Stand-in for the Flutter engine's plugin API: method channels over an in-process messenger.
package kp

import android.content.Intent

class Messenger {
    val handlers = HashMap<String, k_2.c_2>()
    val dartHandlers = HashMap<String, k_2.c_2>()

    /**
     * Unlike the engine, which replies later through its message loop, this stub calls the handler
     * at once, on the calling thread.
     */
    fun send(to: Map<String, k_2.c_2>, channel: String, method: String, arguments: Any?, reply: k_2.d_2) {
        val handler = to[channel] ?: return reply.notImplemented()
        try {
            handler.onMethodCall(j_2(method, arguments), reply)
        } catch (e: Exception) {
            reply.error("error", e.message, null)
        }
    }
}

class k_2(private val messenger: Messenger, private val name: String) {
    fun e(handler: c_2?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun d(method: String, arguments: Any?, reply: d_2) =
        messenger.send(messenger.dartHandlers, name, method, arguments, reply)

    fun interface c_2 {
        fun onMethodCall(call: j_2, result: d_2)
    }

    interface d_2 {
        fun success(p0: Any?)
        fun error(p0: String, p1: String?, p2: Any?)
        fun notImplemented()
    }
}

class j_2(@JvmField val a: String, private val arguments: Any?) {
    fun a(key: String) = (arguments as Map<*, *>?)?.get(key)
}

interface m_2 {
    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean
}
