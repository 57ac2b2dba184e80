/*
 * Holds the SDK settings shared by the client and its modules, set through chaining setters that
 * return this. save writes them to shared preferences through PreferencesManager, load reads the
 * stored ids, password, certificate and transport back, and reset wipes both the fields and the
 * whole preferences file. The client changes one instance in place during start, prepare and stop.
 */
package com.quasatec.android.client;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;

import com.quasatec.android.client.utils.PreferencesManager;

/** Configuration is a class that holds information about all used settings for SDK, such as
 * PartnerID, USER ID, Password and GCMToken.
 * Configuration not depend from modules and represents data for all of them.
 */
public class Configuration {
	public static final String TAG = Configuration.class.getSimpleName();

	/** Indicates that UDP transport will be used by default. */
	public static final int TRANSPORT_UDP = 0;

	/** Indicates that TCP transport will be used by default. */
	public static final int TRANSPORT_TCP = 1;

	/** Indicates that TLS transport will be used by default. */
	public static final int TRANSPORT_TLS = 2;

	/** Indicates that TLS transport will be used by default. */
	public static final int TRANSPORT_DEFAULT = TRANSPORT_TLS;

	/** Application context. */
	private Context context;
	/** Service that starts using SDK. */
	private Service service;

	/** Provided certificate (required for auth on Messaging Server). 
	 * Optional. */
	private String certificate;
	/** Current session id string if available. */
	private String sessionId;
	/** PartnerID string. */
	private String partnerId;
	/** The partner key assigned to each partner. */
	private String partnerKey;
	/** Mandatory. User login. */
	private String userId;
	/** A pool user to be used to check partner's availability. */
	private String poolUserId;
	/** Mandatory. User password. */
	private String password;
	/** Token used for PUSH notifications. */
	private String deviceToken;
	/** Transport that will be used by default. Default value is TLS. */
	private int transport = TRANSPORT_DEFAULT;
	/** Is current auth mode is anonymous or not. */
	private boolean anonymous;

	/** Is true if SDK uses Voice module. */
	private boolean enableVoice;
	/** Is true if SDK uses Messaging module. */
	private boolean enableMessaging;

	/** Constructs configuration with the service and its application context.
	 * @param context Service that starts using SDK.
	 */
	public Configuration(Service context) {
		// The service is kept for the running-service check in isStarted, and its application
		// context for resources and system services, so the stored context is not tied to an
		// activity.
		service = context;
		this.context = context.getApplicationContext();
	}

	/** Returns context. */
	public Context getContext() {
		return context;
	}
	/** Returns UserID (for authentification) string. */
	public String getUserId() {
		return userId;
	}

	/** Returns assigned number to application. */
	public String getPartnerId() {
		return partnerId;
	}

	/** Returns partner key. */
	public String getPartnerKey() {
		return partnerKey;
	}

	/** Returns user password to be used in provisioning and auth. */
	public String getPassword() {
		return password;
	}

	/** Used to retrieve current session id string.
	 * Field used in determine how user authentificates on server.
	 * @return Current session id or null if field was not set.
	 */
	public String getSessionId() {
		return sessionId;
	}

	/** A pool user to be used to check partner's availability. */
	public String getPoolUserId() {
		return poolUserId;
	}

	/** Return security certificate that used to authenticate in current
	 * Parnter ID.
	 */
	public String getCertificate() {
		return certificate;
	}

	/** Returns device token used for PUSH notifications. */
	public String getDeviceToken() {
		return deviceToken;
	}

	/** Returns transport used in Voice Module. */
	public int getTransport() {
		return transport;
	}

	/** Returns true if client is in anonymous mode.
	 */
	public boolean isAnonymous() {
		return anonymous;
	}

	/** Returns true if Voice module is enable for use.*/
	public boolean isEnableVoice() {
		return enableVoice;
	}

	/** Returns true if Messaging module is enable for use.*/
	public boolean isEnableMessaging() {
		return enableMessaging;
	}

	/** Returns service that started SDK. */
	public Service getService() {
		return service;
	}

	/** Sets provided certificate. Required for auth on Messaging Server. */
	public Configuration certificate(String certificate) {
		this.certificate = certificate;
		return this;
	}

	/** Used to fill currentSessionId field with appropriate string as value.
	 * Field used in determine how user authentificates on server.
	 * @return Reference to this Configuration object.
	 */
	public Configuration sessionId(String currentSessionId) {
		this.sessionId = currentSessionId;
		return this;
	}

	/** Used to fill partnerId field with appropriate string as value.
	 *  @return Reference to this Configuration object.
	 */
	public Configuration partnerId(String partnerId) {
		this.partnerId = partnerId;
		return this;
	}

	/** Used to fill partnerKey field with appropriate value. An assigned key to each partner account. */
	public Configuration partnerKey(String partnerKey) {
		this.partnerKey = partnerKey;
		return this;
	}

	/** Used to fill userId field with appropriate value. */
	public Configuration userId(String userId) {
		this.userId = userId;
		return this;
	}

	/** Used to fill poolUserId field with appropriate value. Will be used to check a
	 * partner's availability.
	 */
	public Configuration poolUserId(String poolUserId) {
		this.poolUserId = poolUserId;
		return this;
	}

	/** Used to fill password field with appropriate string as value. Optional */
	public Configuration password(String password) {
		this.password = password;
		return this;
	}

	/** Sets device token. */
	public Configuration deviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
		return this;
	}

	/** Change transport type used in module Voice.
	 * <p>Transports:
	 * <ul>
	 * <li>UDP
	 * <li>TCP
	 * <li>TLS
	 * </ul>
	 * @param transport Transport type.
	 * @return Reference to this Configuration object.
	 * @see Configuration#TRANSPORT_UDP
	 * @see Configuration#TRANSPORT_TCP
	 * @see Configuration#TRANSPORT_TLS
	 */
	public Configuration transport(int transport) {
		// Stored unchecked, so numbers other than the three TRANSPORT constants are kept as given.
		this.transport = transport;
		return this;
	}

	/** Used to enable/disable Voice module. */
	public Configuration enableVoice(boolean enable) {
		enableVoice = enable;
		return this;
	}

	/** Used to enable/disable Messaging module. */
	public Configuration enableMessaging(boolean enable) {
		enableMessaging = enable;
		return this;
	}

	/**
	 * Set by start (false) and startClickToCall (true); it is neither saved nor loaded.
	 */
	public Configuration anonymous(boolean anonymous) {
		this.anonymous = anonymous;
		return this;
	}

	/** Writes fields to SharedPreference file; null session, partner, user ids and password are skipped. */
	public void save() {
		// Null ids and password are skipped, so a saved value survives until reset. Certificate,
		// transport and the module flags are always written, a null certificate included, while
		// deviceToken, partnerKey, poolUserId and anonymous are never stored.
		if (sessionId != null) {
			PreferencesManager.setString(R.string.ccs_session_id, sessionId);
		}
		if (partnerId != null) {
			PreferencesManager.setString(R.string.ccs_partner_id, partnerId);
		}
		if (userId != null) {
			PreferencesManager.setString(R.string.ccs_user_id, userId);
		}
		if (password != null) {
			PreferencesManager.setString(R.string.ccs_password, password);
		}
		PreferencesManager.setString(R.string.ccs_certificate, certificate);
		PreferencesManager.setInt(R.string.ccs_transport, transport);
		PreferencesManager.setBoolean(R.string.ccs_voice, enableVoice);
		PreferencesManager.setBoolean(R.string.ccs_messaging, enableMessaging);
	}
	
	public void load() {
		// An empty or missing stored string counts as unset and keeps the current field, so a
		// value set in code is replaced only by a non-empty stored one; for example, a stored user
		// id of "" leaves userId as it was.
		if (!PreferencesManager.getString(context.getString(R.string.ccs_partner_id), "").isEmpty()) {
			partnerId = PreferencesManager.getString(context.getString(R.string.ccs_partner_id), "");
		}
		
		if (!PreferencesManager.getString(context.getString(R.string.ccs_session_id), "").isEmpty()) {
			sessionId = PreferencesManager.getString(context.getString(R.string.ccs_session_id), "");
		}
		
		if (!PreferencesManager.getString(context.getString(R.string.ccs_user_id), "").isEmpty()) {
			userId = PreferencesManager.getString(context.getString(R.string.ccs_user_id), "");
		}
		
		if (!PreferencesManager.getString(context.getString(R.string.ccs_password), "").isEmpty()) {
			password = PreferencesManager.getString(context.getString(R.string.ccs_password), "");
		}
		
		if (!PreferencesManager.getString(context.getString(R.string.ccs_certificate), "").isEmpty()) {
			certificate = PreferencesManager.getString(context.getString(R.string.ccs_certificate), "");
		}
		// Falls back to the current transport when nothing is stored; the module flags written by
		// save are not read back.
		transport = PreferencesManager.getInt(R.string.ccs_transport, transport);
	}
	
	public void reset() {
		// Only these five fields are cleared; transport, the module flags, deviceToken,
		// partnerKey, poolUserId and anonymous keep their values.
		partnerId = null;
		userId = null;
		sessionId = null;
		password = null;
		certificate = null;
		// clear empties the whole preferences file, including ccs_initialized, and commit writes
		// it synchronously before stop and destroy end the process.
		SharedPreferences.Editor editor = PreferencesManager.getSharedPreferences().edit();
		editor.clear();
		editor.commit();
	}
}
