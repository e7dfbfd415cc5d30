/*
 * Shows the magnetic table from Protocol as an AChartEngine scatter chart and can overlay live
 * readings streamed from the connected sensor. onCreate reads an axis bitmask from the launching
 * Intent. With all three bits set it builds a straight view of six series: each table axis plotted
 * against its index, plus a flat reference line. Any other mask builds a phase view that plots one
 * table axis against another, plus series for the latest readings and the table points they name.
 * The updates button registers this activity as the connection's stream listener; readStream then
 * reads batches of records and posts each batch to the UI thread through mHandler until started is
 * cleared.
 */
package somo.android.sensor;

import ac.core.LifecycleManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.sensor.SensorListener;
import somo.common.data.sensor.XYStreamListener;
import somo.common.file.Logger;

import vc.core.R;

/**
 * This is a class for displaing scatter chart which is updating dynamically.<br\> 
 * See <a href="http://code.google.com/p/achartengine/wiki/XYChartExample">AChartEngine
 * example</a> to see more features. 
 */
public class DrawDynamicData extends Activity implements XYStreamListener{
	private static final String TAG = "DrawDynamicData";
	private static final boolean TEST = false;
    private static final int MARGIN = 60;

	private static final int TEXT_SIZE_CHART_TITLE = 60;
	private static final int TEXT_SIZE_AXIS_TITLE = 40;
	private static final int TEXT_SIZE_LABELS = 40;
	private static final int TEXT_SIZE_LEGEND = 40;

	/**
	 * Default phase view: X bit (256) plus Z bit (1) gives 257, so table X is drawn horizontally
	 * and table Z vertically.
	 */
	private static final int AXES_BASIC = Axis.X.val|Axis.Z.val;
	/**
	 * Intent extra key for the axis bitmask; onCreate reads it and switchAxis writes it for the
	 * next instance.
	 */
	public static final String AXES_TO_DRAW = "AXES";
	public static final String TYPE = "type";
	/**
	 * Axis bitmask of this instance; the value 273 (all three bits) selects the straight view, and
	 * any other value selects the phase view.
	 */
	private int axesToDraw = AXES_BASIC;
	/**
	 * Wall-clock time of the last dumped record, so that each dump row stores the milliseconds
	 * since the previous one.
	 */
	private long lastTimeStamp;
	
    private XYMultipleSeriesRenderer mRenderer;
    private XYMultipleSeriesDataset mDataset;

    /**
     * Set only by initPhaseGraphs. The straight view disables the updates button, which keeps the
     * streaming code from reaching these series there.
     */
    private XYSeries mCurrentSeries;
    private XYSeries mInterpretSeries;

    private XYSeriesRenderer mCurrentRenderer;
    private XYSeriesRenderer mLastPointRenderer;

    private GraphicalView mChartView;
    /**
     * Created while the activity is constructed, so posted Runnables run on the thread that owns
     * the chart view.
     */
    private Handler mHandler = new Handler();
    private LifecycleManager mLifecycleManager = LifecycleManager.INSTANCE;
    /**
     * Taken once at construction; a null value makes onCreate show a message and finish.
     */
    private SensorListener sensorListener = mLifecycleManager.getSensorListener();
	/**
	 * Loop flag shared between the UI thread and the streaming loop. startUpdates sets it;
	 * stopUpdates, onStop or a failed read clears it.
	 */
	private boolean started;
	/**
	 * Integer copies of the Protocol tables, indexed by the field id that arrives in each streamed
	 * record.
	 */
	private ArrayList<Integer> tableX;
	private ArrayList<Integer> tableY;
    private ArrayList<Integer> tableZ;
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	private static final int SWIPE_MIN_DISTANCE    = 120;
	private static final int SWIPE_MAX_OFF_PATH    = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY    = 200;
	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	private ViewFlipper viewFlipper;
	
	private boolean trigger;
	
	private Timer timer;
	private TimerTask timerTask;
	
	/**
	 * Number of records read per batch; also the size of each batch's point lists.
	 */
	private final int CURRENT_SERIES_SIZE = 3;
	private final boolean RECORD_MAGNETIC_DATA = true;

	/**
	 * Each axis owns one bit in its own hex digit (X 0x100, Y 0x010, Z 0x001), so shiftAxes can
	 * move bits between axes with 4- and 8-bit shifts.
	 */
	public enum Axis {
		X(1<<8), Y(1<<4), Z(1<<0);
		final int val;
		Axis(int val) {this.val = val;}
		/**
		 * True when this axis's bit is set in the mask.
		 */
		boolean in(int allAxes) {return (this.val & allAxes) > 0;}
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the field's default AXES_BASIC is kept.
        axesToDraw = getIntent().getIntExtra(AXES_TO_DRAW, axesToDraw);
		// The init methods call setContentView, so they must run before findViewById below.
		if(axesToDraw == (Axis.X.val | Axis.Y.val | Axis.Z.val)){
			initStraightGraphs();
		} else {
			initPhaseGraphs();
		}
		
        LinearLayout layout = (LinearLayout) findViewById(R.id.chart);
        mChartView = ChartFactory.getScatterChartView(DrawDynamicData.this,
        		mDataset, mRenderer);
        layout.addView(mChartView,
        		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        
		// The chart is built before this check, so a missing sensor still creates the view just
		// before the activity finishes.
		if(sensorListener == null) {
			Toast.makeText(getApplicationContext(),
					R.string.message_sensor_not_connected, Toast.LENGTH_LONG).show();
			finish();
		} else {
			final Button bLess = (Button) findViewById(R.id.field_less);
			bLess.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switchAxis(false);
				}
			});
			final Button bMore = (Button) findViewById(R.id.field_more);
			bMore.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switchAxis(true);
				}
			});

			// Toggles streaming. The axis buttons stay disabled while it runs, because switching
			// starts another activity instance.
			final Button bUpdates = (Button) findViewById(R.id.dynamicXY);
			bUpdates.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (started) {
						stopUpdates();
						bLess.setEnabled(true);
						bMore.setEnabled(true);
					} else {
						startUpdates();
						bLess.setEnabled(false);
						bMore.setEnabled(false);
					}
				}
			});
        	// The straight view has no live series, so streaming cannot be started from it.
        	if(axesToDraw == (Axis.X.val | Axis.Y.val | Axis.Z.val)) bUpdates.setEnabled(false);
		}
    }

	private void initStraightGraphs() {
		String str = "";
		if(ApplConfig.DEBUG) Log.d(TAG, "onCreate(): axesToDraw = "+axesToDraw+" ("+str+")");

		setContentView(R.layout.xy_chart);
		
        mDataset = new XYMultipleSeriesDataset();
        
        mRenderer = new XYMultipleSeriesRenderer(CURRENT_SERIES_SIZE);
        mRenderer.setAxisTitleTextSize(TEXT_SIZE_AXIS_TITLE);
        mRenderer.setChartTitleTextSize(TEXT_SIZE_CHART_TITLE);
        mRenderer.setLabelsTextSize(TEXT_SIZE_LABELS);
        mRenderer.setLegendTextSize(TEXT_SIZE_LEGEND);
        mRenderer.setPointSize(2);
        mRenderer.setMargins(new int[] { MARGIN, MARGIN, MARGIN, MARGIN });
        
        // one renderer for each of the six series below: the table and its reading of each axis
        int[] colors = new int[] {Color.RED, Color.rgb(255, 160, 160), Color.GREEN, Color.rgb(160, 255, 160), Color.BLUE, Color.rgb(160, 160, 255)};
        // Filled circles mark the table values and small points mark the reference lines. Renderer
        // i pairs with the i-th series added below, so the list order must match the order of the
        // addSeries calls.
        PointStyle[] styles = new PointStyle[] {PointStyle.CIRCLE,PointStyle.POINT,PointStyle.CIRCLE,PointStyle.POINT,PointStyle.CIRCLE,PointStyle.POINT};
        
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            mRenderer.addSeriesRenderer(r);
        }
        
        int length = mRenderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(i);
            ((XYSeriesRenderer) seriesRenderer).setFillPoints(true);
        }
        
        mRenderer.setChartTitle("Magnetic table");
        
        mRenderer.setShowGrid(true);
        mRenderer.setZoomButtonsVisible(false);
        
        // All three tables are indexed up to the size of table X, so tables Y and Z must be at
        // least that long. With an empty table every loop below runs zero times.
        int basicTableSize = Protocol.getTableX().size();
        tableX = new ArrayList<Integer>(basicTableSize);
        tableY = new ArrayList<Integer>(basicTableSize);
        tableZ = new ArrayList<Integer>(basicTableSize);
        for(int i = 0; i < basicTableSize; i++){
        	tableX.add((int)Protocol.getTableX().get(i));
        	tableY.add((int)Protocol.getTableY().get(i));
        	tableZ.add((int)Protocol.getTableZ().get(i));
        }
        
		// The horizontal coordinate of each straight series is the table index 0..n-1.
		List<Integer> x_array = new ArrayList<Integer>();
		for (int i = 0; i < basicTableSize; i++) {
			x_array.add(i);
		}
		// Each reference series repeats the table's first entry n times and so draws a flat line
		// at that value.
		List<Integer> x_array_interp_y = new ArrayList<Integer>();
		for (int i = 0; i < basicTableSize; i++) {
			x_array_interp_y.add(tableX.get(0));
		}
		List<Integer> y_array_interp_y = new ArrayList<Integer>();
		for (int i = 0; i < basicTableSize; i++) {
			y_array_interp_y.add(tableY.get(0));
		}
		List<Integer> z_array_interp_y = new ArrayList<Integer>();
		for (int i = 0; i < basicTableSize; i++) {
			z_array_interp_y.add(tableZ.get(0));
		}
        // Added in renderer order: X table, X reference, Y table, Y reference, Z table, Z
        // reference.
        XYSeries currentXSeries = new XYSeries("");
        addData(currentXSeries,x_array, tableX);
        mDataset.addSeries(currentXSeries);

        XYSeries interpretXseries = new XYSeries("");
        addData(interpretXseries,x_array, x_array_interp_y);
        mDataset.addSeries(interpretXseries);

        XYSeries currentYSeries = new XYSeries("");
        addData(currentYSeries,x_array, tableY);
        mDataset.addSeries(currentYSeries);

        XYSeries interpretYseries = new XYSeries("");
        addData(interpretYseries,x_array, y_array_interp_y);
        mDataset.addSeries(interpretYseries);

        XYSeries currentZSeries = new XYSeries("");
        addData(currentZSeries,x_array, tableZ);
        mDataset.addSeries(currentZSeries);

        XYSeries interpretZseries = new XYSeries("");
        addData(interpretZseries,x_array, z_array_interp_y);
        mDataset.addSeries(interpretZseries);
        
	}

    protected void initPhaseGraphs(){
		String str = "";
		if(Axis.X.in(axesToDraw)) str+="";
		if(Axis.Y.in(axesToDraw)) str+="";
		if(Axis.Z.in(axesToDraw)) str+="";
		if(ApplConfig.DEBUG) Log.d(TAG, "onCreate(): axesToDraw = "+axesToDraw+" ("+str+")");

		setContentView(R.layout.xy_chart);
		
        mDataset = new XYMultipleSeriesDataset();
        
        mRenderer = new XYMultipleSeriesRenderer(CURRENT_SERIES_SIZE);
        mRenderer.setAxisTitleTextSize(TEXT_SIZE_AXIS_TITLE);
        mRenderer.setChartTitleTextSize(TEXT_SIZE_CHART_TITLE);
        mRenderer.setLabelsTextSize(TEXT_SIZE_LABELS);
        mRenderer.setLegendTextSize(TEXT_SIZE_LEGEND);
        mRenderer.setPointSize(5);
        mRenderer.setMargins(new int[] { MARGIN, MARGIN, MARGIN, MARGIN });
        // Fixed axis ranges keep the view from rescaling as live points move: ±2100 for a
        // three-axis table, otherwise -50 to 1050.
        if(Protocol.MAGNETIC_TABLE_3_AXES){
        	mRenderer.setRange(new double[] {-2100,2100,-2100,2100});
        } else {
        	mRenderer.setRange(new double[] {-50,1050,-50,1050});
            
		}

        
        // Renderers pair with the series added below: dark gray for the table, yellow-green for
        // current readings, white for the table points the readings name.
        int[] colors = new int[] {Color.DKGRAY, Color.rgb(204, 255, 0), Color.WHITE};
        PointStyle[] styles = new PointStyle[] {PointStyle.CIRCLE,PointStyle.CIRCLE,PointStyle.CIRCLE};
        
        for (int i = 0; i < colors.length; i++) {
            XYSeriesRenderer r = new XYSeriesRenderer();
            r.setColor(colors[i]);
            r.setPointStyle(styles[i]);
            mRenderer.addSeriesRenderer(r);
        }
        
        int length = mRenderer.getSeriesRendererCount();
        for (int i = 0; i < length; i++) {
            SimpleSeriesRenderer seriesRenderer = mRenderer.getSeriesRendererAt(i);
            ((XYSeriesRenderer) seriesRenderer).setFillPoints(true);
            // Index 1 renders mCurrentSeries and index 2 renders mInterpretSeries, matching the
            // order of the addSeries calls.
            if(i==1){
            	mCurrentRenderer = (XYSeriesRenderer) seriesRenderer;
            }
            if(i==2){
            	mLastPointRenderer = (XYSeriesRenderer) seriesRenderer;
            }
        }
        
        mRenderer.setChartTitle("Magnetic table");
        mRenderer.setXTitle(Axis.X.in(axesToDraw) ? "" : "");
        mRenderer.setYTitle(Axis.Z.in(axesToDraw) ? "" : "");
        
        mRenderer.setShowGrid(true);
        mRenderer.setZoomButtonsVisible(false);
        
        XYSeries tableSeries = new XYSeries("");

        int basicTableSize = Protocol.getTableX().size();
        tableX = new ArrayList<Integer>(basicTableSize);
        tableY = new ArrayList<Integer>(basicTableSize);
        tableZ = new ArrayList<Integer>(basicTableSize);
        for(int i = 0; i < basicTableSize; i++){
        	tableX.add((int)Protocol.getTableX().get(i));
        	tableY.add((int)Protocol.getTableY().get(i));
        	tableZ.add((int)Protocol.getTableZ().get(i));
        }
		
        // Horizontal uses table X if the X bit is set, else Y; vertical uses Z if the Z bit is
        // set, else Y. For example, mask Y|Z (17) plots tableY against tableZ, and X|Y (272) plots
        // tableX against tableY.
        addData(tableSeries, Axis.X.in(axesToDraw) ? tableX : tableY, Axis.Z.in(axesToDraw) ? tableZ : tableY);
        mDataset.addSeries(tableSeries);

        // Both live series start empty and are refilled by each posted batch.
        mCurrentSeries = new XYSeries("");
        mDataset.addSeries(mCurrentSeries);

        mInterpretSeries = new XYSeries("");
        mDataset.addSeries(mInterpretSeries);
	}


	/** Rotates the axis bits (X, Y, Z) by one position in the given direction. */
	protected int shiftAxes(int axesToDraw2, boolean up) {
		// Addition binds tighter than &, so the two shifted copies are summed and then masked. Up
		// moves X→Y, Y→Z and Z→X: X|Z (0x101) becomes 0x110 (X|Y). Down goes the other way: X|Z
		// becomes 0x011 (Y|Z).
		return up ? (axesToDraw2>>4) + (axesToDraw2<<8) & (Axis.X.val|Axis.Y.val|Axis.Z.val)
				: (axesToDraw2<<4) + (axesToDraw2>>8) & (Axis.X.val|Axis.Y.val|Axis.Z.val);
	}

	/**
	 * Cycles through four views: up goes X|Z → X|Y → Y|Z → all three → X|Z, and down runs in
	 * reverse. The two checks below take the place of the plain shift when the cycle enters or
	 * leaves the all-three view.
	 */
	protected void switchAxis(boolean up) {
		int newAxesToDraw = shiftAxes(axesToDraw, up);
		if(axesToDraw == (Axis.X.val | Axis.Y.val | Axis.Z.val)){
			if(up) {
				newAxesToDraw = AXES_BASIC;
			}
			else {
				newAxesToDraw = shiftAxes(AXES_BASIC,false);
			}
		}
		if((axesToDraw == shiftAxes(AXES_BASIC, false) && up) || (axesToDraw == AXES_BASIC && !up)) newAxesToDraw = Axis.X.val | Axis.Y.val | Axis.Z.val;
		Intent nextActivity = new Intent(this, DrawDynamicData.class);
    	nextActivity.putExtra(AXES_TO_DRAW, newAxesToDraw);
    	// Each view is launched as a new instance that is kept out of history and out of the
    	// recent-tasks list.
    	nextActivity.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    	String str = "";
		if(Axis.X.in(newAxesToDraw)) str += "";
		if(Axis.Y.in(newAxesToDraw)) str += "";
		if(Axis.Z.in(newAxesToDraw)) str += "";
		if(ApplConfig.DEBUG) Log.d(TAG, "onCreate(): newAxesToDraw = "+newAxesToDraw+" ("+str+")");
		startActivity(nextActivity);
	}
	
	/**
	 * Pairs x and y by index over the size of x, so y must be at least as long as x.
	 */
	public void addData(XYSeries series, List<Integer> x, List<Integer> y) {
		for(int i = 0; i < x.size(); i++){
			series.add(x.get(i), y.get(i));
		}
	}

    @Override
    protected void onStop() {
        // Streaming ends when the activity is no longer visible.
        stopUpdates();
    	super.onStop();
    }
    
    private void startUpdates() {
        // started is set before this activity is handed to the connection, so the read loop sees
        // true when it begins.
        if(sensorListener != null && sensorListener.getConnection() != null){
        	started = true;
			sensorListener.getConnection().setStreamListener(this);
        	sensorListener.sendMessage(new String(new char[]{}));
        } else {
        	Log.d(TAG, "startUpdates(): sensor disconnected");
        }
    }
    
    /**
     * Only clears the flag; the read loop finishes its current batch before it sees the change.
     */
    private void stopUpdates() {
        started = false;
    }
    
	public void readStream(InputStream is) throws IOException {
		readLockedStream(is);
	}

	private final Lock mStreamLock = new ReentrantLock();
	private final Condition mEndStream = mStreamLock.newCondition();

    /**
     * Each record holds big-endian shorts x and y, a short z only for a three-axis table, an
     * unsigned-byte field id, and three accelerometer shorts. That is 11 bytes per record, or 13
     * with z. After the loop ends, this method sends a message to the sensor, closes the dump, and
     * passes the stream to Protocol.readStopFlowKey.
     */
    private void readLockedStream(InputStream is) throws IOException {
		final DataInputStream dis = new DataInputStream(is);
		FileOutputStream dumpFile = null;
        // A CSV dump of every record is written only while accelerometer logging is on.
        if(ApplConfig.isAccelerometerLogOn()){
        	dumpFile = mLifecycleManager.getFileManager().openFileOutput(
        			"magnet", Logger.getLogFileName("", "csv", 0));
        	System.out.println(">>>>>>>>>>>>>>>>>>>> DUMP FILE STARTED");
        	String dump = "";
        	dumpFile.write(dump.getBytes("utf-8"));
        }

    	lastTimeStamp = System.currentTimeMillis();
        while(started){
        	// New lists are made for each batch because the posted Runnable keeps them. Reusing
        	// them would let the next batch change points while the UI thread draws them.
        	final ArrayList<Integer> currentX = new ArrayList<Integer>(CURRENT_SERIES_SIZE);
        	final ArrayList<Integer> currentY = new ArrayList<Integer>(CURRENT_SERIES_SIZE);
        	final ArrayList<Integer> interpX = new ArrayList<Integer>(CURRENT_SERIES_SIZE);
        	final ArrayList<Integer> interpY = new ArrayList<Integer>(CURRENT_SERIES_SIZE);

            final long startedOn = System.currentTimeMillis();
        	for(int i = 0; i < CURRENT_SERIES_SIZE; i++){
        		try{
					int x = dis.readShort();
					int y = dis.readShort();
					int z = 0;
					if(Protocol.MAGNETIC_TABLE_3_AXES)
						z = dis.readShort();
					int fieldId = dis.readUnsignedByte();
					// Uses the same axis rule as the table series, so readings and table points
					// share axes. With a two-axis table z stays 0.
					currentX.add(Axis.X.in(axesToDraw) ? x : y);
					currentY.add(Axis.Z.in(axesToDraw) ? z : y);
					// A field id outside the table adds no table point, so the interpreted lists
					// can be shorter than the current ones.
					try{
						interpX.add(Axis.X.in(axesToDraw) ? tableX.get(fieldId) : tableY.get(fieldId));
						interpY.add(Axis.Z.in(axesToDraw) ? tableZ.get(fieldId) : tableY.get(fieldId));
					} catch (IndexOutOfBoundsException e) {}
        			int accelerometerX = dis.readShort();
        			int accelerometerY = dis.readShort();
        			int accelerometerZ = dis.readShort();
					if(dumpFile != null){
						long currentTimestamp = System.currentTimeMillis();
						String dump = (currentTimestamp-lastTimeStamp) + "," + x + "," + y + "," + z + "," + fieldId + 
        					"," + String.valueOf(tableX.get(fieldId)) + "," + String.valueOf(tableY.get(fieldId)) + "," + String.valueOf(tableZ.get(fieldId)) +
        					"," + accelerometerX + "," + accelerometerY + "," + accelerometerZ + "\r\n";
						lastTimeStamp = currentTimestamp;
	        			dumpFile.write(dump.getBytes("utf-8"));
						Log.d(TAG, "dump="+dump);
					}
        			Log.d(TAG, "reading stream: "
        					+"x="+x+""
        					+y+""
        					+z+""
        					+fieldId+""
        					+accelerometerX+""
        					+accelerometerY+""
        					+accelerometerZ
        			);
        		} catch(Exception ex) {
		            // Exceptions other than IOException, such as an out-of-range field id while
		            // building the dump row, are only logged, and the loop moves on to the next
		            // record.
		            Log.d(TAG, "failed reading stream", ex);
		            // the stream ended or broke: the updates stop
		            if (ex instanceof IOException) {
		            	started = false;
		            	break;
		            }
        		}
        	}
            final long doneIn = (System.currentTimeMillis()-startedOn);
            Log.d(TAG, "Done. "+CURRENT_SERIES_SIZE+" series read in "+doneIn+"");
        	
            // Chart series and the view are changed only on the UI thread. Each batch replaces the
            // previous one, so at most three current points are shown. After a failed read, the
            // points read so far in that batch are still posted.
            mHandler.post(new Runnable() {
				public void run() {
	            	Log.d(TAG, "drawning points 1: 4");
					mCurrentSeries.clear();
					mInterpretSeries.clear();
					addData(mCurrentSeries, currentX, currentY);
					addData(mInterpretSeries, interpX, interpY);
					mChartView.invalidate();
	            	Log.d(TAG, "drawn points 1: 3");
				}
			});
        }
        sensorListener.sendMessage(new String(new char[]{}));
        // A failure while closing the dump is only logged, so the stop handling below still runs.
        if(dumpFile != null){
            try {
				dumpFile.flush();
            	dumpFile.close();
            } catch (Exception ex) {
				Log.e(TAG, "readStream() can't close dump file", ex);
			}
        }
		Protocol.readStopFlowKey(dis, null);
    	Log.d(TAG, " reading stream FINISHED.");
    }

}
