/*
 * Drives the ride data screen. The constructor wires the view switcher, the start/stop, lap and
 * reset buttons, the sport icon and a lap-history list to the hosting activity. It builds the
 * screen items for the configured sport and registers itself with the lifecycle manager for cursor
 * callbacks. Callers invoke update repeatedly to recolour and refresh every item.
 * toggleStartButton, incLap, stop and reset keep the button labels in step with the global
 * Protocol started flag and lap count, and forward each action to the lifecycle manager. close
 * must be called to drop the listener registration made in the constructor.
 */
package somo.android.layout;

import ac.core.DataScreen;
import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.database.Cursor;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.text.DecimalFormat;
import java.util.Collection;

import somo.android.file.trips.TripListContentProvider;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.core.sport.SportManager;
import somo.phone.accelerometer.CadenceCalculator;

import vc.core.R;

public class DataScreenManager implements CursorChangeListener {

	private static final String TAG = "DataScreenManager";
	
	/**
	 * Filled once in the constructor for the sport configured at that moment; customizeTitles
	 * rereads the sport but never rebuilds this collection.
	 */
	private Collection<ScreenItem> screenItems;
	private View parentScreen;
	private LifecycleManager manager;
	private ViewSwitcher switcher;
	private Button buttonStart;
	private Button buttonLap;
	private Button buttonReset;
	/**
	 * The start button's label is the only run-state check used by toggleStartButton and stop, so
	 * these strings are compared with equals against the button text.
	 */
	private String textStart;
	private String textStop;
	private String textLap;
	private ListView triplist;
	private SimpleCursorAdapter triplistAdapter;
	private ImageView sportIcon;
	private DataScreen context;
	private boolean sensorMode;
	private byte sport;

	public DataScreenManager(DataScreen activity, View parent, LifecycleManager manager) {
		super();
		this.context = activity;
		this.parentScreen = parent;
		this.manager = manager;

		textStart = activity.getString(R.string.button_start);
		textStop = activity.getString(R.string.button_stop);
		textLap = activity.getString(R.string.button_lap);

		// Items are created for ApplConfig.getSport() as read here, so a later sport change alters
		// captions but not which items exist.
		screenItems = ScreenItemFactory.getInstance((byte) 0, ApplConfig.getSport(), activity).createScreenItems();
		
		switcher = (ViewSwitcher) parent.findViewById(R.id.data);
		switcher.setClickable(true);
		switcher.setOnClickListener(activity);
		switcher.setOnTouchListener(activity);

		buttonReset = (Button) parent.findViewById(R.id.button_reset);
		buttonReset.setOnClickListener(activity);

		buttonStart = (Button) parent.findViewById(R.id.button_start_stop);
		buttonStart.setOnClickListener(activity);
		buttonStart.setOnTouchListener(activity);

		buttonLap = (Button) parent.findViewById(R.id.button_lap);
		buttonLap.setOnClickListener(activity);
		buttonLap.setOnTouchListener(activity);

		// Restores the lap button when the screen is recreated. Lap 3 shows textLap + "3". With no
		// lap and not started, the button is disabled. With lap 0 while started, it stays enabled
		// with its layout text.
		if (Protocol.getLap() > 0) {
			buttonLap.setText(textLap + Protocol.getLap());
		} else if (!Protocol.isStarted()) {
			buttonLap.setEnabled(false);
		}

		// The label must mirror Protocol.isStarted, otherwise toggleStartButton's text comparison
		// would start an already running session or stop an idle one.
		if (Protocol.isStarted()) {
			buttonStart.setText(textStop);
		} else {
			buttonStart.setText(textStart);
		}

		sportIcon = (ImageView) parent.findViewById(R.id.sport_icon);
		sportIcon.setOnClickListener(activity);

		triplist = (ListView) parent.findViewById(R.id.triplist);
		int[] toLayoutIds = new int[] { R.id.trip_list_main_item1 };
		// The list starts on the manager's current lap-history cursor and binds the provider's
		// second column to the single text view in each row layout.
		triplistAdapter = new SimpleCursorAdapter(activity,
				R.layout.data_screen_trips, manager.getLapHistory(),
				new String[] { TripListContentProvider.COLUMN_NAMES[1] },
				toLayoutIds);
		triplist.setAdapter(triplistAdapter);
		// Mode 1 is the normal transcript mode: the list follows new rows only while its last row
		// is visible, and stacking from the bottom keeps the newest laps there.
		triplist.setTranscriptMode(1);
		triplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Column 4 of the tapped row is handed to the trip list activity; getItem moves
				// the cursor to that row.
				context.startTripListActivity(((android.database.Cursor) triplistAdapter.getItem(position)).getString(4));

			}

		});
		triplist.setStackFromBottom(true);

		// Paired with close; until close runs, the manager keeps calling this instance on every
		// history change.
		manager.registerCursorChangeListener(this);

		parent.setDrawingCacheEnabled(true);

	}
	DecimalFormat nf = new DecimalFormat ("0.0");

	private ImageView arrow_dyn = null;

	private ImageView arrow_stat = null;

	/**
	 * Reads the icon resource from SportManager each call rather than from the sport field set in
	 * customizeTitles.
	 */
	public void changeIcon() {
		int icon = SportManager.getSportIcon();
		sportIcon.setImageResource(icon);
	}

	private TextView acceleration;

	private TextView time;

	private TextView cadence;

	private TextView cadenceMod;

	private TextView speedFrac;

	private TextView speedInt;

	private TextView grade;

	private TextView gradeMod;

	private TextView climb;

	private TextView accelerationMod;

	private TextView odo;

	private TextView max;

	private TextView alt;

	private TextView avg;

	private TextView distance;

	private TextView speedMod;

	private TextView diff;

	private Typeface mFont;

	private TextView odo_title;

	private TextView climb_title;

	private TextView avg_title;

	private TextView diff_title;

	private TextView alt_title;

	private TextView max_title;

	/**
	 * initTitles first sets the unit-dependent defaults, then the switch overrides captions per
	 * sport. For example, sport 2 with metric units gets the snowboard icon, the gravity caption,
	 * max-g and air-time titles, and drop in metres, and it turns on fall calculation in
	 * CadenceCalculator. Sport values outside 0–6 keep the defaults and leave the icon unchanged.
	 */
	public void customizeTitles() {
		initTitles();
		accelerationMod.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_alt_m
				: R.string.stat_alt_ft);

		avg_title.setText(R.string.stat_avg_cadence);
		diff_title.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_avg_kmh
				: R.string.stat_avg_mph);
		alt_title.setText(R.string.stat_max_cadence);

		sport = ApplConfig.getSport();
		switch (sport) {

		case 0:
			sportIcon.setImageResource(R.drawable.icon_mtb);
			break;

		case 1:
		case 2:
			sportIcon.setImageResource(sport == 2 ? R.drawable.icon_snb
					: R.drawable.icon_ask);
			cadenceMod.setText(R.string.caption_gravity);
			CadenceCalculator.setCalculateFall(true);
			avg_title.setText(R.string.stat_max_g);
			alt_title.setText(R.string.stat_air_time);
			climb_title.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_drop_m
					: R.string.stat_drop_ft);

			break;

		// Case 4 sets its own icon and then falls through into case 3. The sport == 3 check keeps
		// that icon, and both sports then share the pace and stride captions.
		case 4:

			sportIcon.setImageResource(R.drawable.icon_trr);
		case 3:
			if (sport == 3)
				sportIcon.setImageResource(R.drawable.icon_xcs);
			speedMod.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_pace_kmh
					: R.string.caption_pace_mph);
			cadenceMod.setText(R.string.caption_stride);
			avg_title.setText(R.string.stat_avg_stride);
			alt_title.setText(R.string.stat_max_stride);
			diff_title
					.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_avg_pace_km
							: R.string.caption_avg_pace_mi);
			max_title
					.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_min_pace_km
							: R.string.caption_min_pace_mi);
			break;

		case 5:

			sportIcon.setImageResource(R.drawable.icon_rdc);
			accelerationMod.setText(R.string.caption_power);
			break;
		case 6:
			sportIcon.setImageResource(R.drawable.icon_trc);
			accelerationMod.setText(R.string.caption_power);
			break;

		default:
			break;

		}
	}

	/**
	 * Each unit-dependent caption uses the metric resource when getMeasuringUnit() is 0 and the
	 * imperial one for any other value.
	 */
	private void initTitles() {

		speedMod.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_speed_kmh
				: R.string.caption_speed_mph);
		accelerationMod
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_acceleration_kmhs
						: R.string.caption_acceleration_mphs);

		avg_title
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_avg_kmh
						: R.string.stat_avg_mph);
		diff_title
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_diff_kmh
						: R.string.stat_diff_mph);
		alt_title
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_alt_m
						: R.string.stat_alt_ft);
		max_title
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_max_kmh
						: R.string.stat_max_mph);
		odo_title.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_odo_km
				: R.string.stat_odo_mi);
		climb_title
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.stat_climb_m
						: R.string.stat_climb_ft);

		cadenceMod.setText(R.string.caption_cadence);
		distanceMod
				.setText(ApplConfig.getMeasuringUnit() == 0 ? R.string.caption_distance_m
						: R.string.caption_distance_ft);
	}

	private TextView distanceMod;

	/**
	 * Every item first receives the shared sensor colour style and is then updated. For a
	 * TimeScreenItem while stopped, style 0 is applied after its update, replacing the sensor
	 * style. The drawing cache is enabled before the loop, then built, destroyed and disabled
	 * after it.
	 */
	public void update(boolean stopped) {

		parentScreen.setDrawingCacheEnabled(true);
		// Computed once per refresh, so all items in one pass see the same connection state.
		int sensorColorStyle = getSensorColorStyle();
		for(ScreenItem s : screenItems) {
			{
				
				s.setColorStyle(sensorColorStyle);
				s.update();
				if(s instanceof TimeScreenItem)
					if(stopped)	{
						s.setColorStyle(0);
						
					}
					
			}
	}
		parentScreen.buildDrawingCache();
		parentScreen.destroyDrawingCache();
		parentScreen.setDrawingCacheEnabled(false);
	}
	

	/**
	 * Returns COLOR_STYLE_DISCONNECTED when there is no sensor listener or it is disconnected, and
	 * COLOR_STYLE_NORMAL otherwise. The timed-out branch assigns the same value as the default.
	 */
	protected int getSensorColorStyle() {
		int sensorColorStyle = ScreenItem.COLOR_STYLE_NORMAL;
		
		if(manager.getSensorListener() == null) {
			sensorColorStyle = ScreenItem.COLOR_STYLE_DISCONNECTED;
		} else  {
			if(!manager.getSensorListener().isConnected()) { 
				sensorColorStyle = ScreenItem.COLOR_STYLE_DISCONNECTED;
			} else
			{
			
				if(manager.getSensorListener().isTimedOut()) {
					sensorColorStyle = ScreenItem.COLOR_STYLE_TIMED_OUT;
			}
				
		
			}
		}
		return sensorColorStyle;
	}

  
	/**
	 * Same decision as getSensorColorStyle for the heart-rate listener. A connected strap that is
	 * not timed out but reports a heart rate of 0 still yields COLOR_STYLE_TIMED_OUT.
	 */
	protected int getHrmColorStyle() {
		int sensorColorStyle = ScreenItem.COLOR_STYLE_NORMAL;
		
		if(manager.getHrmListener() == null) {
			sensorColorStyle = ScreenItem.COLOR_STYLE_DISCONNECTED;
		} else  {
			if(!manager.getHrmListener().isConnected()) { 
				sensorColorStyle = ScreenItem.COLOR_STYLE_DISCONNECTED;
			} else
			{
			
				if(manager.getHrmListener().isTimedOut() || Protocol.getHeartRate()<=0) {
					sensorColorStyle = ScreenItem.COLOR_STYLE_TIMED_OUT;
				}
			}
		}
		return sensorColorStyle;
	}

	/**
	 * Starting sets the global flag before incLap, so incLap skips its own start branch. The
	 * button then turns red with the stop label. Any label other than textStart goes to stop.
	 */
	public void toggleStartButton() {

		if (buttonStart.getText().equals(textStart)) {
			Protocol.setStarted(true);
			incLap();
			buttonStart.setText(textStop);
			buttonStart.setBackgroundResource(R.drawable.btn_red);
		} else {
			stop();

		}

	}

	/**
	 * Acts only while the label reads textStop, so calling it when idle or twice does nothing.
	 * manager.stop runs before the started flag is cleared.
	 */
	public void stop() {
		if (buttonStart.getText().equals(textStop)) {

			manager.stop();

			Protocol.setStarted(false);

			buttonStart.setText(textStart);
			buttonStart.setBackgroundResource(R.drawable.btn_green);
		}
	}

	/**
	 * The lap count increments and is shown on the button, for example from lap 2 to textLap +
	 * "3". If the session was not running, this also starts it, but only the label changes, not
	 * the background. Cadence statistics restart for each lap.
	 */
	public void incLap() {
		Protocol.incLap();
		buttonLap.setText(textLap + Protocol.getLap());
		buttonLap.setEnabled(true);

		manager.incLap();
		if (!Protocol.isStarted()) {

			buttonStart.setText(textStop);

			Protocol.setStarted(true);

		}
		Protocol.CadenceStats.reset();

	}

	/**
	 * stop runs first and does nothing if already idle. The lap button then returns to its bare
	 * label and is disabled until the next start, and the manager's state and lap history are
	 * cleared.
	 */
	public void reset() {

		stop();

		Protocol.resetStats();
		buttonLap.setText(textLap);
		buttonLap.setEnabled(false);

		Protocol.CadenceStats.reset();
		manager.reset();
		manager.resetLapHistory();
		

	}

	/**
	 * View.post queues showNext on the UI thread, so this may be called from any thread.
	 */
	public void switchScreen() {

		switcher.post(new Runnable() {
			@Override
			public void run() {
				switcher.showNext();
			}
		});

	}

	public void setKeepScreenOn(boolean keepScreenOn) {
		parentScreen.setKeepScreenOn(keepScreenOn);

	}

	@Override
	public void onCursorChanged(final Cursor newCursor) {
		if (triplistAdapter != null) {
			triplist.post(new Runnable() {
				@Override
				public void run() {

					triplistAdapter.changeCursor(newCursor);

				}

			});

		}
	}

	@Override
	public void onCursorUpdated() {
		triplist.post(new Runnable() {

			@Override
			public void run() {

				triplist.setSelection(triplistAdapter.getCount());

			}

		});

		if (SettingsManager.DEBUG) {

			Log.d(TAG, "onCursorUpdated():  h:" + triplist.getHeight());
			Log.d(TAG, "onCursorUpdated(): mh:"
					+ triplist.getMeasuredHeight());
			Log.d(TAG, "onCursorUpdated(): fv:"
					+ triplist.getFirstVisiblePosition());
			Log.d(TAG, "onCursorUpdated(): lv:"
					+ triplist.getLastVisiblePosition());
			Log.d(TAG, "onCursorUpdated(): ac:" + triplistAdapter.getCount());
			Log.d(TAG, "onCursorUpdated(): vc" + triplist.getCount());

		}

	}

	public void close() {

		manager.unregisterCursorChangeListener(this);

	}

	/**
	 * The flag is only stored and returned here; nothing in this class reads it.
	 */
	public void setSensorMode(boolean sensorMode) {
		this.sensorMode = sensorMode;
	}

	public boolean isSensorMode() {
		return sensorMode;
	}

}
