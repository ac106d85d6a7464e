// Stand-in for Zendesk's Chat SDK: an in-memory chat service, with no network.
package zendesk.chat

import android.content.Context
import mo.a_2.d as log
import no.a_2
import no.f_2

object Chat {
    private var providers: Providers? = null
    private var authenticator: JwtAuthenticator? = null
    internal var token: String? = null

    /**
     * The context is ignored here, while the SDK's init uses it; each call also replaces the
     * providers, dropping connection state, tags and chat state.
     */
    fun init(context: Context, accountKey: String, appId: String) {
        log("init $accountKey $appId")
        providers = Providers()
    }

    fun providers() = providers

    fun hasIdentity() = authenticator != null

    fun setIdentity(authenticator: JwtAuthenticator, callback: CompletionCallback<Void>?) {
        log("identity set")
        this.authenticator = authenticator
        authenticator.getToken(object : JwtAuthenticator.JwtCompletion {
            override fun onTokenLoaded(token: String) {
                log("token loaded")
                this@Chat.token = token
                callback?.onCompleted(null)
            }

            override fun onError() {
                this@Chat.authenticator = null
            }
        })
    }

    fun resetIdentity(callback: CompletionCallback<Void>? = null) {
        log("identity reset")
        authenticator = null
        token = null
        callback?.onCompleted(null)
    }

    fun clearCache() {
        providers?.profileProvider()?.tags?.clear()
        providers?.chatProvider()?.chatState = null
    }
}

class Providers {
    private val connection = ConnectionProvider()
    private val profile = ProfileProvider()
    private val chat = ChatProvider()

    fun accountProvider() = AccountProvider(connection)
    fun connectionProvider() = connection
    fun profileProvider() = profile
    fun chatProvider() = chat
}

class AccountProvider(private val connection: ConnectionProvider) {
    fun getAccount(callback: f_2<Account>) {
        if (Chat.token == null) return callback.onError(a_2(401))
        callback.onSuccess(Account(if (connection.connected) AccountStatus.ONLINE else AccountStatus.OFFLINE))
    }
}

class Account(val status: AccountStatus)

enum class AccountStatus { ONLINE, OFFLINE }

class ConnectionProvider {
    var connected = false
        private set

    fun connect() {
        log("connect")
        connected = true
    }

    fun disconnect() {
        log("disconnect")
        connected = false
    }
}

class ProfileProvider {
    val tags = LinkedHashSet<String>()

    fun addVisitorTags(tags: List<String>, callback: f_2<Void>?) {
        this.tags.addAll(tags)
        log("visitor tags ${this.tags}")
        callback?.onSuccess(null)
    }
}

class ChatProvider {
    /**
     * A plain settable field here, where the SDK's chat provider only lets callers read the chat
     * state and observe its changes.
     */
    var chatState: ChatState? = null
}

class ChatState(val chatSessionStatus: ChatSessionStatus)

enum class ChatSessionStatus { CONFIGURING, STARTED, ENDING, ENDED }

fun interface CompletionCallback<T> {
    fun onCompleted(p0: T?)
}

fun interface JwtAuthenticator {
    fun getToken(completion: JwtCompletion)

    interface JwtCompletion {
        fun onTokenLoaded(token: String)
        fun onError()
    }
}
