/*
 * Wraps Android logging behind a switch read from the write_log boolean resource; until init runs,
 * every call is dropped. Tags are "Debug-" plus the caller's simple class name, for example
 * "Debug-DnDListAdapter".
 */
package de.mirorix.utils;

import android.content.Context;

import de.mirorix.alpregio.Churfranken.R;

public class Log {
	
	private static boolean enabled = false;

	private static final String TAG = "Debug-";
	
	public static void init(Context context) {
		enabled = context.getResources().getBoolean(R.bool.write_log);
	}

	public static void v(Class<?> callingClass, String message) {
		if(enabled) 
			android.util.Log.v(TAG + callingClass.getSimpleName(), message);
	}

	public static void e(Class<?> callingClass, String message) {
		if(enabled) 
			android.util.Log.e(TAG + callingClass.getSimpleName(), message);
	}
	
	public static void d(Class<?> callingClass, String message) {
		if(enabled) 
			android.util.Log.d(TAG + callingClass.getSimpleName(), message);
	}
	
	public static void i(Class<?> callingClass, String message) {
		if(enabled) 
			android.util.Log.i(TAG + callingClass.getSimpleName(), message);
	}

}
