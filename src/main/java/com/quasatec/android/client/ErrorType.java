/*
 * Lists SDK failure kinds, each with a numeric code and a text, delivered through
 * CallbackResults.onFailed and OnCallListener.onCallFailed. Codes cluster by area: 1 to 4 for
 * setup, the 200s for calls, the 300s for messaging and the 500s for network and server. toString
 * joins both parts, giving for example "502 : No network available".
 */
package com.quasatec.android.client;

public enum ErrorType {

    /**
     * Initialization API error.
     */
    INIT_API_ERROR(1, "Initialization API error"),

    /**
     * Parse JSON error.
     */
    ERROR_PARSE_JSON(2, "Parse json error"),

    /**
     * Invalid architecture build.
     */
    INVALID_ARCH_BUILD(3, "Can't load native library. CPU arch invalid for this build"),

    /**
     * Could not create current stack.
     */
    PROBLEM_LOAD_STACK(4, "We have a problem with the current stack..."),

    /**
     * Server error.
     */
    SERVER_ERROR(500, "Server Error"),

    /**
     * No network available.
     */
    NETWORK_ERROR(502, "No network available"),

    /**
     * Network timeout.
     */
    NETWORK_TIMEOUT(503, "Network timeout"),

    /**
     * Could not register call.
     */
    CALL_REGISTER(201, "Error registering call"),

    /**
     * Call permission was NOT granted.
     */
    CALL_PERMISION(202, "CALL permission was NOT granted."),

    /**
     * Error starting endpoint
     */
    ENDPOINT_LIB_START(203, "Error starting endpoint"),

    /**
     * Library not initialized
     */
    LIB_NOT_INITIALIZED(204, "SDK Library not initialized"),
    
    /**
     * VOICE Service not enabled
     */
    
    VOICE_SERVICE_NOT_ENABLE(205, "VOICE_SERVICE_NOT_ENABLE"),
    
    /**
     * The 300 range holds messaging outcomes whose text repeats the constant name.
     */
    ILLEGAL_ARGUMENT_EXCEPTION(300, "ILLEGAL_ARGUMENT_EXCEPTION"),
    NETWORK_EXCEPTION(301, "NETWORK_EXCEPTION"),
    UNAUTHORIZED(302, "UNAUTHORIZED"),
    HOST_UNREACH(303, "HOST_UNREACH"),
    UNREGISTERED_RECIPIENT(304, "UNREGISTERED_RECIPIENT"),
    FORBIDDEN_MESSAGE(305, "FORBIDDEN_MESSAGE"),
    UNDELIVERED_MESSAGE(306, "UNDELIVERED_MESSAGE"),
    MESSAGING_SERVICE_NOT_ENABLE(307, "MESSAGING_SERVICE_NOT_ENABLE");


    /**
     * Not final, because the setters below change it.
     */
    private int code;
    private String description;

    ErrorType(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return this.code;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Changes the shared constant for the whole process, so every later use of this ErrorType sees
     * the new code; returns this for chaining.
     */
    public ErrorType setCode(int code) {
        this.code = code;
        return this;
    }

    /**
     * Like setCode, this alters the description seen by every later user of this constant.
     */
    public ErrorType setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * startClickToCall logs failures in this form.
     */
    public String toString(){
        return this.code + " : " + this.description;
    }
}
