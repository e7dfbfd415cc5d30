package ac.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

	/** Starts the data screen as the launcher does. */
	public static ActivityController<DataScreen> launch() {
		prepare();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), DataScreen.class));
		return Robolectric.buildActivity(DataScreen.class, main).setup();
	}
}
