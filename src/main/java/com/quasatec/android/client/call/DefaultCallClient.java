/*
 * Runs voice calls over a PJSIP pjsua2 endpoint: a static block loads the native libraries, the
 * constructor listens for cellular call-state changes and queues sipStart, and sipStart builds the
 * endpoint with one transport. Outgoing calls are lazy: onnetCall/offnetCall store the number and
 * SRTP choice, call() checks the account and its registration, and when either is missing it
 * registers first so that onRegistered re-enters call(). Incoming calls begin with a push in
 * initiateIncomingCall, which registers the account; the stack's INVITE then arrives at
 * onIncomingCall and handleIncomingCall. Most SIP work runs as SipRunnable tasks on one shared
 * executor. Flags such as callingOnProgress, onPush and launchCallActivity are shared with timer
 * threads and listener callbacks, and they keep a call, push or call screen from starting twice.
 */
package com.quasatec.android.client.call;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.Configuration;
import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.R;
import com.quasatec.android.client.call.executor.SameThreadException;
import com.quasatec.android.client.call.executor.SipRunnable;
import com.quasatec.android.client.call.executor.SipServiceExecutor;
import com.quasatec.android.client.call.listener.CallObserver;
import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.call.listener.OnCallStateListener;
import com.quasatec.android.client.call.listener.SipAccountRegisterListener;
import com.quasatec.android.client.messaging.common.data.LogType;
import com.quasatec.android.client.messaging.common.data.MissedCall;
import com.quasatec.android.client.messaging.internal.extension.push.IncomingCallHandler;
import com.quasatec.android.client.utils.Compatibility;
import com.quasatec.android.client.utils.Encrypt;
import com.quasatec.android.client.utils.Log;
import com.quasatec.android.client.utils.PermissionUtil;
import com.quasatec.android.client.utils.PreferencesManager;
import com.quasatec.android.client.utils.SipLogWriter;
import com.quasatec.android.client.utils.SipUri;
import com.quasatec.android.client.utils.SoundManager;
import com.quasatec.android.client.utils.Utils;
import com.quasatec.android.client.utils.WebApiManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.TransportInfo;
import org.pjsip.pjsua2.UaConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_role_e;
import org.pjsip.pjsua2.pjsip_ssl_method;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_stun_use;

/**
 * Serves as the public call API, as the CallObserver handed to each SipAccount and as its
 * registration listener, so the account's callbacks come back into this same object.
 */
public class DefaultCallClient implements CallClient, CallObserver, SipAccountRegisterListener {
    private static final String TAG = DefaultCallClient.class.getSimpleName();
    /**
     * Becomes true only after libStart succeeds in sipStart and false again in sipStop; call()
     * throws while it is false, and addAccount returns without doing anything.
     */
    private boolean created = false;
    /**
     * Set only from outside through setRegOnProgress; while true, the one-argument setRegistration
     * does nothing.
     */
    private boolean regOnProgress = false;
    /**
     * Lets initiateIncomingCall run once per push; onIncomingCall, hangUp, onUnRegistered and
     * onRegisterFailed clear it.
     */
    private boolean onPush = false;
    /**
     * Blocks a second outgoing call while one is being set up; every failure path in call(),
     * hangUp and releaseResources clear it.
     */
    private boolean callingOnProgress = false;
    /**
     * Set once account.create succeeds; call() and initiateIncomingCall use it to choose between
     * reusing account and calling addAccount.
     */
    private boolean hasSomeActiveAccount = false;
    /**
     * Applied as both the file and the console log level of the endpoint.
     */
    private final int LOG_LEVEL = 4;
    private Context context;
    private Endpoint endpoint;
    private EpConfig epConfig;
    private TransportConfig sipTpConfig;
    private AccountConfig accCfg;
    private SipAccount account;
    private DefaultCall currentCall;
    private DefaultCall incomingCall;
    private SipLogWriter logWriter;
    /**
     * Holds the id that transportCreate returns; if the configured transport matches none of the
     * three cases, no transport is created and the field keeps its old value.
     */
    private int transportId;
    /**
     * Registration timer built by startRegTimer; it unregisters 20 seconds after registration if
     * no call exists by then.
     */
    private Timer timer;
    /**
     * Hangs up a call that is still unconfirmed 65 seconds after it was dialled or its call screen
     * was launched.
     */
    private Timer shutdownTimer;
    private TimerTask timerTask;
    /**
     * Makes acquireResources a no-op until releaseResources clears it.
     */
    private boolean holdResources = false;
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * Because this is false, acquireResources never creates wakeLock, so only the Wi-Fi lock is
     * ever taken.
     */
    public static final Boolean USE_PARTIAL_WAKE_LOCK = false;
    /**
     * Last dialled number, kept so that onRegistered and onRequestPermissionsResult can resume the
     * call.
     */
    private String number;
    public MediaManager mediaManager;
    private SipServiceExecutor mExecutor;
    public SipWakeLock sipWakeLock;
    private TelephonyManager telephonyManager;
    private PhoneStateListener listener;
    private Configuration configuration;
    /**
     * Registration expiry in seconds, passed to setTimeoutSec in addAccount.
     */
    private final int REG_TIMEOUT = 20;
    private OnCallStateListener callStateListener;
    private CallSession callSession;
    /**
     * Set by the constructor, so getInstance returns null until a client is built and the most
     * recent client after that.
     */
    private static DefaultCallClient instance;
    private Activity activity;
    private OnCallListener callListener;
    /**
     * Stops launchCallHandler from opening the call screen twice; setCurrentCall(null) and hangUp
     * clear it.
     */
    private boolean launchCallActivity = false;
    /**
     * Also records the kind of pending call: onnetCall sets it true and offnetCall reads a
     * preference, and onRequestPermissionsResult uses it to pick which of the two to run again.
     */
    private boolean srtp;

    /**
     * Set by the static loader; sipStart refuses to run while it is false.
     */
    private static boolean hasSipStack = false;
    private static boolean sipStackIsCorrupted = false;
    /**
     * Requested all at once, though only CALL_PHONE and RECORD_AUDIO are checked before each
     * request.
     */
    private static String[] PERMISSIONS_CALL = {
            Manifest.permission.USE_SIP,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Request code that onRequestPermissionsResult matches to resume a pending call.
     */
    private static final int REQUEST_CALL = 0;

    // Singleton instance
    public static DefaultCallClient getInstance() {
        return instance;
    }

    static {
        // Runs once when the class loads; the libraries load in this order, and a failure at any
        // step leaves hasSipStack false. Only UnsatisfiedLinkError also marks the stack corrupted,
        // while any other Exception is just logged.
        try {
            // We try to load the lib, then if it fails, the sip stack is disabled but the lib still started

            Log.d(TAG, "Try Load Native Library", Log.SDK);

            System.loadLibrary("crypto_1_0_0");
            System.loadLibrary("ssl_1_0_0");
            System.loadLibrary("nativehumming");
            System.loadLibrary("ccs");
            hasSipStack = true;

            Log.d(TAG, "Library loaded", Log.SDK);

        } catch (UnsatisfiedLinkError e) {
            hasSipStack = false; // We can't have the sip stack
            sipStackIsCorrupted = true;
            Log.e(TAG, e.getMessage(), Log.SDK);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), Log.SDK);
        }
    }

    /**
     * Must be built with a Configuration whose context is set. The phone-state listener is
     * registered before the stack is queued to start, and the stack starts only when voice is
     * enabled.
     */
    public DefaultCallClient(Configuration configuration) {

        context = configuration.getContext();
        this.configuration = configuration;
        instance = this;
        mediaManager = new MediaManager(context);
        callSession = new CallSession();
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        sipWakeLock = new SipWakeLock((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        // A ringing cellular call puts the SIP call on hold and a return to idle takes it off
        // hold; both return at once when there is no current call, and off-hook is only logged.
        listener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                String stateString = "N/A";
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        stateString = "Idle";
                        unHold();
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        stateString = "Off Hook";
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        stateString = "Ringing";
                        setHold();
                        break;
                }
                Log.d(TAG, stateString, Log.SDK);
            }
        };
        telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        // sipStart runs as a SipRunnable because it declares SameThreadException and must run on
        // the executor thread.
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                if (configuration.isEnableVoice()) {
                    sipStart();
                }
            }
        });
    }

    /**
     * Returns true only when this call builds the stack; it returns false when there is no native
     * stack, when the stack already exists, or when any step fails. The steps run libCreate, then
     * logging and user-agent setup, then libInit, transport creation and libStart, and pjsua2
     * needs libInit before transports and transports before libStart. After a failure created
     * stays false, so a later call starts again with a new Endpoint.
     */
    public boolean sipStart() throws SameThreadException {
        if (!hasSipStack) {
            Log.e(TAG, "We have no sip stack, we can't start", Log.SDK);
            return false;
        }
        if (!created) {
            endpoint = new Endpoint();
            epConfig = new EpConfig();
            sipTpConfig = new TransportConfig();
            // The three assets are copied into the cache directory on every start, but the TLS
            // config is attached to the transport only when the transport is TLS.
            TlsConfig tlsConfig = new TlsConfig();
            tlsConfig.setCertFile(getFile("cafile.pem"));
            tlsConfig.setCaListFile(getFile("agent.pem"));
            tlsConfig.setPrivKeyFile(getFile("cakey.pem"));
            tlsConfig.setPassword("");
            tlsConfig.setVerifyClient(true);
            tlsConfig.setVerifyServer(true);
            tlsConfig.setRequireClientCert(true);
            tlsConfig.setMsecTimeout(30000);
            tlsConfig.setMethod(pjsip_ssl_method.PJSIP_TLSV1_2_METHOD);

            //Create endpoint
            try {
                int flag = 0;
                Log.d(TAG, "Try to start endpoint.libCreate() log flag " + flag, Log.SDK);

                endpoint.libCreate(Environment.getExternalStorageDirectory().getAbsolutePath(), flag);
                Log.d(TAG, "finish endpoint.libCreate()", Log.SDK);
            } catch (Exception e) {
                return false;
            }
            //Set config
            epConfig.getLogConfig().setLevel(LOG_LEVEL);
            epConfig.getLogConfig().setConsoleLevel(LOG_LEVEL);

            LogConfig log_cfg = epConfig.getLogConfig();
            logWriter = new SipLogWriter();
            log_cfg.setWriter(logWriter);
            // Clears the CR and newline decoration bits, so each log line reaches SipLogWriter
            // without a trailing line break.
            log_cfg.setDecor(log_cfg.getDecor() &
                    ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                            pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

            UaConfig ua_cfg = epConfig.getUaConfig();
            ua_cfg.setUserAgent(Utils.generateUserAgent(context));

            try {
                Log.d(TAG, "Try to init endpoint.libInit()", Log.SDK);
                endpoint.libInit(epConfig);
            } catch (Exception e) {
                return false;
            }

            //Configure transport: 0 = UDP, 1 = TCP, 2 = TLS
            try {
                // Each case creates one transport type from the same TransportConfig; only TLS
                // attaches tlsConfig first.
                switch (configuration.getTransport()) {
                    case Configuration.TRANSPORT_UDP:
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, sipTpConfig);
                        break;
                    case Configuration.TRANSPORT_TCP:
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TCP, sipTpConfig);
                        break;
                    case Configuration.TRANSPORT_TLS:
                        sipTpConfig.setTlsConfig(tlsConfig);
                        transportId = endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, sipTpConfig);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            //Start sip
            try {
                Log.d(TAG, "Try to start endpoint.libStart()", Log.SDK);
                endpoint.libStart();
                created = true;
                Log.d(TAG, "finish endpoint.libStart()", Log.SDK);
                // Logs the created transport so the id stored in transportId can be checked
                // against the stack's view.
                TransportInfo info = endpoint.transportGetInfo(transportId);
                Log.d(TAG, "Transport Info " + info.getTypeName() + " id " + info.getId(), Log.SDK);

                return created;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Returns false while a call exists or when no stack is running. Otherwise it destroys the
     * library, deletes the native account config, account and endpoint in that order, nulls them
     * and releases the locks. An exception from libDestroy is only logged, so the deletions still
     * run.
     */
    public boolean sipStop() {
        Log.d(TAG, ">> SIP STOP <<", Log.SDK);
        if (currentCall != null) {
            Log.e(TAG, "We have a call in progress... DO NOT STOP !!!", Log.SDK);
            return false;
        }

        if (created) {
            Log.d(TAG, "cleanPjsua...", Log.SDK);
            Runtime.getRuntime().gc();

            try {
                Log.d(TAG, "Destroying...", Log.SDK);
                endpoint.libDestroy(3);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage(), Log.SDK);
            }

            Log.d(TAG, "Delete...", Log.SDK);
            // accCfg and account are set together in addAccount and cleared together, so one null
            // check covers both.
            if (accCfg != null) {
                accCfg.delete();
                account.delete();
            }
            endpoint.delete();

            accCfg = null;
            account = null;
            endpoint = null;

            created = false;

            Runtime.getRuntime().gc();
            releaseResources();
            return true;
        } else {
            return false;
        }
    }

    public boolean isCreated() {
        return created;
    }

    /**
     * Runs on the executor and deletes the native config and account; clearing
     * hasSomeActiveAccount makes the next call or push go through addAccount.
     */
    public void clearAccount() {
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                Log.d(TAG, "Clear SIP Account", Log.SDK);
                accCfg.delete();
                account.delete();
                accCfg = null;
                account = null;
                hasSomeActiveAccount = false;
            }
        });
    }

    /**
     * @param configuration Account config
     */
    public void addAccount(Configuration configuration, boolean isIncoming, boolean isSrtpEnable) throws SameThreadException {
        Log.d(TAG, "addAccount isIncoming " + isIncoming, Log.SDK);
        String partnerId = configuration.getPartnerId();
        String userId = configuration.getUserId();
        if (configuration.isAnonymous()) {
            userId = configuration.getPoolUserId();
        }
        String user = partnerId + userId;
        String password = configuration.getPassword();
        String server = PreferencesManager.getString(R.string.ccs_sip_server_pref, context.getString(R.string.ccs_sip_server));
        int transport = configuration.getTransport();
        String port = context.getString(R.string.ccs_port_udp_tcp);

        Log.d(TAG, "partnerId " + partnerId + " userId " + userId, Log.SDK);

        if (!created) {
            Log.e(TAG, "PJSIP is not started here, nothing can be done", Log.SDK);
            return;
        }
        if (transport == Configuration.TRANSPORT_TLS) {
            port = context.getString(R.string.ccs_port_tls);
        }
        if (isIncoming) {
            server = PreferencesManager.getString(R.string.ccs_incoming_sip_server, "");
            port = PreferencesManager.getString(R.string.ccs_incoming_port, "");
        }

        accCfg = new AccountConfig();
        accCfg.setIdUri(SipUri.generateIdUri(user, server, port, transport));
        accCfg.getRegConfig().setRegistrarUri(SipUri.generateRegistrarUri(server, port, transport));
        // Registration expires after REG_TIMEOUT (20) seconds, and a retry interval of 0 turns off
        // pjsua's automatic retry after a failed registration.
        accCfg.getRegConfig().setTimeoutSec(REG_TIMEOUT);
        accCfg.getRegConfig().setRetryIntervalSec(0);

        // TURN, ICE and STUN are all off, so the client's own addresses go into SIP and SDP.
        accCfg.getNatConfig().setTurnEnabled(false);
        accCfg.getNatConfig().setIceEnabled(false);
        accCfg.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);

        // The if/else below always overwrites OPTIONAL, so the account ends up with either
        // MANDATORY or DISABLED.
        accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_OPTIONAL);
        if (isSrtpEnable) {
            Log.i(TAG, "SRTP IS MANDATORY", Log.SDK);
            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
        } else {
            Log.i(TAG, "SRTP IS DISABLE", Log.SDK);
            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
        }
        // 0 lets SRTP be used without requiring secure (TLS) signalling.
        accCfg.getMediaConfig().setSrtpSecureSignaling(0);

        // The list is cleared first so repeated addAccount calls leave one proxy, equal to the
        // registrar URI.
        StringVector proxies = accCfg.getSipConfig().getProxies();
        proxies.clear();
        proxies.add(SipUri.generateRegistrarUri(server, port, transport));
        accCfg.getSipConfig().setProxies(proxies);

        AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
        creds.clear();
        // Realm "*" lets these digest credentials answer a challenge from any realm.
        creds.add(new AuthCredInfo("Digest", "*", user, 0, password));

        // The register listener is set before create, so an outcome triggered by create reaches
        // this object.
        account = new SipAccount(this, mediaManager, this, accCfg, endpoint);
        account.setRegisterListener(this);

        // On failure onRegisterFailed queues clearAccount, releases the pool user and ends the
        // session for the listener.
        try {
            account.create(accCfg, true);
            hasSomeActiveAccount = true;
        } catch (Exception e) {
            e.printStackTrace();
            onRegisterFailed(e.getMessage());
        }
    }

    /**
     * Copies an asset into the cache directory and returns that path even when the copy failed;
     * errors are only logged. An existing file is overwritten on every call.
     */
    private String getFile(String filename) {

        File f = new File(context.getCacheDir() + "/" + filename);
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        try {
            in = assetManager.open(filename);
            byte[] b;
            b = new byte[in.available()];
            in.read(b);
            in.close();

            FileOutputStream fos = new FileOutputStream(f);
            fos.write(b);
            fos.close();
        } catch (Exception e) {
            Log.e("tag", e.getMessage(), Log.SDK);
        }
        Log.d(TAG, "file " + f.getPath(), Log.SDK);
        return f.getPath();
    }
    private String getFileEncripted(String filename) {

        AssetManager assetManager = context.getAssets();
        InputStream in = null;
        File newFile = null;
        try {
            in = assetManager.open(filename);
            newFile = new File(context.getFilesDir(), filename + ".pem");
            if (newFile.exists()) return "";

            Log.d(TAG, "file not exist so create file " + filename, Log.SDK);

            return Encrypt.readEncryptedFile(in, newFile);

        } catch (Exception e) {
            Log.e("tag", e.getMessage(), Log.SDK);
        }
        return "";
    }

    /**
     * CALL HANDLE PART
     * Part which relate to the call
     */
    private synchronized void releaseResources() {
        Log.d(TAG, "releaseResources", Log.SDK);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        SoundManager.getInstance().stopSound();

        callingOnProgress = false;
        incomingCall = null;
        holdResources = false;
    }

    @Override
    public void adjustVolume(int direction, int flags) {
        boolean ringing = currentCall.isIncoming() && currentCall.isBeforeConfirmed();
        if (ringing) {
            silenceRinger();
        } else {
            if (direction == 0) {
                silenceRinger();
            } else {
                int stream_type = Compatibility.getInCallStream(
                        mediaManager.doesUserWantBluetooth());
                mediaManager.adjustStreamVolume(stream_type, direction, flags);
            }
        }
    }

    public void silenceRinger() {
        if (mediaManager != null) {
            mediaManager.stopRingAndUnfocus();
        }
    }

    /**
     * Fires timerTask once after 20 * 1000L = 20,000 ms; the long literal keeps the product a
     * long.
     */
    public void startRegTimer() {
        Log.d(TAG, "startRegTimer", Log.SDK);
        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 20 * 1000L);
    }

    /**
     * Also cancels the self-shutdown timer, so unregistering never leaves a pending hang-up.
     */
    public void stopRegTimer() {
        Log.d(TAG, "stopRegTimer", Log.SDK);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopSelfShutdown();
    }


    /**
     * Runs on the Timer thread. When no call exists by then, it unregisters; if the session was
     * incoming, it reports a missed call built from the stored call id, caller and timestamp. The
     * timestamp falls back to the current time when none is stored.
     */
    public void initializeTimerTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (currentCall == null) {
                    setRegistration(false);
                    if (callSession.isIncoming()) {
                        String callId = PreferencesManager.getString(R.string.ccs_call_id, "");
                        String callFrom = PreferencesManager.getString(R.string.ccs_call_from, "");
                        long callTime = Long.parseLong(PreferencesManager.getString(R.string.ccs_call_timestamp, String.valueOf(System.currentTimeMillis())));
                        Date callDate = new Date();
                        callDate.setTime(callTime);
                        MissedCall missedCall = new MissedCall(callId, callFrom, callDate);
                        IncomingCallHandler.getInstance().onMissedCall(missedCall);
                    }
                }
            }
        };
    }

    /**
     * Cancels any earlier shutdown first, so only the latest timer counts. After `time` ms it
     * hangs up only if the call is still before confirmation; callers pass 65000, which is 65
     * seconds.
     */
    private void startSelfShutdown(long time) {
        // If the call doesn't start finish it
        stopSelfShutdown();
        shutdownTimer = new Timer();
        shutdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (currentCall != null && currentCall.isBeforeConfirmed()) {
                    Log.d(TAG, "HangUp by local timer", Log.SDK, LogType.SIP);
                    hangUp();
                }
            }
        }, time);
    }

    public void stopSelfShutdown() {
        if (shutdownTimer != null) {
            shutdownTimer.cancel();
            shutdownTimer = null;
        }
    }

    /**
     * Skipped while regOnProgress is true; otherwise it delegates with this object as the
     * listener.
     */
    public void setRegistration(boolean renew) {
        Log.d(TAG, "setRegistration " + renew + " regOnProgress " + regOnProgress, Log.SDK);
        if (!regOnProgress) {
            Log.d(TAG, "setRegistration " + renew, Log.SDK);
            setRegistration(renew, this);
        }
    }

    /**
     * Changes registration only when the active state differs from renew: renew false while
     * registered unregisters, and renew true while registered does nothing. The listener is set
     * again before the change. A failure clears callingOnProgress so a new call can start.
     */
    public void setRegistration(final boolean renew, final SipAccountRegisterListener registerListener) {

        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {

                try {
                    if (account.getInfo().getRegIsActive() != renew) {
                        // In this case we force the listener in case it was destroyed...
                        account.setRegisterListener(registerListener);
                        account.setRegistration(renew);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), Log.SDK);
                    callingOnProgress = false;
                }
            }
        });
    }

    /**
     * Returns at once when holdResources is set. The Wi-Fi lock uses high-performance mode on
     * Gingerbread and later and is not reference counted, so one release frees it. It is acquired
     * only while Wi-Fi is obtaining an address or connected, but holdResources is set either way,
     * so no retry happens before releaseResources.
     */
    @SuppressLint("Wakelock")
    private synchronized void acquireResources() {
        if (holdResources) {
            return;
        }
        if (USE_PARTIAL_WAKE_LOCK) {
            PowerManager pman = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLock == null) {
                wakeLock = pman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.quasatec.android.client.service.CcsService");
                wakeLock.setReferenceCounted(false);
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
        WifiManager wman = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiLock == null) {
            int mode = WifiManager.WIFI_MODE_FULL;
            if (Compatibility.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
                mode = WifiManager.WIFI_MODE_FULL_HIGH_PERF;
            }
            wifiLock = wman.createWifiLock(mode, "com.quasatec.android.client.service.CcsService");
            wifiLock.setReferenceCounted(false);
        }
        if (!wifiLock.isHeld()) {
            WifiInfo winfo = wman.getConnectionInfo();
            if (winfo != null) {
                NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(winfo.getSupplicantState());
                if ((dstate == NetworkInfo.DetailedState.OBTAINING_IPADDR || dstate == NetworkInfo.DetailedState.CONNECTED) && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
        }
        holdResources = true;
    }

    /**
     * Runs once per call, starts the 65-second shutdown timer, then opens the call screen through
     * the implicit action "<package>.INCALL". FLAG_ACTIVITY_NEW_TASK lets a non-activity context
     * start it.
     */
    private synchronized void launchCallHandler() {
        if (launchCallActivity) {
            return;
        }
        Log.d(TAG, "launchCallHandler", Log.SDK, LogType.SIP);
        startSelfShutdown(65000);
        Intent intent = new Intent(CcsClient.getInstance().getConfiguration().getContext().getPackageName() + ".INCALL");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        launchCallActivity = true;
    }

    public void resetSipWakeLock() {
        sipWakeLock.reset();
    }

    /**
     * Built lazily and shared by every SipRunnable in this class, so SIP tasks run in the order
     * they were queued; setExecutor replaces it.
     */
    public SipServiceExecutor getExecutor() {
        if (mExecutor == null) {
            mExecutor = new SipServiceExecutor(this);
        }
        return mExecutor;
    }

    public void setExecutor(SipServiceExecutor mExecutor) {
        this.mExecutor = mExecutor;
    }

    /**
     * Clearing the call also lets launchCallHandler open the call screen again.
     */
    public void setCurrentCall(DefaultCall currentCall) {
        this.currentCall = currentCall;
        if (currentCall == null) {
            launchCallActivity = false;
        }
    }

    public DefaultCall getCurrentCall() {
        return currentCall;
    }

    @Override
    public CallClient onnetCall(String user, boolean isUsername, OnCallListener callListener) {
        if (isUsername) {
            user = "#*" + PreferencesManager.getString(R.string.ccs_partner_id, "") + user;
        }
        this.number = user;
        this.callListener = callListener;
        this.srtp = true;
        Log.d(TAG, "Make call " + this.number, Log.SDK);
        callListener.onCallStarted();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_CALL, REQUEST_CALL);
            } else {
                call(this.number, srtp);
            }
        } else {
            call(this.number, srtp);
        }
        return this;
    }

    @Override
    public CallClient onnetCall(String user, OnCallListener callListener) {
        user = "##" + PreferencesManager.getString(R.string.ccs_partner_id, "") + user;
        return onnetCall(user, false, callListener);
    }

    @Override
    public CallClient offnetCall(String number, OnCallListener callListener) {
        this.callListener = callListener;
        this.number = number;
        srtp = PreferencesManager.getBoolean(R.string.ccs_srtp_pref, true);
        Log.d(TAG, "Make call " + this.number, Log.SDK);
        callListener.onCallStarted();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, PERMISSIONS_CALL, REQUEST_CALL);
            } else {
                call(this.number, srtp);
            }
        } else {
            call(this.number, srtp);
        }
        return this;
    }

    /**
     * Marks the session outgoing and queues a task that waits 2 seconds. If an account exists, the
     * task applies the SRTP choice and checks registration, and it dials only when registered. If
     * the account is not registered, or there is no account, it clears callingOnProgress and
     * registers (adding the account first when needed); onRegistered then calls this method again.
     */
    private void call(final String number, final boolean srtp) {
        if (!configuration.isEnableVoice()) {
            Log.i(TAG, ErrorType.VOICE_SERVICE_NOT_ENABLE.getDescription(), Log.SDK, LogType.SIP);
            return;
        }
        if (!created) {
            throw new IllegalStateException("Library not created");
        }
        if (callingOnProgress) {
            Log.d(TAG, "cancel call callingOnProgress true", Log.SDK);
            return;
        }
        callingOnProgress = true;
        callSession.setIsIncoming(false);
        callSession.setDisplayName(number);
        callSession.setNumber(number);
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                try {
                    Thread.sleep(2000);
                    if (hasSomeActiveAccount) {
                        if (srtp) {
                            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
                        } else {
                            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
                        }
                        account.modify(accCfg);
                        boolean regIsActive = account.getInfo().getRegIsActive();
                        if (regIsActive) {
                            Log.d(TAG, "call " + number + " callingOnProgress " + callingOnProgress + " srtp " + accCfg.getMediaConfig().getSrtpUse(), Log.SDK);

                            // Checked again after the sleep because hangUp may have cleared the
                            // flag in the meantime, which cancels the dial.
                            if (!callingOnProgress) {
                                return;
                            }
                            // -1 marks a call that has no pjsua call id yet; the id comes with
                            // makeCall.
                            currentCall = new DefaultCall(DefaultCallClient.this, account, mediaManager, -1, endpoint, false);
                            CallOpParam param = new CallOpParam();

                            CallSetting setting = param.getOpt();
                            setting.setAudioCount(1);
                            setting.setVideoCount(0);

                            // Ports come from preferences, with the usual SIP defaults of 5061 for
                            // TLS and 5060 otherwise.
                            String port = "";
                            if (configuration.getTransport() == Configuration.TRANSPORT_TLS) {
                                port = PreferencesManager.getString(R.string.ccs_port_tls, "5061");
                            } else {
                                port = PreferencesManager.getString(R.string.ccs_port_udp_tcp, "5060");
                            }

                            String buddy_uri = SipUri.generateBuddyUri(number, PreferencesManager.getString(R.string.ccs_sip_server_pref, context.getString(R.string.ccs_sip_server)), port);
                            try {
                                Log.d(TAG, "Calling " + buddy_uri, Log.SDK, LogType.SIP);
                                currentCall.makeCall(buddy_uri, param);
                                SoundManager.getInstance().playSound(R.raw.callsetup_single_tone, true);
                                startSelfShutdown(65000);
                            } catch (Exception e) {
                                // Deletes the native call and clears the current call, which also
                                // lets the call screen launch again.
                                currentCall.delete();
                                setCurrentCall(null);
                                callingOnProgress = false;
                                e.printStackTrace();
                            }

                        } else {
                            callingOnProgress = false;
                            // regIsActive is false here, so this asks for registration.
                            setRegistration(!regIsActive);
                        }
                    } else {
                        callingOnProgress = false;
                        // The SRTP flag becomes the account's SRTP mode, either mandatory or
                        // disabled.
                        addAccount(configuration, false, srtp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callingOnProgress = false;
                }
            }
        });
    }

    /**
     * Called when a push notification is received
     */
    public void initiateIncomingCall() {
        if (onPush) {
            Log.d(TAG, "onPush true return", Log.SDK);
            return;
        }
        onPush = true;
        srtp = true;
        callSession.setIsIncoming(true);
        Log.d(TAG, "initiateIncomingCall", Log.SDK, LogType.SIP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            launchCallHandler();
        }
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                try {
                    Log.d(TAG, "has some account " + hasSomeActiveAccount, Log.SDK);
                    if (hasSomeActiveAccount) {
                        if (srtp) {
                            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY);
                        } else {
                            accCfg.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
                        }
                        account.modify(accCfg);
                        Log.d(TAG, "is account reg active ? " + account.getInfo().getRegIsActive(), Log.SDK);
                        if (!account.getInfo().getRegIsActive()) {
                            setRegistration(true);
                        }
                    } else {
                        addAccount(configuration, true, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onIncomingCall(DefaultCall call) {
        Log.d(TAG, "got invite call", Log.SDK, LogType.SIP);
        onPush = false;
        incomingCall = call;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Log.d(TAG, "VERSION_CODES >= M activity " + activity, Log.SDK);
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission not grandted RequestPermissions ", Log.SDK);
                ActivityCompat.requestPermissions(activity, PERMISSIONS_CALL, REQUEST_CALL);
            } else {
                handleIncomingCall(call);
            }
        } else {
            handleIncomingCall(call);
        }
    }

    /**
     * If a call already exists, the new one is rejected with 486 Busy Here. Otherwise it sends 180
     * Ringing, starts the ringtone and becomes currentCall. Any other exception ends the session
     * for the listener.
     */
    private void handleIncomingCall(final DefaultCall call) {
        Log.d(TAG, "handleIncomingCall", Log.SDK);
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {
                try {
                    CallOpParam param = new CallOpParam();
                    Log.d(TAG, "doRun", Log.SDK);
                    if (currentCall != null) {
                        Log.d(TAG, "Current call !=null send PJSIP_SC_BUSY_HERE " + call.getInfo().getCallIdString(), Log.SDK, LogType.SIP);
                        param.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE);
                        try {
                            call.hangup(param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Log.d(TAG, "Answer with PJSIP_SC_RINGING and launchCallHandler", Log.SDK, LogType.SIP);
                        //Answer with ringing
                        param.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING);
                        try {
                            call.answer(param);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mediaManager.startRing();
                        currentCall = call;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            // Really launch the call handler if possible. See initiateIncomingCall
                            launchCallHandler();
                        }
                    }
                } catch (Exception e) {
                    if (callStateListener != null) {
                        callStateListener.onCallEnded(callSession);
                    }
                }
            }
        });
    }

    @Override
    public void answerCall() {
        if (currentCall == null) {
            return;
        }
        getExecutor().execute(new SipRunnable() {
            @Override
            protected void doRun() throws SameThreadException {

                CallOpParam prm = new CallOpParam();
                prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                try {
                    currentCall.answer(prm);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), Log.SDK, LogType.SIP);
                    if (callStateListener != null) {
                        callStateListener.onCallEnded(currentCall.getCallSession());
                    }
                    setCurrentCall(null);
                    mediaManager.stopRing();
                    SoundManager.getInstance().stopSound();
                    mediaManager.unsetAudioInCall();
                }
                stopSelfShutdown();
            }
        });
    }

    @Override
    public void hangUp() {
        Log.i(TAG, "HangUpCall", Log.SDK);
        onPush = false;
        callingOnProgress = false;
        launchCallActivity = false;
        callSession.reset();
        WebApiManager.getIntance().releasePoolUser(configuration);

        if (currentCall == null) {
            if (callStateListener != null) {
                callStateListener.onCallEnded(callSession);
            }
        } else {
            getExecutor().execute(new SipRunnable() {

                @Override
                protected void doRun() throws SameThreadException {
                    try {
                        CallOpParam prm = new CallOpParam();
                        if (currentCall.getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                            // We have a call in progress -> hangup
                            prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK);
                        } else if (currentCall.getInfo().getRole() == pjsip_role_e.PJSIP_ROLE_UAS) {
                            // We have an incoming call
                            prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
                        } else {
                            // else cancel the call
                            prm.setStatusCode(pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED);
                        }
                        currentCall.hangup(prm);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), Log.SDK);
                        if (callStateListener != null) {
                            callStateListener.onCallEnded(currentCall.getCallSession());
                        }
                        setCurrentCall(null);
                        mediaManager.stopRing();
                        SoundManager.getInstance().stopSound();
                        mediaManager.unsetAudioInCall();
                        setRegistration(false);
                    }
                }
            });
        }
    }

    @Override
    public void setHold() {
        if (currentCall == null) {
            return;
        }
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                CallOpParam prm = new CallOpParam(true);
                try {
                    currentCall.setHold(prm);
                    if (callStateListener != null) {
                        callStateListener.onHold(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void unHold() {
        if (currentCall == null) {
            return;
        }
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                CallOpParam param = new CallOpParam(true);
                param.getOpt().setFlag(1);
                try {
                    currentCall.reinvite(param);
                    if (callStateListener != null) {
                        callStateListener.onHold(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void dialDtmf(final int code) {
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                try {
                    currentCall.dialDtmf(code);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void muteCall(final boolean on) {
        if (currentCall == null) {
            return;
        }
        getExecutor().execute(new SipRunnable() {

            @Override
            protected void doRun() throws SameThreadException {
                try {
                    Log.d(TAG, "Mute " + on, Log.SDK, LogType.INCOMING_CALL);
                    int state = on ? 1 : 0;
                    currentCall.setMute(state);
                    mediaManager.toggleMute(state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void setSpeaker(boolean on) {
        if (currentCall == null) {
            return;
        }
        if (created && mediaManager != null) {
            try {
                if (on) {
                    mediaManager.setSpeakerphoneOn(on);
                    currentCall.callMode(1);
                } else {
                    mediaManager.setSpeakerphoneOn(on);
                    currentCall.callMode(2);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setOnCallStateListener(OnCallStateListener callStateListener) {
        this.callStateListener = callStateListener;
        Log.d(TAG, "setOnCallStateListener " + callStateListener, Log.SDK);
        if (!configuration.isEnableVoice()) {
            callStateListener.onCallEnded(callSession);
        }
    }

    public OnCallStateListener getCallStateListener() {
        return callStateListener;
    }

    public void setCallSession(CallSession callSession) {
        this.callSession = callSession;
    }

    @Override
    public CallSession getCallSession() {
        return callSession;
    }

    public void setCallingOnProgress(boolean callingOnProgress) {
        this.callingOnProgress = callingOnProgress;
    }

    //LISTENER
    @Override
    public void onRegistered() {
        acquireResources();
        startRegTimer();
        if (!callSession.isIncoming()) {
            Log.d(TAG, "Make call on account registered", Log.SDK);
            call(number, srtp);
        }
    }

    @Override
    public void onUnRegistered() {
        releaseResources();
        stopRegTimer();
        onPush = false;
        if (callStateListener != null) {
            callStateListener.onCallEnded(callSession);
        }

        if (configuration.isAnonymous()) {
            getExecutor().execute(new SipRunnable() {
                @Override
                protected void doRun() throws SameThreadException {
                    account.delete();
                    hasSomeActiveAccount = false;
                    WebApiManager.getIntance().releasePoolUser(configuration);
                }
            });
        }
    }

    @Override
    public void onRegisterFailed(String reason) {
        clearAccount();
        WebApiManager.getIntance().releasePoolUser(configuration);
        releaseResources();
        stopRegTimer();
        onPush = false;
        Log.e(TAG, "onRegisterFailed " + reason + " callStateListener " + callStateListener, Log.SDK);
        if (callStateListener != null) {
            callStateListener.onCallEnded(callSession);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CALL) {
            if (PermissionUtil.verifyCallPermissions(permissions, grantResults)) {
                // permission was granted, resume the pending call
                if (callSession.isIncoming() && incomingCall != null) {
                    handleIncomingCall(incomingCall);
                } else {
                    if (srtp) {
                        onnetCall(number, false, callListener);
                    } else {
                        offnetCall(number, callListener);
                    }
                }
            }
        }
    }

    /**
     * Only the one-argument setRegistration reads this flag.
     */
    public void setRegOnProgress(boolean regOnProgress) {
        this.regOnProgress = regOnProgress;
    }

    /**
     * Must be set before onnetCall, offnetCall or onIncomingCall on Android M and later, because
     * their permission checks and requests use this activity.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
}
