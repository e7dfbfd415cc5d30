/*
 * Thin wrappers over android.util.Log that write only when ApplConfig.DEBUG is true; in any other
 * case every call is dropped.
 */
package somo.android.log;

import android.util.Log;

import somo.common.ApplConfig;

public class DebugLogger {

	public static void v(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.v(tag, msg);
	}
	
	public static void d(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.d(tag, msg);
	}
	
	public static void i(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.i(tag, msg);
	}
	
	public static void w(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.w(tag, msg);
	}
	
	public static void e(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.e(tag, msg);
	}
	
	public static void wtf(String tag, String msg){
		if (ApplConfig.DEBUG)
			Log.wtf(tag, msg);
	}
}
