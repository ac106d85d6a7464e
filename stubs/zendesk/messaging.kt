// Stand-in for Zendesk's messaging screen: it shows the bot label and runs the chat engine.
package zendesk.classic.messaging

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.ChatMenuAction

class MessagingActivity : Activity() {
    private lateinit var engines: List<ChatEngine>
    private lateinit var configurations: List<ChatConfiguration>

    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engines = intent.getSerializableExtra(ENGINES) as List<ChatEngine>
        configurations = intent.getSerializableExtra(CONFIGURATIONS) as List<ChatConfiguration>
        title = intent.getStringExtra(TOOLBAR_TITLE)
        // Shows only the bot label as plain text, where the SDK's screen draws the whole
        // conversation UI.
        setContentView(TextView(this).apply { text = intent.getStringExtra(BOT_LABEL) })
        engines.forEach { it.start() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        configurations.flatMap { it.chatMenuActions }.forEach { menu.add(0, it.ordinal, 0, it.name) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != ChatMenuAction.END_CHAT.ordinal) return super.onOptionsItemSelected(item)
        engines.forEach { it.end() }
        finish()
        return true
    }

    class IntentBuilder {
        private val extras = Bundle()

        fun k(botLabel: String) = apply { extras.putString(BOT_LABEL, botLabel) }
        fun m(toolbarTitle: String) = apply { extras.putString(TOOLBAR_TITLE, toolbarTitle) }
        fun l(vararg engines: ChatEngine) = apply { extras.putSerializable(ENGINES, arrayListOf(*engines)) }

        fun j(context: Context, vararg configurations: ChatConfiguration): Intent =
            Intent(context, MessagingActivity::class.java).putExtras(extras)
                .putExtra(CONFIGURATIONS, arrayListOf(*configurations))
    }

    companion object {
        const val BOT_LABEL = "bot_label"
        const val TOOLBAR_TITLE = "toolbar_title"
        const val ENGINES = "engines"
        const val CONFIGURATIONS = "configurations"

        fun J() = IntentBuilder()
    }
}
