/*
 * Keeps app settings in one encrypted SharedPreferences store, opened with the configured context
 * and user id, behind static getters and setters. Most accessors take an Android string resource
 * id, turn it into its text through the configured context, and use that text as the key; the
 * String overloads use the key as given. Each write opens an editor, applies one change and
 * commits it synchronously. The store is opened while the class initializes, so the CcsClient
 * configuration must be ready before any static method here is first called.
 */
package com.quasatec.android.client.utils;

import android.content.SharedPreferences;

import com.quasatec.android.client.CcsClient;
import com.securepreferences.SecurePreferences;

public class PreferencesManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Built during class initialization, so the first call to any static method runs the
	 * constructor and assigns mSecurePrefs before the accessor reads it.
	 */
	private static final PreferencesManager instance = new PreferencesManager();
	/**
	 * Static although it is assigned in the private constructor, so every static accessor can
	 * share the one store.
	 */
	private static SharedPreferences mSecurePrefs;

	public static PreferencesManager getInstance() {
		return instance;
	}

	private PreferencesManager() {

		// Reads the context and user id from the CcsClient configuration; if that configuration is
		// not yet available, this throws during class initialization.
		mSecurePrefs = new SecurePreferences(CcsClient.getInstance().getConfiguration().getContext(), "", CcsClient.getInstance().getConfiguration().getUserId());
		getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

	}

	public static SharedPreferences getSharedPreferences() {
		return mSecurePrefs;
	}

	/**
	 * The key is resolved to its string text, for example a resource id to that resource's text,
	 * so calling getString(String, ...) with the same text reaches the same entry.
	 */
	public static int getInt(int key, int def) {
		return getSharedPreferences().
				getInt(CcsClient.getInstance().getConfiguration().getContext().getString(key), def);
	}

	public static boolean getBoolean(int key, boolean def) {
		return getSharedPreferences().
				getBoolean(CcsClient.getInstance().getConfiguration().getContext().getString(key), def);
	}

	public static float getFloat(int key, float def) {
		return getSharedPreferences().
				getFloat(CcsClient.getInstance().getConfiguration().getContext().getString(key), def);
	}

	/**
	 * commit() writes synchronously on the calling thread and returns whether it succeeded; these
	 * setters do not return that result.
	 */
	public static void setFloat(int key, float val) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.putFloat(CcsClient.getInstance().getConfiguration().getContext().getString(key), val);
		editor.commit();
	}

	public static String getString(int key, String def) {
		return getSharedPreferences().
				getString(CcsClient.getInstance().getConfiguration().getContext().getString(key), def);
	}

	/**
	 * Uses the key text directly, with no resource lookup, to match keys stored by
	 * setString(String, String).
	 */
	public static String getString(String key, String def) {
		return getSharedPreferences().getString(key, def);
	}

	public static void setInt(int key, int val) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.putInt(CcsClient.getInstance().getConfiguration().getContext().getString(key), val);
		editor.commit();
	}

	public static void setBoolean(int key, boolean val) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.putBoolean(CcsClient.getInstance().getConfiguration().getContext().getString(key), val);
		editor.commit();
	}

	public static void setString(int key, String val) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.putString(CcsClient.getInstance().getConfiguration().getContext().getString(key), val);
		editor.commit();
	}

	public static void setString(String key, String val) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.putString(key, val);
		editor.commit();
	}

	/**
	 * Removes only the entry whose key is the resource's text; other entries stay.
	 */
	public static void removePreference(int key) {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.remove(CcsClient.getInstance().getConfiguration().getContext().getString(key));
		editor.commit();
	}

	/**
	 * Clears every entry in this store with a single commit.
	 */
	public static void clearPreference() {
		android.content.SharedPreferences.Editor editor;
		editor = getSharedPreferences().edit();
		editor.clear();
		editor.commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}
}
