/*
 * Checked exception that carries only a message string, with no cause.
 */
package com.quasatec.android.client.utils;

public class CCSException extends Exception {

    public CCSException(String message) {

        super(message);
    }
}
