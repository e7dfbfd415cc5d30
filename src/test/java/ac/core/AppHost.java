package ac.core;

import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import vc.core.R;

/**
 * Robolectric's part as the app's host: the service binding and the media the launcher's start
 * needs, and the launcher's start of the data screen.
 */
public final class AppHost {

	private AppHost() {
	}

	/** Binds DataService as the system does, and knows the intro sound. */
	public static void prepare() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DataService.class),
				Robolectric.setupService(DataService.class).onBind(null));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring_sound)),
				new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Lets the app's worker threads run, then the main looper. */
	public static void settle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle(100);
	}

	/** The phone's accelerometer, gyroscope and magnetometer, as the device has them. */
	public static void phoneSensors() {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		for (int type : new int[] {android.hardware.Sensor.TYPE_ACCELEROMETER, android.hardware.Sensor.TYPE_GYROSCOPE, android.hardware.Sensor.TYPE_MAGNETIC_FIELD}) {
			shadowOf(sm).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(type));
		}
	}

	/** An accelerometer sample of the phone. */
	public static void acceleration(float x, float y, float z) {
		android.hardware.SensorManager sm = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
		android.hardware.Sensor sensor = sm.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).sendSensorEventToListeners(new android.hardware.SensorEvent(sensor, 3, System.nanoTime(), new float[] {x, y, z}), sensor);
	}

	/** Runs the main looper and lets other threads run until the condition holds, at most 20 s. */
	public static void until(java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out; latest dialog: " + latestDialogText());
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			idle(50);
		}
	}

	/** The title of the dialog shown last, or its message when it has no title. */
	public static String latestDialogText() {
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		if (!(d instanceof AlertDialog) || !d.isShowing()) {
			return "";
		}
		CharSequence title = shadowOf((AlertDialog) d).getTitle();
		CharSequence message = shadowOf((AlertDialog) d).getMessage();
		return (title == null ? "" : title) + "|" + (message == null ? "" : message);
	}

	/**
	 * Starts the data screen, accepts the terms and declines the sensor search, and lets a
	 * second pass, as the buttons ignore taps in their first second.
	 */
	public static DataScreen ready() throws InterruptedException {
		DataScreen screen = accepted().get();
		AlertDialog discover = (AlertDialog) ShadowDialog.getLatestDialog();
		if (discover.isShowing()) {
			discover.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle(500);
		}
		Thread.sleep(1000);
		return screen;
	}

	private static ActivityController<DataScreen> last;

	/** A ride of the given laps on the data screen, stopped with a comment and reset. */
	public static void ride(DataScreen screen, int laps, String comment) throws Exception {
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		for (int i = 1; i < laps; i++) {
			Thread.sleep(100);
			screen.findViewById(R.id.button_lap).performClick();
			settle();
		}
		Thread.sleep(100);
		screen.findViewById(R.id.button_start_stop).performClick();
		idle(100);
		android.app.Dialog d = ShadowDialog.getLatestDialog();
		((android.widget.EditText) d.findViewById(R.id.commentEditView)).setText(comment);
		d.findViewById(R.id.saveCommentButton).performClick();
		settle();
		screen.findViewById(R.id.button_reset).performClick();
		settle();
		Thread.sleep(1000);
	}

	/** Starts the data screen as the launcher does, and accepts the terms it shows after the intro. */
	public static ActivityController<DataScreen> accepted() {
		launch();
		idle(3000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(500);
		return last;
	}

	/** Starts the data screen as the launcher does. */
	public static ActivityController<DataScreen> launch() {
		prepare();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), DataScreen.class));
		last = Robolectric.buildActivity(DataScreen.class, main).setup();
		return last;
	}

	/** Closes the data screen and its session, so that the next test starts afresh. */
	public static void close() {
		if (last != null && !last.get().isDestroyed()) {
			last.pause().stop().destroy();
			last = null;
		}
		if (LifecycleManager.INSTANCE.getLogScheduler() != null) {
			LifecycleManager.INSTANCE.destroyWorkingThreads();
		}
		LifecycleManager.INSTANCE = new LifecycleManager();
		somo.common.Protocol.reset();
		// the app's process ends with its service; the next test starts a new one
		try {
			java.lang.reflect.Field fit = com.vc.googlefit.GoogleFitManager.class.getDeclaredField("INSTANCE");
			fit.setAccessible(true);
			fit.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
