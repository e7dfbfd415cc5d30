/*
 * Starts a background logcat process that writes timestamped device log output to a file named by
 * Logger under the file manager's "logcat" location. A shutdown hook destroys that process when
 * the runtime exits.
 */
package somo.android.log;

import ac.core.LifecycleManager;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import somo.common.ApplConfig;
import somo.common.file.Logger;

public class LogUtils {

	public final static String TAG = "LogUtils";
	
	@SuppressWarnings("unused")
	public static void saveLogcatToFile(String filter) {
    	final String fullFileName = LifecycleManager.INSTANCE.getFileManager().getFullFileName("logcat", Logger.getLogFileName("logcat", "log", 0) );
		final File outputFile = new File( fullFileName );
		// Creates the missing parent directories so that logcat can open the output file; the
		// result of mkdirs is not checked.
		outputFile.getParentFile().mkdirs();
		try {

			// Clears the log buffer first, so the file starts from entries logged after this call.
			Runtime.getRuntime().exec("logcat -c");
			// -v time prefixes each line with a timestamp and -f writes to the file instead of
			// stdout; the process keeps running after this method returns.
			final Process process = Runtime.getRuntime().exec("logcat -v time -f " + outputFile.getAbsolutePath());
			final Runnable runnable = new Runnable() {
				
				@Override
				public void run() {
					if (ApplConfig.DEBUG)
						System.out.println("Destroying LogUtils process");
					process.destroy();
				}
			};
			// The hook holds the only reference to the process and stops it at runtime shutdown.
			Runtime.getRuntime().addShutdownHook(new Thread(runnable));
			
		} catch (IOException e) {
			// If either exec fails, no logcat process is left running from the failed call, and
			// the error is logged.
			Log.e(TAG , "failed to dump log",e);
		}    
	}
}
