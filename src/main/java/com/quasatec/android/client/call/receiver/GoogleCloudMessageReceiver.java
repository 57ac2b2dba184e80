/*
 * Handles a push bundle for an incoming call or chat. onReceive stores the bundle fields,
 * recomputes a checksum over "callfrom|timestamp" and drops the push on a mismatch. If no
 * CcsClient exists, it starts the given service and, for a call push, binds to the service so the
 * call is handled once the service is up. If a client exists, a call push is handled at once, and
 * a pushType "2" push reconnects if needed. onIncomingCall reads the fields set by onReceive, so
 * it must run after onReceive. It starts the call if the push is fresh, or records a missed call
 * if it is not.
 */
package com.quasatec.android.client.call.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.R;
import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.messaging.common.data.LogType;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionManager;
import com.quasatec.android.client.messaging.internal.connection.ConnectionState;
import com.quasatec.android.client.messaging.internal.extension.push.IncomingCallHandler;
import com.quasatec.android.client.utils.Encrypt;
import com.quasatec.android.client.utils.Log;
import com.quasatec.android.client.utils.PreferencesManager;

import hirondelle.date4j.DateTime;

import java.util.Date;
import java.util.TimeZone;

public final class GoogleCloudMessageReceiver {

    private String checksum;
    private String callfrom;
    private String timestamp;
    private String callId;
    private Bundle bundle;
    private String pushType;
    private static final String TAG = GoogleCloudMessageReceiver.class.getSimpleName();

    public void onReceive(final Context context,
                          final Class service,
                          final Bundle bundle) {
        try {
            this.bundle = bundle;
            pushType = bundle.getString("pushtype");
            // A missing checksum becomes an empty string, so the equals comparison below does not
            // fail on null.
            checksum = bundle.getString("checksum") != null ? bundle.getString("checksum") : "";
            // pushType "1" takes the sender from "callfrom" and any other value takes it from
            // "chatfrom". A bundle without "pushtype" throws here, and the outer catch swallows
            // it, so nothing further happens.
            callfrom = pushType.equalsIgnoreCase("1") ? bundle.getString("callfrom") : bundle.getString("chatfrom"); //Call/Chat
            timestamp = bundle.getString("timestamp");
            callId = bundle.getString("cid");
            String type = "GCM";
            // "from" only changes the log label between GCM and IM.
            if (bundle.getString("from") != null) {
                if (bundle.getString("from").equalsIgnoreCase("IM")) type = "IM";
            }
            Log.d(TAG, "[------ " + type + " ------] \n" + bundle.toString(), Log.SDK, LogType.INCOMING_CALL);

            // For example, callfrom "100" and timestamp "T" give the message "100|T". The
            // timestamp is also passed as the second checksum argument.
            final StringBuilder msg = new StringBuilder(callfrom).append("|").append(timestamp);
            final String clientChecksum = Encrypt.checksum(msg.toString(), timestamp);
            if (checksum.equals(clientChecksum)) {
                // When no CcsClient instance exists, the service is started first. The
                // startService and bindService calls use separate intents for the same class.
                if (CcsClient.getInstance() == null) {
                    android.util.Log.d(TAG, "Create service apps");
                    Intent pushService = new Intent(context, service);
                    context.startService(new Intent(context, service));

                    if (pushType.equalsIgnoreCase("1")) {
                        // With BIND_AUTO_CREATE, onServiceConnected fires only once the service is
                        // up, so the call is handled after startup. The binding is released right
                        // afterwards. A chat push on this path only starts the service.
                        context.bindService(pushService, new ServiceConnection() {

                            @Override
                            public void onServiceDisconnected(ComponentName name) {

                            }

                            @Override
                            public void onServiceConnected(ComponentName name, IBinder service) {
                                onIncomingCall();
                                context.unbindService(this);
                            }
                        }, Context.BIND_AUTO_CREATE);
                    }
                } else {
                    if (pushType.equalsIgnoreCase("1")) {
                        onIncomingCall();
                    } else if (pushType.equalsIgnoreCase("2")) {
                        // pushType "2" triggers a reconnect only when the connection is not
                        // already connected. Other pushType values do nothing here.
                        if (AccountManager.getInstance().getConnectionState() != ConnectionState.connected) {
                            ConnectionManager.getInstance().updateConnections(false);
                        }
                    }
                }
            } else {
                // On a mismatch, both checksums are logged and the push is dropped.
                Log.d(TAG, "Checksum not match: " + checksum + " (server) " + clientChecksum + " (local)", Log.SDK, LogType.INCOMING_CALL);
                return;
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    private void onIncomingCall() {
        // The push timestamp is in seconds and is multiplied by 1000 wherever milliseconds are
        // needed.
        final long remoteDateTimeStamp = Long.parseLong(timestamp);
        final DateTime localDateTime = DateTime.now(TimeZone.getDefault());
        final DateTime remoteDateTime = DateTime.forInstant(remoteDateTimeStamp * 1000, TimeZone.getDefault());

        final StringBuilder sb = new StringBuilder();
        sb.append(localDateTime.toString()).append(" (Local Time)").append(" ");
        sb.append(remoteDateTime.toString()).append(" (Remote Time)").append(" ");
        sb.append(remoteDateTime.numSecondsFrom(localDateTime)).append(" ").append("(Second Diff)")
                .append(" \n[-----------------]");
        Log.d(TAG, sb.toString(), Log.SDK, LogType.INCOMING_CALL);

        // numSecondsFrom gives the push's age in seconds. A push stamped 30 s ago gives 30, which
        // is under 45, so the call is started. One stamped 60 s ago becomes a missed call. A
        // remote clock ahead of the local one gives a negative value, which also counts as fresh.
        if (remoteDateTime.numSecondsFrom(localDateTime) < 45) {
            PreferencesManager.setString(R.string.ccs_call_id, callId);
            PreferencesManager.setString(R.string.ccs_call_from, callfrom);
            // The stored timestamp is in milliseconds, unlike the seconds value carried in the
            // bundle.
            PreferencesManager.setString(R.string.ccs_call_timestamp, String.valueOf(remoteDateTimeStamp * 1000));

            if (bundle.getString("server") != null) {
                // "server" must hold "host:port". A value without a colon makes sip[1] throw.
                String[] sip = bundle.getString("server").split(":");
                String incSipServer = sip[0];
                String incPort = sip[1];
                PreferencesManager.setString(R.string.ccs_incoming_sip_server, incSipServer);
                PreferencesManager.setString(R.string.ccs_incoming_port, incPort);

            }
            // The call id, caller, timestamp and any server and port are all stored before the
            // client is asked to start the incoming call.
            DefaultCallClient.getInstance().initiateIncomingCall();
        } else {
            Date date = new Date();
            date.setTime(remoteDateTimeStamp * 1000);
            final MissedCall call = new MissedCall(callId, callfrom, date);
            // The buffer check means that repeated pushes for the same call produce one
            // missed-call record.
            final boolean alreadyInBuffer = IncomingCallHandler.getInstance().inBufferAlreadyExist(call);
            if (!alreadyInBuffer) IncomingCallHandler.getInstance().onMissedCall(call);
        }
    }
}
