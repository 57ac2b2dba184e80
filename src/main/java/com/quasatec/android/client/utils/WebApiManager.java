/*
 * Sends the SDK's JSON POST calls to a configurable web server through Volley and turns the
 * replies into CallbackResults outcomes or Configuration updates. Each instance reads the base URL
 * once, when it is built, and derives every endpoint URL from it. Most public methods build a
 * parameter object, wrap success and error handlers, and hand them to addPostRequest, which sets
 * the headers and retry policy before queuing. Success handlers read an embedded error object
 * whose code 0 means success. initialization can chain into getPoolUser, both push the updated
 * Configuration to CcsClient, and deinitialization clears the stored initialized flag.
 */
package com.quasatec.android.client.utils;

import android.content.Context;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quasatec.android.client.CcsClient;
import com.quasatec.android.client.Configuration;
import com.quasatec.android.client.ErrorType;
import com.quasatec.android.client.R;
import com.quasatec.android.client.call.listener.CallbackResults;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiManager {

    private static String TAG = WebApiManager.class.getSimpleName();

    /**
     * Taken from the client's shared Configuration when each instance is created. Field
     * initializers run before the constructor body, so the constructor can already use it to
     * resolve the base URL. Later calls use it for the package name, resource strings and headers.
     */
    private Context context = CcsClient.getInstance().getConfiguration().getContext();

    /**
     * Endpoint URLs are fixed per instance at construction, so a changed server preference only
     * takes effect for instances created afterwards.
     */
    private final String INITIALIZATION;
    private final String DEINITIALIZATION;
    private final String USER_SIGN_UP;
    private final String USER_PROFILE;
    private final String POOL_USER;
    private final String RELEASE_POOL_USER;
    private final String LIST_USER;
    private final String CHECK_USER_SESSION_VALIDATION;

    /**
     * Returns a fresh instance on every call rather than a cached one, so each caller re-reads the
     * server preference and context through the constructor.
     */
    public static WebApiManager getIntance(){
        return new WebApiManager();
    }

    private WebApiManager() {
        // A stored preference wins, and the bundled resource value is only the default when none
        // is stored. Paths are appended with no separator, so the base URL must supply the
        // trailing slash: a base ending in "api/" yields "api/sdk/initialization".
        String baseUrl = PreferencesManager.getString(R.string.ccs_web_server_pref, context.getString(R.string.ccs_web_server));
        INITIALIZATION = baseUrl + "sdk/initialization";
        DEINITIALIZATION = baseUrl + "sdk/deinitialization";
        USER_PROFILE = baseUrl + "sdk/user-profile";
        POOL_USER = baseUrl + "sdk/get-pool-user";
        USER_SIGN_UP = baseUrl + "sdk/user-sign-up";
        RELEASE_POOL_USER = baseUrl + "sdk/release-pool-user";
        LIST_USER = baseUrl + "sdk/list-user";
        // This is the only endpoint under internal/ rather than sdk/.
        CHECK_USER_SESSION_VALIDATION = baseUrl + "internal/im-sdk/session-info";
    }

    /**
     * Initial socket timeout in milliseconds, handed to the retry policy in addPostRequest.
     */
    public static final int REQUEST_TIMEOUT = 30000;

    /**
     * Sends a sign-up request with the caller's parameters plus platform and package name, and the
     * caller's JSONObject is changed in place. A reply with error.code 0 calls onSuccess, and any
     * other code becomes INIT_API_ERROR carrying the server's code and message.
     */
    public void register(JSONObject param, final CallbackResults listener) {
       Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    Log.d(TAG, response.toString(), Log.SDK);
                    JSONObject error = response.getJSONObject("error");
                    int code = error.getInt("code");

                    if (code == 0) {
                        listener.onSuccess();
                    } else {
                        listener.onFailed(ErrorType.INIT_API_ERROR.setCode(code).setDescription(error.getString("message")));
                    }
                } catch (JSONException e) {
                    // If the reply lacks error, code or message, the JSONException is only printed
                    // and the listener gets no callback.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Only these error kinds produce a callback. Any other VolleyError only has
                    // its stack trace printed.
                    if (error instanceof ServerError) {
                        listener.onFailed(ErrorType.SERVER_ERROR);
                    }
                    if (error instanceof TimeoutError) {
                        listener.onFailed(ErrorType.NETWORK_TIMEOUT);
                    }
                    // In Volley, NoConnectionError is a subclass of NetworkError, so both map to
                    // NETWORK_ERROR. None of the other checked classes extend one another, so at
                    // most one branch fires for each error.
                    if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        listener.onFailed(ErrorType.NETWORK_ERROR);
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onFailed(ErrorType.UNAUTHORIZED);
                    }
                    if (error instanceof ParseError) {
                        listener.onFailed(ErrorType.ERROR_PARSE_JSON);
                    }
                    error.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A JSONException here is only printed, and the request is still queued below.
        try {
            param.put("platform", "android");
            param.put("app_package_name", context.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        addPostRequest("signUp", USER_SIGN_UP, success, error, param);
    }


    /**
     * Ends the server session identified by the configuration's session, partner and user IDs, and
     * reports through listener.
     */
    public void deinitialization(final Configuration configuration, final CallbackResults listener) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString(), Log.SDK);
                try {
                    JSONObject object = response.getJSONObject("error");
                    final int code = object.getInt("code");
                    final String message = object.getString("message");
                    if (code == 0) {
                        // The returned object is unused. The call only requires that results
                        // exist: a missing key throws, which skips both onSuccess and the flag
                        // reset below.
                        response.getJSONObject("results");
                        listener.onSuccess();
                    }
                    else {
                        listener.onFailed(ErrorType.INIT_API_ERROR.setCode(code).setDescription(message));
                    }

                    // Reached for both code 0 and a server-reported error code, so the stored
                    // initialized flag is cleared either way. Transport errors and unparseable
                    // replies leave it unchanged.
                    PreferencesManager.setBoolean(R.string.ccs_initialized, false);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // Maps transport failures the same way as register.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error instanceof ServerError) {
                        listener.onFailed(ErrorType.SERVER_ERROR);
                    }
                    if (error instanceof TimeoutError) {
                        listener.onFailed(ErrorType.NETWORK_TIMEOUT);
                    }
                    if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        listener.onFailed(ErrorType.NETWORK_ERROR);
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onFailed(ErrorType.UNAUTHORIZED);
                    }
                    if (error instanceof ParseError) {
                        listener.onFailed(ErrorType.ERROR_PARSE_JSON);
                    }
                    error.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // If building the parameters throws, nothing is queued and the listener is never called.
        try {
            JSONObject param = new JSONObject();
            param.put("session_id", configuration.getSessionId());
            param.put("partner_id", configuration.getPartnerId());
            param.put("user_id", configuration.getUserId());

            addPostRequest("stopClient", DEINITIALIZATION, success, error, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to release the pool user without reporting back. Success is only logged and
     * failures only log the Volley message, so callers cannot observe the outcome. Unlike
     * deinitialization, it also sends the partner key.
     */
    public void releasePoolUser(Configuration configuration) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString(), Log.SDK);

            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, error.getMessage(), Log.SDK);
            }
        };

        try {
            JSONObject param = new JSONObject();
            param.put("session_id", configuration.getSessionId());
            param.put("partner_id", configuration.getPartnerId());
            param.put("partner_key", configuration.getPartnerKey());
            param.put("user_id", configuration.getUserId());

            addPostRequest("releasePoolUser", RELEASE_POOL_USER, success, error, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches pool-user credentials using session, partner and user fields read from object, not
     * from configuration. In the click-to-call path, object is the results of initialization, so
     * those keys must be present there. On code 0, the pool user ID, the encrypted password and
     * three of the object fields are written into configuration, and the change is pushed to
     * CcsClient before onSuccess is called.
     */
    public void getPoolUser(final Configuration configuration, final JSONObject object, final CallbackResults listener) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString(), Log.SDK);
                try {
                    JSONObject jsonObject = response.getJSONObject("error");
                    int code = jsonObject.getInt("code");
                    String message = jsonObject.getString("message");

                    if (code == 0) {
                        JSONObject result = response.getJSONObject("results");
                        configuration.poolUserId(result.getString("pool_user_id"))
                                .password(result.getString("pool_password_enc"))
                                .partnerKey(object.getString("partner_key"))
                                .sessionId(object.getString("session_id"))
                                .partnerId(object.getString("partner_id"));
                        CcsClient.getInstance().ConfigurationChange(configuration);

                        listener.onSuccess();
                    } else {
                        listener.onFailed(ErrorType.INIT_API_ERROR.setCode(code).setDescription(message));
                    }
                } catch (Exception e) {
                    // Any exception lands here, including one thrown by ConfigurationChange or by
                    // the listener itself. It is only printed, so the listener may get no callback
                    // at all.
                    e.printStackTrace();
                }
            }
        };

        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {

                    if (error instanceof ServerError) {
                        listener.onFailed(ErrorType.SERVER_ERROR);
                    }
                    if (error instanceof TimeoutError) {
                        listener.onFailed(ErrorType.NETWORK_TIMEOUT);
                    }
                    if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        listener.onFailed(ErrorType.NETWORK_ERROR);
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onFailed(ErrorType.UNAUTHORIZED);
                    }
                    if (error instanceof ParseError) {
                        listener.onFailed(ErrorType.ERROR_PARSE_JSON);
                    }
                    error.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            JSONObject param = new JSONObject();
            // A key missing from object throws here, so no request is queued and the listener
            // never hears back.
            param.put("session_id", object.getString("session_id"));
            param.put("partner_id", object.getString("partner_id"));
            param.put("partner_key", object.getString("partner_key"));
            param.put("user_id", object.getString("user_id"));

            addPostRequest("getPoolUser", POOL_USER, success, error, param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs the SDK in with the certificate and credentials from configuration. When isClickToCall
     * is false, the session fields from results are stored in configuration and the initialized
     * flag is set. When it is true, control passes to getPoolUser with results, that method owns
     * the final callback, and the initialized flag is not set in that path.
     */
    public void initialization(final Configuration configuration, final boolean isClickToCall, final CallbackResults listener) {
        Response.Listener<JSONObject> success = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, response.toString(), Log.SDK);
                try {
                    JSONObject object = response.getJSONObject("error");
                    int code = object.getInt("code");
                    String message = object.getString("message");
                    if (code == 0) {
                        JSONObject result = response.getJSONObject("results");
                        if (isClickToCall) {
                            getPoolUser(configuration, result, listener);
                        }
                        else {
                            PreferencesManager.setBoolean(R.string.ccs_initialized, true);
                            configuration.sessionId(result.getString("session_id"))
                                    .userId(result.getString("user_id"))
                                    .partnerKey(result.getString("partner_key"))
                                    .partnerId(result.getString("partner_id"));

                            // CcsClient receives the updated configuration before onSuccess tells
                            // the caller, so the caller sees the new session fields already
                            // applied.
                            CcsClient.getInstance().ConfigurationChange(configuration);

                            listener.onSuccess();
                        }
                    } else {
                        listener.onFailed(ErrorType.INIT_API_ERROR.setCode(code).setDescription(message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Unlike the other success handlers, a malformed reply here still reaches the
                    // listener, as ERROR_PARSE_JSON.
                    listener.onFailed(ErrorType.ERROR_PARSE_JSON);
                }
            }
        };

        // Same transport-error mapping as register. It covers only the initialization request; the
        // chained getPoolUser request has its own handler.
        Response.ErrorListener error = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (error instanceof ServerError) {
                        listener.onFailed(ErrorType.SERVER_ERROR);
                    }
                    if (error instanceof TimeoutError) {
                        listener.onFailed(ErrorType.NETWORK_TIMEOUT);
                    }
                    if (error instanceof NetworkError || error instanceof NoConnectionError) {
                        listener.onFailed(ErrorType.NETWORK_ERROR);
                    }
                    if (error instanceof AuthFailureError) {
                        listener.onFailed(ErrorType.UNAUTHORIZED);
                    }
                    if (error instanceof ParseError) {
                        listener.onFailed(ErrorType.ERROR_PARSE_JSON);
                    }
                    error.printStackTrace();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            JSONObject param = new JSONObject();
            param.put("certificate", configuration.getCertificate());
            param.put("userlogin", configuration.getUserId());
            param.put("password_enc", configuration.getPassword());
            // The password is declared as plain, and platform is spelled "Android" here while
            // register sends "android".
            param.put("password_type", "PLAIN");
            param.put("platform", "Android");
            param.put("app_package_name", context.getPackageName());
            param.put("development", "N");
            param.put("device_token_standard", configuration.getDeviceToken());
            param.put("device_token_voip", "");
            // Version fields come from the app version name and a bundled resource string. A
            // user_agent is also sent in the body, separate from the header built in
            // addPostRequest.
            param.put("sdk_version", Utils.getAppVersionName(context));
            param.put("ve_version", context.getString(R.string.ccs_ve_version));
            param.put("user_agent", Utils.generateUserAgent(context));

            addPostRequest("initialization", INITIALIZATION, success, error, param);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Thin pass-through for callers that handle the raw reply themselves. No error mapping or
     * response logging is applied, only the URL log in addPostRequest.
     */
    public void userSessionValidation(JSONObject params, Response.Listener<JSONObject> successCallback, Response.ErrorListener errorCallback) {
        addPostRequest("validate_user_session", CHECK_USER_SESSION_VALIDATION, successCallback, errorCallback, params);
    }

    /**
     * Shared sender for every endpoint. It builds a Volley JSON POST with params as the body,
     * attaches the headers and retry policy, and queues the request under tag through
     * WebApiRequest. Volley then calls exactly one of the two listeners with the outcome.
     */
    private void addPostRequest(String tag,
                                String url,
                                Response.Listener<JSONObject> successListener,
                                Response.ErrorListener errorListener,
                                JSONObject params){

        // Parameters may carry passwords and certificates, so only the URL is logged
        Log.d(TAG, "POST Request " + url, Log.SDK);
        JsonObjectRequest req = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                url,
                params,
                successListener,
                errorListener)
        {
            // Headers are rebuilt each time Volley asks for them. The User-agent combines the app
            // version code, the OS release, manufacturer and model, the engine version resource,
            // the brand and the device.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("User-agent", "CCSSDK Build " + Utils.getAppVersionCode(context) + " (Android " + Build.VERSION.RELEASE + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "/VE" + context.getString(R.string.ccs_ve_version)+") brand " + Build.BRAND + " device " + Build.DEVICE);
                return headers;
            }
        };

        /*
         * Used to set how many time maximum can we retry
         * the request and what should be the backoff multiplier
         */
         req.setRetryPolicy(new DefaultRetryPolicy(
                 REQUEST_TIMEOUT,
                 1,
                 DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // With one retry, the first try waits REQUEST_TIMEOUT (30 s) and the retry twice that. Only
        // a POST the server takes longer than 30 s to answer reaches it twice.
        WebApiRequest.getInstance(context).addToRequestQueue(req, tag);
    }
}
