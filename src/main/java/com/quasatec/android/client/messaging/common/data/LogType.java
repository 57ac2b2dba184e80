/*
 * Holds distinct integer codes, 1 through 8, that callers compare to tell kinds of log entries
 * apart.
 */
package com.quasatec.android.client.messaging.common.data;

public class LogType {

	public static int INCOMING_CHAT = 1;
	public static int CONNECTION_CHANGED = 2;
	public static int INCOMING_MESSAGE_STATUS = 3;
	public static int ERROR = 4;
	public static int INCOMING_CHAT_STATE = 5;

	public static int MISSED_CALL = 6;
    public static int INCOMING_CALL = 7;

	public static int SIP = 8;

}
