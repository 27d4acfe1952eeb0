package game.lib.base.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * App-wide flags, kept in the default SharedPreferences.
 */
public final class AppSettings {

	private static final String AD_FREE = "ad_free";
	private static final String SOUND_ENABLED = "sound_enabled";

	private AppSettings() {
	}

	/**
	 * False until a purchase sets it.
	 */
	public static boolean isAdFree(Context context) {
		return getFlag(context, AD_FREE, 0);
	}

	public static boolean isSoundEnabled(Context context) {
		return getFlag(context, SOUND_ENABLED, 1);
	}

	public static void putFlag(Context context, String name, boolean value) {
		preferences(context).edit().putBoolean(name, value).commit();
	}

	/**
	 * A non-zero defaultValue means true when the flag was never set.
	 */
	public static boolean getFlag(Context context, String name, int defaultValue) {
		return preferences(context).getBoolean(name, defaultValue != 0);
	}

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
