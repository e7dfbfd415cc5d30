/*
 * Adds no behaviour of its own and passes the activity, handler and callable straight to
 * ExternalUploadAsyncTask.
 */
package somo.core.web;

import android.app.Activity;
import android.os.Handler;

import java.util.concurrent.Callable;

public class GoogleFitUploadAsyncTask extends ExternalUploadAsyncTask {

	public GoogleFitUploadAsyncTask(Activity context, Handler handler, Callable<Integer> callable) {
		super(context, handler, callable);
	}

}
