package de.mirorix.alpregio.Churfranken;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for the classes that need one outside an activity.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}
}
