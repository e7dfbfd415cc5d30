/*
 * Drives the data screen's ride buttons through a whole session and checks the button labels, the
 * lap state that Protocol holds and the trip history list after each step. Each click is followed
 * by idle or settle, so the work the click queues has run before anything is asserted. The second
 * test checks that pressing start and lap at the same time resets a running ride.
 */
package ac.core;

import static ac.core.AppHost.idle;
import static ac.core.AppHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import somo.android.file.TripList;
import somo.common.Protocol;
import vc.core.R;

@RunWith(RobolectricTestRunner.class)
public class RideControlTest {

	@After
	public void close() {
		AppHost.close();
	}

	@Test
	public void startLapStopContinueAndReset() throws Exception {
		DataScreen screen = AppHost.ready();
		Button start = screen.findViewById(R.id.button_start_stop);
		Button lap = screen.findViewById(R.id.button_lap);
		ListView history = screen.findViewById(R.id.triplist);

		// The first start begins lap 1: the start button then reads "Stop" and the lap button
		// shows the lap under way.
		start.performClick();
		idle(100);
		assertEquals("Stop", start.getText().toString());
		assertEquals("Lap 1", lap.getText().toString());
		assertTrue(Protocol.isStarted());

		// Each lap click moves the label on by one and adds the finished lap as a row in the
		// history list.
		lap.performClick();
		settle();
		assertEquals("Lap 2", lap.getText().toString());
		assertEquals(1, history.getAdapter().getCount());

		// Stopping opens a comment dialog, and the second history row appears only after the
		// comment is saved.
		start.performClick();
		idle(100);
		Dialog comment = ShadowDialog.getLatestDialog();
		((EditText) comment.findViewById(R.id.commentEditView)).setText("windy");
		comment.findViewById(R.id.saveCommentButton).performClick();
		settle();
		assertEquals("Start", start.getText().toString());
		assertEquals(2, history.getAdapter().getCount());

		// Tapping the first history row opens TripList with that trip's file name in the
		// SELECTED_FILE extra.
		history.performItemClick(history, 0, 0);
		Intent trips = shadowOf(screen).getNextStartedActivity();
		assertEquals(TripList.class.getName(), trips.getComponent().getClassName());
		assertTrue(trips.getStringExtra("SELECTED_FILE").matches("\\d{12}001_rdc\\.csv"));

		// A start after a stop asks whether to continue. The positive button resumes the same
		// ride, so the lap count goes on to 3 after the two recorded laps.
		start.performClick();
		idle(100);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertTrue(Protocol.isStarted());
		assertEquals(3, Protocol.getLap());

		screen.findViewById(R.id.button_reset).performClick();
		settle();
		assertFalse(Protocol.isStarted());
		// The label is trimmed before the comparison, so only its words are checked; a reset also
		// disables the lap button and empties the history.
		assertEquals("Lap", lap.getText().toString().trim());
		assertFalse(lap.isEnabled());
		assertEquals(0, history.getAdapter().getCount());
	}

	@Test
	public void startAndLapTogetherReset() throws Exception {
		DataScreen screen = AppHost.ready();
		Button start = screen.findViewById(R.id.button_start_stop);
		Button lap = screen.findViewById(R.id.button_lap);
		start.performClick();
		idle(100);
		assertTrue(Protocol.isStarted());

		// All four events carry the same time t, and both buttons are pressed before either is
		// released, so the two presses overlap. The app treats that pair as a reset: the ride
		// stops, the lap count drops to 0 and the button reads "Start" again.
		long t = SystemClock.uptimeMillis();
		start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		lap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		lap.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
		assertFalse(Protocol.isStarted());
		assertEquals(0, Protocol.getLap());
		assertEquals("Start", start.getText().toString());
	}
}
