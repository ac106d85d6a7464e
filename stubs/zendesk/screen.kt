// Stand-in for Zendesk's Chat SDK: the chat screen's configuration and its chat engine.
package zendesk.chat

import java.io.Serializable

enum class ChatMenuAction { END_CHAT }

class ChatConfiguration : Serializable {
    var agentAvailabilityEnabled = true
    var offlineFormEnabled = true
    var preChatFormEnabled = true
    var transcriptEnabled = true
    var chatMenuActions = listOf<ChatMenuAction>()

    class Builder {
        private val configuration = ChatConfiguration()

        fun withAgentAvailabilityEnabled(enabled: Boolean) = apply { configuration.agentAvailabilityEnabled = enabled }
        fun withOfflineFormEnabled(enabled: Boolean) = apply { configuration.offlineFormEnabled = enabled }
        fun withPreChatFormEnabled(enabled: Boolean) = apply { configuration.preChatFormEnabled = enabled }
        fun withTranscriptEnabled(enabled: Boolean) = apply { configuration.transcriptEnabled = enabled }
        fun withChatMenuActions(vararg actions: ChatMenuAction) = apply { configuration.chatMenuActions = actions.toList() }
        fun build() = configuration
    }

    companion object {
        fun builder() = Builder()
    }
}

// Holds no state of its own, so the copy that an Intent carries drives the same session.
class ChatEngine private constructor() : Serializable {
    fun start() = setStatus(ChatSessionStatus.STARTED)

    fun end() = setStatus(ChatSessionStatus.ENDED)

    private fun setStatus(status: ChatSessionStatus) {
        Chat.providers()?.chatProvider()?.chatState = ChatState(status)
    }

    companion object {
        fun engine() = ChatEngine()
    }
}
