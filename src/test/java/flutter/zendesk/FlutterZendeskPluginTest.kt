/*
 * Runs the plugin through Host's channel under Robolectric and checks its replies, the tokens it
 * asks Dart for, and the chat screen it starts. setUp clears the chat singleton's identity and
 * initialises the SDK. leaveChat replays the return path. It opens the started intent as a
 * MessagingActivity and closes it, either through its end-chat menu item or by finish. It then
 * feeds the result back through HostActivity to the plugin and calls setIdentity. The jwtRequests
 * count then shows whether the plugin dropped the identity.
 */
package flutter.zendesk

import flutter.zendesk.example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatMenuAction.END_CHAT
import zendesk.classic.messaging.MessagingActivity

@RunWith(RobolectricTestRunner::class)
class FlutterZendeskPluginTest {
    private val keys = mapOf("accountKey" to "key", "appId" to "app")
    private val chat = mapOf("screenLabel" to "Support", "botLabelName" to "Helper", "tags" to listOf("vip", "new"))
    private lateinit var host: Host

    @Before
    fun setUp() {
        // The chat stand-in is a singleton, as the SDK is: no identity may outlive a test.
        Chat.resetIdentity()
        host = Host()
        // Initialising asks Dart for one token, so every test starts with jwtRequests at 1; a
        // later setIdentity with the identity still in place asks for none.
        host.call("initialiseSDK", keys)
    }

    // Opens the screen that the host activity started, leaves it and hands its result back.
    private fun leaveChat(endChat: Boolean): MessagingActivity {
        val started = shadowOf(host.activity).nextStartedActivityForResult
        // The plugin is expected to start the chat screen with request code 33, and receiveResult
        // below matches the result to that request by its intent.
        assertEquals(33, started.requestCode)
        val screen = Robolectric.buildActivity(MessagingActivity::class.java, started.intent).setup().get()
        // The END_CHAT ordinal is the menu item id the screen gives that action, so clicking it
        // ends the chat engines before finishing; a plain finish leaves the session STARTED.
        if (endChat) shadowOf(screen).clickMenuItem(END_CHAT.ordinal) else screen.finish()
        assertTrue(screen.isFinishing)
        // Routes the screen's result code through HostActivity.onActivityResult into the plugin's
        // listener, as a real return would.
        shadowOf(host.activity).receiveResult(started.intent, shadowOf(screen).resultCode, null)
        // This setIdentity asks Dart again only if the plugin dropped the identity, which callers
        // read off jwtRequests.
        host.call("setIdentity")
        return screen
    }

    @Test
    fun unknownMethodsAndDetachedPluginGetNotImplemented() {
        assertEquals("notImplemented", host.call("unknown"))
        // On Android this method just answers done. After detaching, messenger.send finds no
        // handler and replies notImplemented itself.
        assertEquals("done", host.call("iosNavBarVisibility"))
        host.plugin.onDetachedFromEngine(host.engineBinding)
        assertEquals("notImplemented", host.call("iosNavBarVisibility"))
    }

    @Test
    fun initialiseAsksForOneJwtAndNeedsItsArguments() {
        assertEquals("done", host.call("setIdentity"))
        assertEquals(1, host.jwtRequests)
        // Without appId the call fails inside the handler, and Messenger.send turns the exception
        // into code error, which call renders as "error error: …".
        assertTrue(host.call("initialiseSDK", mapOf("accountKey" to "key"))!!.startsWith("error error"))
    }

    @Test
    fun jwtErrorKeepsNoIdentity() {
        Chat.resetIdentity()
        host.jwt = null
        host.call("setIdentity")
        assertEquals("error", host.call("accountStatus"))
        host.call("setIdentity")
        assertEquals(3, host.jwtRequests)
    }

    @Test
    fun accountStatusFollowsTheConnection() {
        assertEquals("done", host.call("connect"))
        assertEquals("ONLINE", host.call("accountStatus"))
        host.call("disconnect")
        assertEquals("OFFLINE", host.call("accountStatus"))
    }

    @Test
    fun resetIdentityMakesSetIdentityAskAgain() {
        // Reset clears the identity, so the next setIdentity fetches a second token.
        assertEquals("reset", host.call("resetIdentity"))
        host.call("setIdentity")
        assertEquals(2, host.jwtRequests)
    }

    @Test
    @Suppress("DEPRECATION", "UNCHECKED_CAST")
    fun startChatOpensTheChatScreenAndEndingItResetsTheIdentity() {
        assertEquals("done", host.call("startChat", chat))
        assertEquals(setOf("vip", "new"), Chat.providers()!!.profileProvider().tags)
        val intent = shadowOf(host.activity).peekNextStartedActivityForResult().intent
        // The intent carries exactly one chat configuration, read back the same way
        // MessagingActivity reads it.
        val config = (intent.getSerializableExtra(MessagingActivity.CONFIGURATIONS) as List<ChatConfiguration>).single()
        assertEquals(listOf(END_CHAT), config.chatMenuActions)
        assertTrue(config.agentAvailabilityEnabled && !config.preChatFormEnabled && !config.offlineFormEnabled && !config.transcriptEnabled)
        assertEquals("Helper", intent.getStringExtra(MessagingActivity.BOT_LABEL))
        // Ending the chat makes the plugin reset the identity, so leaveChat's setIdentity fetches
        // a second token; the title is the screenLabel passed to startChat.
        assertEquals("Support", leaveChat(endChat = true).title)
        assertEquals(2, host.jwtRequests)
    }

    @Test
    fun leavingAStartedChatKeepsTheIdentity() {
        host.call("startChat", chat)
        leaveChat(endChat = false)
        // Leaving with finish alone keeps the session started and the identity, so no second token
        // is fetched.
        assertEquals(1, host.jwtRequests)
    }

    @Test
    fun chatStartsFromTheActivityReattachedAfterAConfigChange() {
        host.plugin.onDetachedFromActivityForConfigChanges()
        // While detached the plugin has no activity, so startChat answers none and starts nothing.
        assertEquals("none", host.call("startChat", chat))
        assertNull(shadowOf(host.activity).nextStartedActivityForResult)
        // newActivity also replaces host.activity, so leaveChat below reads the start from the
        // reattached activity.
        host.plugin.onReattachedToActivityForConfigChanges(host.newActivity())
        host.call("startChat", chat)
        leaveChat(endChat = true)
        assertEquals(2, host.jwtRequests)
    }
}
