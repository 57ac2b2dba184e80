/*
 * A single process-wide client that turns outgoing chat messages, seen receipts and chat-state
 * updates into calls on the messaging managers, and passes errors and log lines on to registered
 * listeners. Each send path reads the current account from AccountManager and adds the partner id
 * to the recipient through CcsClient. It turns the result into a bare JID with Jid, then hands off
 * to MessageManager, SeenExtensionManager or ChatStateExtensionManager. The static initializer
 * registers the instance with CcsClient when the class loads. Error and log delivery is posted
 * through CcsClient.runOnUiThread instead of calling listeners directly.
 */
package com.quasatec.android.client;

import android.text.Spannable;

import com.quasatec.android.client.messaging.common.data.MessageChat;
import com.quasatec.android.client.messaging.common.data.MessageChatState;
import com.quasatec.android.client.messaging.common.data.MessageSeen;
import com.quasatec.android.client.messaging.common.listener.ErrorListener;
import com.quasatec.android.client.messaging.common.listener.LogListener;
import com.quasatec.android.client.messaging.common.listener.MessagingListener;
import com.quasatec.android.client.messaging.internal.Jid;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.NetworkException;
import com.quasatec.android.client.messaging.internal.extension.ChatStateExtensionManager;
import com.quasatec.android.client.messaging.internal.extension.seen.SeenExtensionManager;
import com.quasatec.android.client.messaging.internal.listener.OnInitializedListener;
import com.quasatec.android.client.messaging.internal.message.MessageManager;
import com.quasatec.android.client.utils.Log;

import org.jivesoftware.smackx.ChatState;

public class MessageClient implements OnInitializedListener {
    private static final String TAG = MessageClient.class.getSimpleName();
    /**
     * Static initializers run in textual order, so this field is assigned before the static block
     * below reads it through getInstance.
     */
    private static final MessageClient instance = new MessageClient();

    static {
        // Registering here means CcsClient holds this instance as soon as the class is loaded,
        // with no explicit setup call.
        MessageClient manager = MessageClient.getInstance();
        CcsClient.getInstance().addManager(manager);
    }

    /**
     * The private constructor keeps the eagerly built instance as the only one.
     */
    private MessageClient() {
    }

    protected static MessageClient getInstance() {
        return instance;
    }

    @Override
    public void onInitialized() {
        Log.d(TAG," onInitialized", Log.SDK);
    }

    /**
     * Only the plain text of the Spannable is sent, because toString drops any span styling.
     */
    public void send(MessageChat message) {
        String account = AccountManager.getInstance().getAccount();
        String to = CcsClient.getInstance().appendWithPartnerId(message.getTo());
        Spannable span = message.getText();
        String id = message.getId();
        MessageManager.getInstance().sendMessage(account, Jid.makeAsBareJid(to) , id, span.toString());
    }

    public void send(MessageSeen message) {
        // A receipt with no status id is rejected before the account or recipient is looked up.
        if (message.getMessageStatusId() == null) {
            throw new IllegalStateException();
        }

        String account = AccountManager.getInstance().getAccount();
        String to = CcsClient.getInstance().appendWithPartnerId(message.getTo());
        String messageId = message.getMessageStatusId();
        SeenExtensionManager.getInstance().send(account, Jid.makeAsBareJid(to), messageId);
    }

    public void send(MessageChatState message) {
        // A state update without a ChatState is rejected the same way, before any manager is
        // touched.
        if (message.getState() == null) {
            throw new IllegalStateException();
        }
        String account = AccountManager.getInstance().getAccount();
        String to = CcsClient.getInstance().appendWithPartnerId(message.getTo());
        ChatState state = message.getState();

        ChatStateExtensionManager.getInstance().updateChatState(account, Jid.makeAsBareJid(to), state);
    }

    /**
     * Takes a raw user string rather than a message object, and passes the typed text along to the
     * chat-state manager.
     */
    public void onComposing(String user, CharSequence text) {
        String account = AccountManager.getInstance().getAccount();
        String jidTo = Jid.makeAsBareJid(CcsClient.getInstance().appendWithPartnerId(user));
        ChatStateExtensionManager.getInstance().onComposing(account, jidTo, text);
    }

    public void onGone(String user) {
        String account = AccountManager.getInstance().getAccount();
        // Goes through send(MessageChatState), so the recipient gets the same partner-id and
        // bare-JID handling as any other state update.
        MessageChatState state = new MessageChatState(account, user, ChatState.gone);
        send(state);
    }

    public void onError(NetworkException networkException) {
        // The exception detail is only logged; listeners receive just the generic
        // NETWORK_EXCEPTION type.
        Log.e(TAG, networkException.toString(), Log.SDK);
        onError(ErrorType.NETWORK_EXCEPTION);
    }

    public void onError(final ErrorType errorType) {
        CcsClient.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // ErrorListeners are notified first, then MessagingListeners, each with the same
                // error type.
                for (final ErrorListener listener : CcsClient.getInstance().getListeners(ErrorListener.class)) {
                    listener.onError(errorType);
                }
                for (MessagingListener listener : CcsClient.getInstance().getListeners(MessagingListener.class)) {
                    listener.onError(errorType);
                }
            }
        });
    }

    public void onLog(final int loglevel, final int depth, final String text) {
        CcsClient.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Level, depth and text reach every LogListener unchanged.
                for (final LogListener listener : CcsClient.getInstance().getListeners(LogListener.class)) {
                    listener.onLog(loglevel, depth, text);
                }
            }
        });
    }
}
