/*
 * Forwards each PJSIP log entry's message to the app's debug log under one fixed tag.
 */
package com.quasatec.android.client.utils;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public class SipLogWriter extends LogWriter {

	private String TAG = "PJSIP LOGS";
	
	@Override
	public void write(LogEntry entry) {
		Log.d(TAG, entry.getMsg(), Log.SDK);
	}
	
}
