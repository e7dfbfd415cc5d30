/*
 * Launches the app the way the launcher does and checks the first-run path. DataService is
 * started, the intro sound plays to the end, the terms dialog appears, and accepting it leaves the
 * data screen with a start button and a formatted time.
 */
package ac.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void close() {
		AppHost.close();
	}

	@Test
	public void launcherStartPlaysTheIntroShowsTermsThenTheDataScreen() {
		// The app creates the intro MediaPlayer itself, so the create listener is the only way the
		// test gets hold of its shadow.
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				players.add(shadow);
			}
		});
		DataScreen screen = AppHost.launch().get();
		// Moving the main looper on by 3000 ms lets the intro play to the end before its state is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

		assertEquals(DataService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("intro sound played", ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
		AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull("terms shown on a first run", terms);
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

		Button start = screen.findViewById(R.id.button_start_stop);
		assertEquals(screen.getString(R.string.button_start), start.getText().toString());
		TextView time = screen.findViewById(R.id.time);
		// The time must read hours, then minutes and seconds of two digits each, such as 0:00:00;
		// the text itself is passed as the failure message.
		assertTrue(time.getText().toString(), time.getText().toString().matches("\\d+:\\d\\d:\\d\\d"));
	}
}
