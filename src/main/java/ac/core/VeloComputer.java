/*
 * Publishes the application context through LifecycleManager's static field as soon as the
 * application process is created.
 */
package ac.core;

import android.app.Application;

/**
 * The Velocomputer application class
 * 
 */
public class VeloComputer extends Application
{    
	@Override
	public void onCreate() {
		super.onCreate();
		LifecycleManager.applicationContext = getApplicationContext();
	}
}
