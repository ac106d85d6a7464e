/*
 * Bridges string-named calls from the Dart side to the Chat SDK: onMethodCall dispatches on the
 * command name, and each branch answers through the result object with a short status string.
 * initialise must come before the other chat commands, because it calls Chat.init with the
 * application context stored at engine attachment. It then installs a JWT identity whose token is
 * fetched back over the same channel as "getJWT". startChat opens the messaging screen from the
 * attached activity, and onActivityResult, registered at activity attachment, resets the identity
 * once the session is ending, ended or configuring.
 */
package flutter.zendesk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import bp.a_2
import kp.j_2
import kp.k_2
import kp.m_2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import no.f_2
import zendesk.chat.Account
import zendesk.chat.Chat
import zendesk.chat.ChatConfiguration
import zendesk.chat.ChatEngine
import zendesk.chat.ChatMenuAction
import zendesk.chat.ChatSessionStatus
import zendesk.chat.CompletionCallback
import zendesk.chat.JwtAuthenticator
import zendesk.classic.messaging.MessagingActivity

/** FlutterZendeskPlugin */
class FlutterZendeskPlugin: a_2, k_2.c_2, cp.a_2, m_2 {
    /**
     * Created in onAttachedToEngine and used both to receive calls and, in requestJwt, to call
     * back into Dart, so it must exist before any identity request.
     */
    private lateinit var channel: k_2
    /**
     * Null while no activity is attached; startChat then returns "none" instead of launching
     * anything.
     */
    private var activity: Activity? = null
    /**
     * Taken from the engine binding and used both for Chat.init and for building the messaging
     * intent.
     */
    private lateinit var applicationContext: Context
    private var identityInitialised = false

    override fun onAttachedToEngine(flutterPluginBinding: a_2.b_2) {
        channel = k_2(flutterPluginBinding.b(), "flutter_zendesk")
        applicationContext = flutterPluginBinding.a()
        channel.e(this)
    }

    /**
     * Each branch answers result once; unknown names get notImplemented. The accountStatus and
     * resetIdentity branches answer later, from a coroutine that switches to Main first.
     */
    override fun onMethodCall(call: j_2, result: k_2.d_2) {
        when (call.a) {
            "initialiseSDK" -> {
                mo.a_2.h(true)
                // The casts throw if an argument is missing or is not a String, so callers must
                // always pass both keys.
                val accountKey = call.a("accountKey") as String
                val appId = call.a("appId") as String
                result.success(initialise(accountKey = accountKey, appId = appId))
            }
            "startChat" -> {
                val screenLabel = call.a("screenLabel") as String
                val botLabelName = call.a("botLabelName") as String
                val tags = call.a("tags") as List<String>
                result.success(startChat(screenLabel, botLabelName, tags))
            }
            "accountStatus" -> {
                // The SDK answers through a callback, so the suspend wrapper runs in a background
                // coroutine and the platform thread returns at once.
                GlobalScope.launch {
                    val accountStatusResponse = accountStatusSuspend()
                    // Switch back to the main thread to return the result to Flutter
                    withContext(Dispatchers.Main) {
                        result.success(accountStatusResponse)
                    }
                }
            }
            "resetIdentity" -> {
                Log.d("Zendesk", "[Plugin] resetIdentity v64 | start")
                GlobalScope.launch {
                    val resetIdentityResponse = resetIdentitySuspend()
                    withContext(Dispatchers.Main) {
                        Log.d("Zendesk", "[Plugin] resetIdentity v64 | resetIdentityResponse $resetIdentityResponse")
                        result.success(resetIdentityResponse)
                    }
                }
            }
            "iosNavBarVisibility" -> {
                // Acknowledged with "done" without touching the SDK.
                result.success("done")
            }
            "setIdentity" -> {
                // Installs an identity only when the SDK has none, so repeated calls do not
                // replace an existing one.
                ensureIdentity()
                result.success("done")
            }
            "connect" -> {
                connectChat()
                result.success("done")
            }
            "disconnect" -> {
                disconnectChat()
                result.success("done")
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Resumes with the account status text on success, and with "error" when the SDK reports a
     * failure or when the providers or account provider are null, so the null case also completes
     * the coroutine.
     */
    private suspend fun accountStatusSuspend(): String {
        return suspendCoroutine { continuation ->
            Chat.providers()?.accountProvider()?.getAccount(object : f_2<Account>() {
                override fun onSuccess(p0: Account?) {
                    Log.d("zendesk", "[Plugin] | accountStatus v40 |  ${p0?.status}")
                    // The status goes through a string template, so a null account yields the text
                    // "null", not "error".
                    continuation.resume("${p0?.status}")
                }

                override fun onError(p0: no.a_2?) {
                    Log.d("zendesk", "[Plugin] | accountStatus v40 | Error  ${p0?.status}")
                    continuation.resume("error")
                }
            }) ?: continuation.resume("error")
        }
    }

    /**
     * Resumes with "reset" only when the SDK's completion callback fires; the cache is cleared
     * right after the reset is requested, without waiting for it to finish.
     */
    private suspend fun resetIdentitySuspend(): String {
        return suspendCoroutine { continuation ->
            Chat.resetIdentity(object : CompletionCallback<Void> {
                override fun onCompleted(p0: Void?) {
                    Log.d("Zendesk", "[Plugin] resetIdentity v64 | Complete")
                    continuation.resume("reset")
                }
            })
            Chat.clearCache()
        }
    }

    /**
     * Does nothing when providers are unavailable, yet the caller still answers "done";
     * disconnectChat behaves the same way.
     */
    private fun connectChat() {
        Log.d("zendesk", "connect")
        Chat.providers()?.connectionProvider()?.connect()
    }

    private fun disconnectChat() {
        Log.d("zendesk", "disconnect")
        Chat.providers()?.connectionProvider()?.disconnect()
    }

    /**
     * Chat.init must run before ensureIdentity, because hasIdentity and setIdentity act on the
     * initialised SDK.
     */
    private fun initialise(accountKey: String, appId: String): String {
        Log.d("Zendesk", "initialise")
        Chat.init(applicationContext, accountKey, appId)
        identityInitialised = true
        ensureIdentity()
        return "initialised"
    }

    /**
     * When hasIdentity is false, a JWT identity is installed: the SDK calls requestJwt whenever it
     * needs a token and onIdentitySet when setup completes.
     */
    private fun ensureIdentity() {
        val hasId = Chat.hasIdentity()
        Log.d("Zendesk", "[Plugin] | setIdentity | v40 | hasIdentity " + hasId.toString())
        if (!hasId) {
            Chat.setIdentity(
                { jwtCompletion -> requestJwt(jwtCompletion) },
                { v -> onIdentitySet(v) }
            )
        }
    }

    /**
     * Asks Dart for a token under "getJWT" with no arguments. A successful reply is converted with
     * toString, so a null reply becomes the text "null". An error reply reports failure to the
     * SDK.
     */
    private fun requestJwt(jwtCompletion: JwtAuthenticator.JwtCompletion) {
        channel.d("getJWT", null, object : k_2.d_2 {
            override fun success(p0: Any?) {
                Log.d("Zendesk", "JwtAuthenticator success")
                jwtCompletion.onTokenLoaded(p0.toString())
            }

            override fun error(p0: String, p1: String?, p2: Any?) {
                Log.d("Zendesk", "JwtAuthenticator error")
                jwtCompletion.onError()
            }

            override fun notImplemented() {
                Log.d("Zendesk", "notImplemented")
            }
        })
    }

    private fun onIdentitySet(v: Void?) {
        Log.d("Zendesk", "[Plugin] | setIdentity | v40 |  Completion")
    }

    /**
     * Identity and tags are handled before the activity check, so the tags are added even when
     * "none" is returned.
     */
    private fun startChat(screenLabel: String, botLabelName: String, tags: List<String>): String {
        Log.d("zendesk", "[Plugin] | startChat | v40")
        ensureIdentity()

        // Update tags to register any new tags added
        Chat.providers()!!.profileProvider().addVisitorTags(tags, null)

        // Ensure the activity is not null
        if (activity != null) {
            // Agent availability is on; the offline form, pre-chat form and transcript are off;
            // end chat is the only menu action.
            val config = ChatConfiguration.builder()
                .withAgentAvailabilityEnabled(true)
                .withOfflineFormEnabled(false)
                .withPreChatFormEnabled(false)
                .withTranscriptEnabled(false)
                .withChatMenuActions(ChatMenuAction.END_CHAT)
                .build()

            // Build the messaging activity
            val intent = MessagingActivity.J()
                .k(botLabelName)
                .m(screenLabel)
                .l(ChatEngine.engine())
                .j(applicationContext, config)

            // The activity is read again through let, and the launch uses request code 33.
            return activity?.let { act ->
                act.startActivityForResult(intent, 33)
                "done"
            } ?: "activity is null"
        }
        return "none"
    }

    /**
     * Runs for every activity result delivered to this listener, not only request code 33. When
     * the session status is ENDING, ENDED or CONFIGURING, the identity is reset, so the next
     * startChat builds a fresh one through ensureIdentity. It returns true in every case.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        Log.d("Zendesk", "[Plugin] | onActivityResult | v40 $requestCode")
        if (Chat.providers()?.chatProvider() != null) {
            val chatState = Chat.providers()?.chatProvider()?.chatState
            if (chatState != null) {
                Log.d("zendesk", "[Plugin] | onActivityResult | v40 | chatState not null")
                val status = Chat.providers()?.chatProvider()?.chatState?.chatSessionStatus
                Log.d("zendesk", "[Plugin] | onActivityResult | v40 | status $status")
                if (status == ChatSessionStatus.ENDING || status == ChatSessionStatus.ENDED || status == ChatSessionStatus.CONFIGURING) {
                    Log.d("zendesk", "[Plugin] | onActivityResult | v40 | resetIdentity")
                    Chat.resetIdentity()
                }
            }
        }
        return true
    }

    override fun onDetachedFromEngine(binding: a_2.b_2) {
        channel.e(null)
    }

    /**
     * Stores the activity for startChat and registers this object for activity results;
     * reattachment after a configuration change repeats both steps.
     */
    override fun onAttachedToActivity(binding: cp.c_2) {
        activity = binding.activity
        binding.a(this)
    }
    override fun onDetachedFromActivityForConfigChanges() {
        // Called when the Activity is being temporarily detached (e.g., due to a configuration change)
        activity = null // Clean up activity reference
    }

    override fun onReattachedToActivityForConfigChanges(binding: cp.c_2) {
        // Called when the Activity is reattached after a temporary detachment
        activity = binding.activity // Reattach the activity
        binding.a(this) // Re-add the activity result listener
    }

    /**
     * From here on, startChat returns "none" until another activity attaches.
     */
    override fun onDetachedFromActivity() {
        activity = null // Clean up activity reference
    }
}
