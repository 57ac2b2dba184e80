/*
 * Reports whether an operation succeeded or failed with an ErrorType.
 */
package com.quasatec.android.client.call.listener;

import com.quasatec.android.client.ErrorType;

public interface CallbackResults {

    void onSuccess();
    void onFailed(ErrorType error);
}
