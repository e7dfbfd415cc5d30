/*
 * Stand-in for the MetaWatch Manager app and the watch it drives (a host). Written from the
 * app's calls; it records what the app shows on the watch.
 */
package org.metawatch.manager;

/** The manager's application mode: the watch shows the app's screen. */
public class Application {

	static volatile boolean appMode;

	public static void startAppMode() {
		appMode = true;
	}

	public static boolean isAppMode() {
		return appMode;
	}
}
