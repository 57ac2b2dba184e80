/*
 * Central SDK client that a service constructs and that then serves as the process-wide singleton
 * through getInstance. It keeps a registry of manager objects and caches, per interface type, the
 * managers that implement it, so lifecycle events (load, initialized, configuration changed,
 * timer, close) reach only matching managers. After construction, onServiceStarted runs onLoad on
 * a single background thread, then moves to the UI handler to run onInitialized, which starts a
 * one-second repeating timer. start and startClickToCall write credentials into the shared
 * Configuration and hand off to WebApiManager. stop and destroy close the managers, clear stored
 * state and end the process.
 */
package com.quasatec.android.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;

import com.quasatec.android.client.call.CallClient;
import com.quasatec.android.client.call.DefaultCallClient;
import com.quasatec.android.client.call.listener.CallbackResults;
import com.quasatec.android.client.call.listener.OnCallListener;
import com.quasatec.android.client.messaging.common.listener.UIListener;
import com.quasatec.android.client.messaging.internal.account.AccountManager;
import com.quasatec.android.client.messaging.internal.connection.OnTimerListener;
import com.quasatec.android.client.messaging.internal.listener.BaseManagerInterface;
import com.quasatec.android.client.messaging.internal.listener.OnCloseListener;
import com.quasatec.android.client.messaging.internal.listener.OnConfigurationChangedListener;
import com.quasatec.android.client.messaging.internal.listener.OnInitializedListener;
import com.quasatec.android.client.messaging.internal.listener.OnLoadListener;
import com.quasatec.android.client.utils.Encrypt;
import com.quasatec.android.client.utils.Log;
import com.quasatec.android.client.utils.PreferencesManager;
import com.quasatec.android.client.utils.Utils;
import com.quasatec.android.client.utils.WebApiManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

/** Class that represents client of ChatConnect SDK. <br>
 * This class used for creation, initialization and shutdown of SDK chain. Works on top of
 * Messaging Service of Android application. Client represent root object through which SDK
 * functions can be accessed.
 *
 * <p>All application requests to SDK should be performed through client.
 */
public class CcsClient implements CcsClientInt {
	private static String TAG = CcsClient.class.getSimpleName();

	/** Prefix used in logging. */
	public static final String COMMON_LOG_PREFIX = "[[common]]";
	/** Prefix used in Chat Module logging. */
	public static final String CHAT_LOG_PREFIX = "[[chat]]";

	/** Instance of CcsClient singleton. */
	private static CcsClient instance;
	/** Reference on configuration. */
	private Configuration configuration;
	/** Executor service that used to make import modules initializations. */
	private ExecutorService backgroundExecutor;
	
	/** Handler for UI thread actions. */
	private Handler handler;
	/** Timer runnable. */
	private final Runnable timerRunnable = new Runnable() {
		/** Executes all listeners intended for timer. */
		public void run() {
			/* Distribute onTimer event. */
			for (OnTimerListener listener : getManagers(OnTimerListener.class)) {
				// Each tick calls the OnTimerListener managers in registration order; afterwards
				// the runnable posts itself again 1000 ms later unless closing or saveMode is set,
				// so the timer repeats on the UI handler until one of those flags stops it.
				listener.onTimer();
			}
			/* If client is not closing right now and should not run in save mode - repeat timer. */
			if (!closing && !saveMode)
				startTimer();
		}
	};

	/** List to store UI handling listeners. */
	private Map<Class<? extends UIListener>, Collection<? extends UIListener>> uiListeners;
	/** List to store manager listeners. */
	private Map<Class<? extends BaseManagerInterface>, Collection<? extends BaseManagerInterface>> managerInterfaces;
	/** List of registered managers. */
	private ArrayList<Object> registeredManagers;

	/** Future reference for initialization. */
	private Future<Void> loadFuture;
	/** Is true if service started previously. */
	private boolean serviceStarted;
	/** Is client in save mode. */
	private boolean saveMode = false;
	/** Is true if client is closing. */
	private boolean closing;
	/** Is true if client is closed. */
	private boolean closed;

	/** Reference for call client. */
	private DefaultCallClient callClient;
	
	/** True if initialized. */
	private boolean initialized;

	private static String DEFAULT_LOG_NAME = "ccslog.log";

	/** Return true if client is started initialized. */
	public static boolean isInitialized() {
		// Reads the persisted ccs_initialized flag rather than the instance field initialized, so
		// it can be asked before any client exists; Configuration.reset clears the whole
		// preferences file and with it this flag.
		return PreferencesManager.getBoolean(R.string.ccs_initialized, false);
	}

	/** Returns configuration used in client.
	 * @return Configuration instance.
	 */
	public Configuration getConfiguration() {
		return configuration;
	}

	/** Sets configuration used in client, saves it and notifies managers. */
	public void ConfigurationChange(Configuration config) {
		// The new object replaces the old one before saving and notifying, so getConfiguration
		// already returns it when listeners run; save skips null ids, so this cannot clear values
		// stored earlier.
		configuration = config;
		config.save();
		onConfigurationChanged(configuration);
	}

	/** Return call client.
	 *
	 * Call client can be used to access all call functionalities. You can check
	 * START status through method <i>isStarted</i>.
	 *
	 * @param activity Activity that supports call functionalities.
	 * @return CallClient instance.
	 */
	public CallClient getCallClient(Activity activity) {
		// Every call returns the same DefaultCallClient built in the constructor and rebinds it to
		// the given activity, so the most recent caller's activity is the one it holds.
		callClient.setActivity(activity);
		return callClient;
	}


	/** Return MessageClient. */
	public MessageClient getMessageClient() {
		// Delegates to MessageClient's own singleton; this client keeps no reference to it.
		return MessageClient.getInstance();
	}


	/** Starts Voice and Chat Modules.
	 *
	 * @param user - partner UserId.
	 * @param password Use null if not used.
	 * @param gcm_token GCM Token.
	 * @param callback Listener of initialization results.
	 */
	public void start(String user, String password, String gcm_token,  CallbackResults callback) {
		// A missing callback fails fast with IllegalStateException before any configuration field
		// is changed.
		if (callback == null) {
			throw new IllegalStateException("Start client listener must implemented first");
		}
		// Credentials are written into the shared configuration in place; anonymous(false) and the
		// false flag mark a named login, as opposed to the anonymous one in startClickToCall.
		configuration.userId(user).password(password).deviceToken(gcm_token);
		configuration.anonymous(false);
		WebApiManager.getIntance().initialization(configuration, false, callback);
	}

	/** Initializes anonymously and then places an offnet call to the given number.
	 *
	 * @param number Destination number.
	 * @param callListener Listener of call states.
	 */
	@Override
	public void startClickToCall(final Activity activity, String user, String password, String gcm_token, final String number,
			final OnCallListener callListener) {
		// Checked first so that nothing in the configuration changes when the listener is missing.
		if (callListener == null) {
			throw new IllegalStateException("OnCallListener must implemented first");
		}
		configuration.userId(user).password(password).deviceToken(gcm_token);
		// The call is placed only from onSuccess, so a failed initialization reaches the listener
		// as onCallFailed with the same ErrorType, and no call is attempted.
		configuration.anonymous(true);
		WebApiManager.getIntance().initialization(configuration, true, new CallbackResults() {
			
			@Override
			public void onSuccess() {
				Log.d(TAG, "onSuccess", Log.SDK);
				// Runs only after initialization succeeded; getCallClient rebinds the shared call
				// client to the activity captured here.
				getCallClient(activity).offnetCall(number, callListener);
			}
			
			@Override
			public void onFailed(ErrorType errorType) {
				Log.e(TAG, errorType.toString(), Log.SDK);
				callListener.onCallFailed(errorType);
			}
		});
	}

	/** Returns true if SDK is started. */
	public boolean isStarted() {
		// Counts as started only when the configured service is running, partner and user ids are
		// set and the stored initialized flag is true; for example, a running service with a null
		// user id still gives false.
		ActivityManager manager = (ActivityManager) getConfiguration().getContext().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches by fully qualified class name, so a different service class with the same
			// simple name does not count.
			if (configuration.getService().getClass().getName().equals(service.service.getClassName())) {
				Log.d(TAG, "check", Log.SDK);

				if (configuration.getPartnerId() == null) {
					return false;
				}
				if (configuration.getUserId() == null) {
					return false;
				}
				return PreferencesManager.getBoolean(R.string.ccs_initialized, false);
			}
		}
		return false;
	}
	/** Creates client with specified configuration.
	 *
	 * @param config Configuration instance.
	 * @param loggingEnabled Is logging enabled; if false, logging is turned off.
	 */
	public CcsClient(Configuration config, boolean loggingEnabled) {
		// The static instance is replaced on every construction, so getInstance returns the most
		// recently built client.
		configuration = config;
		instance = this;
		// new Handler() binds to the Looper of the constructing thread, so runOnUiThread, the
		// timer and onInitialized all run on that thread.
		handler = new Handler();
		callClient = new DefaultCallClient(configuration);
		uiListeners = new HashMap<Class<? extends UIListener>, Collection<? extends UIListener>>();
		managerInterfaces = new HashMap<Class<? extends BaseManagerInterface>, Collection<? extends BaseManagerInterface>>();
		registeredManagers = new ArrayList<Object>();
		// One daemon thread at minimum priority runs onLoad and every runInBackground task one at
		// a time in submission order, and it does not keep the process alive.
		backgroundExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {

			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "Background Executor Service");
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.setDaemon(true);
				return thread;
			}
		});
		serviceStarted = false;
		if (!loggingEnabled) {
			// Level 0 disables logging; when logging is enabled the level is left as Log already
			// has it.
			Log.setLogLevel(0);
		}
		// Runs last so that getConfiguration already returns the new configuration, whose context
		// supplies the resource array.
		loadManagersClass();
	}

	/** Return client instance. */
	public static CcsClient getInstance() {
		return instance;
	}
	
	/** Loads every manager class listed in the managers resource array. */
	private void loadManagersClass() {
		// Each name in R.array.managers is loaded with Class.forName, which also runs that class's
		// static initializer; a name that cannot be found aborts construction with
		// RuntimeException.
		TypedArray managers = getConfiguration().getContext().getResources().obtainTypedArray(R.array.managers);
		for (int i = 0; i < managers.length(); i++) {
			try {
				Class.forName(managers.getString(i));
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		// Releases the TypedArray; this step is skipped if a lookup throws first.
		managers.recycle();
	}

	/** Called when service starts from any context. There can be multiple calls of this method. */
	public void onServiceStarted() {
		Log.d(TAG, COMMON_LOG_PREFIX + " onServiceStarted", Log.SDK);
		// Repeated starts return here, so loading and initialization happen at most once per
		// client.
		if (serviceStarted) {
			return;
		}
		serviceStarted = true;
		// onLoad runs on the background thread, and the finally block posts to the UI thread
		// whether or not onLoad threw.
		loadFuture = backgroundExecutor.submit(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				try {
					onLoad();
				}
				finally {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							try {
								// get() waits for this task to finish and rethrows an onLoad
								// failure wrapped in RuntimeException on the UI thread, so
								// onInitialized runs only after a successful load.
								loadFuture.get();
							}
							catch (InterruptedException e) {
								throw new RuntimeException(e);
							}
							catch (ExecutionException e) {
								throw new RuntimeException(e);
							}
							onInitialized();
						}
					});
				}
				return null;
			}
		});
	}

	/** Called when service destructs from any context. There can be multiple calls of this method. */
	private void onServiceDestroy() {
		Log.d(TAG, COMMON_LOG_PREFIX + " onServiceDestroy", Log.SDK);
		// While closed is false, every call reaches onClose again.
		if (closed) {
			return;
		}

		onClose();
	}

	/** Call every manager listener that implements onLoad. */
	private void onLoad() {
		Log.d(TAG, COMMON_LOG_PREFIX + " onLoad", Log.SDK);
		// Runs on the background executor thread, not the UI thread.
		for (OnLoadListener listener : getManagers(OnLoadListener.class)) {
			listener.onLoad();
		}
	}

	/** Call every manager listener that implements onInitialized. */
	private void onInitialized() {
		Log.d(TAG, COMMON_LOG_PREFIX + " onInitialized", Log.SDK);
		for (OnInitializedListener listener : getManagers(OnInitializedListener.class)) {
			listener.onInitialized();
		}
		// The flag is set only after every listener has run; the first timer tick follows 1000 ms
		// later.
		initialized = true;
		startTimer();
	}

	/** Call every manager listener that implements onConfigurationChanged. */
	protected void onConfigurationChanged(Configuration configuration) {
		Log.d(TAG, COMMON_LOG_PREFIX + " onConfigurationChanged Configuration " + configuration,
				Log.SDK);
		for (OnConfigurationChangedListener listener : getManagers(OnConfigurationChangedListener.class)) {
			listener.onConfigurationChanged(configuration);
		}
	}

	/** Call every manager listener that implements onClose. */
	private void onClose() {
		Log.d(TAG, COMMON_LOG_PREFIX + " onClose", Log.SDK);

		// Walks the raw registry rather than the typed cache, so it also reaches managers added
		// after a typed lookup was cached.
		for (Object manager : getManagers()) {
			if (manager instanceof OnCloseListener) {
				((OnCloseListener) manager).onClose();
			}
		}
	}

	/** Return all registered managers. */
	public ArrayList<Object> getManagers() {
		// Returns the live list itself, so callers see the registry directly and can change it.
		return registeredManagers;
	}

	/** Return typed managers that come through parameter. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends BaseManagerInterface> Collection<T> getManagers(Class<T> type) {
		// Once closed, every typed lookup is empty, which silences all manager events.
		if (closed) {
			return Collections.emptyList();
		}

		// Each type is computed once and cached as an unmodifiable collection; managers added
		// later with addManager are not in a collection already cached. For example, querying
		// OnLoadListener with managers A and B registered caches [A, B] from then on.
		Collection<T> typedManagers = (Collection<T>) managerInterfaces.get(type);
		if (typedManagers == null) {
			typedManagers = new ArrayList<T>();
			for (Object manager : registeredManagers) {
				if (type.isInstance(manager)) {
					typedManagers.add((T) manager);
				}
			}
			typedManagers = Collections.unmodifiableCollection(typedManagers);
			managerInterfaces.put(type, typedManagers);
		}
		return typedManagers;
	}

	/** Add typed manager to registry.
	 * @param manager Instance of manager.
	 */
	public void addManager(Object manager) {
		// The order of addition is the order of event delivery; the same object can be added twice
		// and then receives each event twice.
		registeredManagers.add(manager);
	}

	/** Get ui listeners collection. */
	public <T extends UIListener> Collection<T> getListeners(Class<T> listener) {
		// The result is a read-only view of the live list, so listeners added afterwards appear
		// through it.
		return Collections.unmodifiableCollection(getOrCreateListeners(listener));
	}

	/** Adds listener for some call events. */
	@SuppressWarnings("unchecked")
	public <T extends UIListener> void addListener(Class<T> listenerType, T listener) {
		// Creates the list on first use; duplicates are kept.
		getOrCreateListeners(listenerType).add(listener);
	}

	/** Removes listener for some call events. */
	@SuppressWarnings("unchecked")
	public <T extends UIListener> void removeListener(Class<T> listenerType, T listener) {
		// Removes one matching entry; removing an absent listener still creates an empty list for
		// that type.
		getOrCreateListeners(listenerType).remove(listener);
	}

	/** Get or create UI listeners of needed type. */
	@SuppressWarnings("unchecked")
	private <T extends UIListener> Collection<T> getOrCreateListeners(Class<T> listener) {
		Collection<T> typedListeners = (Collection<T>) uiListeners.get(listener);
		if (typedListeners == null) {
			typedListeners = new ArrayList<T>();
			uiListeners.put(listener, typedListeners);
		}
		return typedListeners;
	}

	public void stop() {
		// Managers are closed and the local account cleared before the server is told; however
		// deinitialization ends, the configuration and its stored preferences are cleared and the
		// process exits.
		onServiceDestroy();
		AccountManager.getInstance().clearAccount();
		WebApiManager.getIntance().deinitialization(configuration, new CallbackResults() {
			
			@Override
			public void onSuccess() {
				configuration.reset();
				kill(true);	
			}
			
			@Override
			public void onFailed(ErrorType errorType) {
				configuration.reset();
				kill(true);
			}
		});
	}
	public void destroy() {
		// Same teardown as stop without the server round trip; the process ends at once.
		onServiceDestroy();
		AccountManager.getInstance().clearAccount();
		configuration.reset();
		kill(true);
	}
	private void kill(boolean killSafely) {
		// Both callers pass true, so the process ends through System.exit(0); false would instead
		// kill this process by its own id.
		if (killSafely) {
			System.exit(0);
		}
		else {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** Runs Runnable in background thread. */
	public void runInBackground(final Runnable runnable) {
		// Shares the single background thread with onLoad, so tasks wait behind loading; an
		// Exception is logged here instead of being held in the discarded Future, and an Error is
		// not caught.
		backgroundExecutor.submit(new Runnable() {

			@Override
			public void run() {
				try {
					runnable.run();
				}
				catch (Exception e) {
					Log.e(TAG, e.toString(), Log.SDK);
				}
			}
		});
	}

	/** Runs Runnable in UI thread. */
	public void runOnUiThread(Runnable runnable) {
		handler.post(runnable);
	}

	/** Runs Runnable in UI thread. */
	public void runOnUiThreadDelay(Runnable runnable, long delay) {
		handler.postDelayed(runnable, delay);
	}

	/** Fires up timer. */
	private void startTimer() {
		// Posts a single tick 1000 ms ahead; repetition comes from timerRunnable posting itself
		// again.
		runOnUiThreadDelay(timerRunnable, 1000);
	}

	/** Appends partner id to user id.
	 * @exception IllegalStateException Will be thrown if client have empty partner id.
	 */
	public String appendWithPartnerId(String userId) {
		// A null partner id throws NullPointerException from isEmpty, and an empty one throws
		// IllegalStateException. With partner id "P1" and user id "42" the result is "P142".
		String partnerId = getConfiguration().getPartnerId();
		if (partnerId.isEmpty()) {
			throw new IllegalStateException();
		}

		return partnerId + userId;
	}

	/** Ignores part of id from string.
	 * @exception IllegalStateException Will be thrown if client have empty partner id.
	 */
	public String ignorePartnerIdFrom(String uniqueUserId) {
		String partnerId = getConfiguration().getPartnerId();
		if (partnerId.isEmpty()) {
			throw new IllegalStateException();
		}
		// Only a leading partner id is removed: with partner id "P1", "P142" becomes "42", while
		// "X42" is returned unchanged.
		return uniqueUserId.startsWith(partnerId) ?
				uniqueUserId.substring(partnerId.length(), uniqueUserId.length()) : uniqueUserId;
	}

	@Override
	public void signUp(JSONObject param, CallbackResults callback) {
		// Passes straight to WebApiManager; no configuration field is read or changed.
		WebApiManager.getIntance().register(param, callback);
	}
	
	/** Reads user id and encoded password from the uri and stores them in the configuration.
	 * The first four hex digits of the password give position and length of the key
	 * embedded in the rest of it.
	 */
	@Override
	public Configuration prepare(Uri data) {
		try {
			String userid = data.getQueryParameter("userid");
			String password = data.getQueryParameter("password");
				
			// Any failure here, such as a missing password or one too short for the prefix and
			// key, is caught below, and the configuration is returned unsaved.
			String hex = password.substring(0, 4);
			   
			// With prefix "0A05", pos comes from "0A" (10) and len from "05" (5).
			int pos = Utils.hex2decimal(hex.substring(0, 2));
			int len = Utils.hex2decimal(hex.substring(2, 4));
						
			// After the four prefix characters are dropped, the key is the len characters starting
			// at index pos of the rest; replace then removes every occurrence of it, leaving the
			// encoded password for AES_Decode.
			String key = password.substring(4, password.length()).substring(pos,pos + len);
			String encpass = password.substring(4, password.length()).replace(key, "");
			
			String plainPassword = Encrypt.AES_Decode(encpass, key);				
					    
			Log.d(TAG, "pos " + pos + " len " + len, Log.SDK);
			// A null userid or decoded password leaves the earlier value in place, and save still
			// persists the rest.
			if (userid != null)
				configuration.userId(userid);
			if (plainPassword != null)
				configuration.password(plainPassword);
			configuration.save();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return configuration;
	}
}
