/*
 * Records a live bike ride into Google Fit and uploads saved trips. On the first lap, onLogStart
 * builds a local Session and fresh data sets. While Protocol is started, dataUpdated then appends
 * speed, cadence, heart-rate and optional location points. Each onLogStop adds one activity
 * segment for the lap, and reset inserts the session and reads it back. uploadHistoricalWorkout
 * separately turns a Trip's per-lap summaries into data sets and writes them as a session or into
 * history. Every remote call blocks the calling thread through await on the shared client.
 */
package com.vc.googlefit;

import ac.core.LifecycleManager;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.FitnessActivities;
import com.google.android.gms.fitness.HistoryApi;
import com.google.android.gms.fitness.SessionsApi;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Session;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.request.SessionInsertRequest;
import com.google.android.gms.fitness.request.SessionReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;
import com.google.android.gms.fitness.result.SessionReadResult;
import com.google.android.gms.fitness.result.SessionStopResult;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import somo.android.file.LogScheduler;
import somo.android.file.trips.Trip;
import somo.common.ApplConfig;
import somo.common.LogStateListener;
import somo.common.Protocol;
import somo.common.TripStats;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderManager;
import somo.common.data.DataProviderSubscriber;
import somo.core.sport.SportManager;

public class GoogleFitManager implements DataProviderSubscriber, LogStateListener {

  private static final String TAG = GoogleFitManager.class.getSimpleName();
  private static final String DATE_FORMAT = "yy-MM-dd HH:mm:ss";
  /**
   * Singleton set once by createInstance. instance() returns null until then.
   */
  private static GoogleFitManager INSTANCE;
  /**
   * Shared by every Fitness API call and disconnected by close().
   */
  private final GoogleApiClient mClient;
  private DataSource mSpeedDataSource;
  private DataSet mSpeedDataSet;
  private DataSource mHearRateDataSource;
  private DataSet mHeartRateDataSet;
  private DataSource mCadenceDataSource;
  private DataSet mCadenceDataDataSet;
  private DataSource mGpsDataSource;
  private DataSet mGpsDataDataSet;

  private DataSource mActivitySegmentDataSource;
  private DataSet mActivitySegments;

  /**
   * Live ride session. It is null until startSession runs and is cleared again after a successful
   * insertSession.
   */
  private Session mSession;
  /**
   * Wall-clock milliseconds at the latest onLogStart, used as the start of that lap's activity
   * segment.
   */
  private long logStartTime;
  /**
   * True between onLogStart and onLogStop, so a stop without a matching start adds no segment.
   */
  private boolean started;
  /**
   * Session built by the latest session-mode upload, shown by buildSessionsViewIntent when no
   * session is passed in.
   */
  private Session lastConvertedSession;


  /**
   * Throws if called a second time. close() does not clear INSTANCE, so the singleton cannot be
   * recreated afterwards either.
   */
  public static void createInstance(final GoogleApiClient client)
          throws IllegalStateException {
    if (INSTANCE != null) {
      throw new IllegalStateException("INSTANCE already exists");
    }
    INSTANCE = new GoogleFitManager(client);
  }

  protected GoogleFitManager(final GoogleApiClient client) {
    this.mClient = client;
  }

  public static GoogleFitManager instance() {
    return INSTANCE;
  }

  /**
   * Builds the Session object only, with the current time as its start, and makes no remote call.
   * It also replaces every data set, so points collected before it are dropped.
   */
  public void startSession(String sessionName, String identifier, String description) {
    mSession = new Session.Builder()
            .setName(sessionName)
            .setIdentifier(identifier)
            .setDescription(description)
            .setStartTime(getCurrentTime(), TimeUnit.MILLISECONDS)
            .setActivity(FitnessActivities.BIKING)
            .build();
    createDataSources();
  }

  /**
   * Each source is tied to this app's package. Heart rate is marked raw and the rest derived. The
   * segment source is named after Protocol's lap at this moment, which is 1 when reached through
   * onLogStart.
   */
  private void createDataSources() {
    mSpeedDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext.getPackageName())
            .setDataType(DataType.TYPE_SPEED)
            .setName("Speed")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    mSpeedDataSet = DataSet.create(mSpeedDataSource);

    mHearRateDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext)
            .setDataType(DataType.TYPE_HEART_RATE_BPM)
            .setName("Heart rate")
            .setType(DataSource.TYPE_RAW)
            .build();
    mHeartRateDataSet = DataSet.create(mHearRateDataSource);

    mCadenceDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext.getPackageName())
            .setDataType(DataType.TYPE_CYCLING_PEDALING_CADENCE)
            .setName("Cadence")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    mCadenceDataDataSet = DataSet.create(mCadenceDataSource);

    mGpsDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext.getPackageName())
            .setDataType(DataType.TYPE_LOCATION_SAMPLE)
            .setName("Location")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    mGpsDataDataSet = DataSet.create(mGpsDataSource);

    mActivitySegmentDataSource = new DataSource.Builder()
            .setAppPackageName(LifecycleManager.applicationContext.getPackageName())
            .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
            .setName("Lap " + Protocol.getLap())
            .setType(DataSource.TYPE_DERIVED)
            .build();
    mActivitySegments = DataSet.create(mActivitySegmentDataSource);
  }

  private void insertFakeValue() {
    float currentV = Protocol.getVelocity();
    Protocol.setVelocity(17);
    insertCompositeDataPoint();
    Protocol.setVelocity(currentV);
  }

  /**
   * Does nothing when no session exists. It waits at most one second for the stop result, and that
   * result is only logged in debug builds.
   */
  public void stopSession() {
    if (ApplConfig.DEBUG) {
      Log.d(TAG, "stopSession(): " + mSession);
    }
    if (mSession != null) {
      SessionStopResult stopResult = Fitness.SessionsApi.stopSession(mClient, mSession.getIdentifier())
              .await(1, TimeUnit.SECONDS);
      if (ApplConfig.DEBUG) {
        Log.d(TAG, "stopSession(): " + stopResult.getStatus().isSuccess());
      }
    }
  }

  /**
   * Rebuilds the session with the recorded start and the current time as its end, since an
   * inserted session needs an end time. mSession must be non-null. Only the segment and speed sets
   * are attached to the request.
   */
  public void insertSession() {
    Session session = new Session.Builder()
            .setName(mSession.getName())
            .setIdentifier(mSession.getIdentifier())
            .setDescription(mSession.getDescription())
            .setStartTime(mSession.getStartTime(TimeUnit.MILLISECONDS), TimeUnit.MILLISECONDS)
            .setEndTime(System.currentTimeMillis(), TimeUnit.MILLISECONDS)
            .setActivity(FitnessActivities.BIKING)
            .build();

    if (ApplConfig.DEBUG) {
      Log.d(TAG, "insertSession() " + session + "start / endTime="
              + session.getStartTime(TimeUnit.MICROSECONDS) + " / " + session.getEndTime(TimeUnit.MICROSECONDS));
    }
    SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
            .setSession(session)
            .addDataSet(mActivitySegments)
            .addDataSet(mSpeedDataSet)
            .build();

    Log.i(TAG, "Inserting the session in the Session API");
    Status insertStatus =
            Fitness.SessionsApi.insertSession(mClient, insertRequest).await(1, TimeUnit.MINUTES);

    // On failure mSession is kept. On success it is cleared, so startSession must run again before
    // more points or another insert.
    if (!insertStatus.isSuccess()) {
      Log.i(TAG, "There was a problem inserting the session: " +
              insertStatus.getStatusMessage());
    } else {
      Log.i(TAG, "Session insert was successful!");
      mSession = null;
    }
  }

  /**
   * Adds one BIKING segment spanning the given millisecond interval. The segment set exists only
   * after startSession.
   */
  public void insertActivitySegment(long startTime, long endTime) {
    if (ApplConfig.DEBUG) {
      Log.d(TAG, "insertActivitySegment()");
    }
    DataPoint firstRunningDp = mActivitySegments.createDataPoint()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
    firstRunningDp.getValue(Field.FIELD_ACTIVITY).setActivity(FitnessActivities.BIKING);
    mActivitySegments.add(firstRunningDp);
  }

  /**
   * Each collaborator is checked for null because LifecycleManager may no longer provide it. The
   * client is disconnected only when it is still connected.
   */
  public void close() {
    LogScheduler scheduler = LifecycleManager.INSTANCE.getLogScheduler();
    if (scheduler != null) scheduler.unregisterListener(this);
    DataProviderManager dataManager = LifecycleManager.INSTANCE.getDataProviderManager();
    if (dataManager != null)
      LifecycleManager.INSTANCE.getDataProviderManager().unregisterDataProviderSubscriber(this);
    if (mClient != null && mClient.isConnected()) mClient.disconnect();
  }

  /**
   * Each point spans from endTime minus Protocol.getTime() up to now. For example, a session start
   * of 1000 with now 5000 and getTime 3000 gives a start of 2000, which is recorded. With getTime
   * 4500 the start is 500, which lies before the session, so nothing is added.
   */
  private void insertCompositeDataPoint() {
    long endTime = getCurrentTime();
    long startTime = endTime - Protocol.getTime();
    if (mSession.getStartTime(TimeUnit.MILLISECONDS) > startTime) {
      Log.d(TAG, "insertCompositeDataPoint(): startTime outside session range");
      return;
    }

    DataPoint dataPoint = mSpeedDataSet.createDataPoint()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
    // The velocity is treated as km/h and divided by 3.6 to get the metres per second Google Fit
    // stores, so 36 becomes 10.
    dataPoint.getValue(Field.FIELD_SPEED).setFloat(Protocol.getVelocity() / 3.6f);
    mSpeedDataSet.add(dataPoint);

    dataPoint = mCadenceDataDataSet.createDataPoint()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
    dataPoint.getValue(Field.FIELD_RPM).setFloat(Protocol.CadenceStats.getCurrentCadence());
    mCadenceDataDataSet.add(dataPoint);

    dataPoint = mHeartRateDataSet.createDataPoint()
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
    dataPoint.getValue(Field.FIELD_BPM).setFloat(Protocol.getHeartRate());
    mHeartRateDataSet.add(dataPoint);
    Log.d(TAG, "insertCompositeDataPoint(): heartRate: " + dataPoint.getValue(Field.FIELD_BPM));

    // A location point is added only while tracking is on and the current position is fresh.
    // Otherwise the other three points still go in without one.
    if (ApplConfig.isTracking() && Protocol.getPosition().isFresh()) {
      dataPoint = mGpsDataDataSet.createDataPoint()
              .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
      dataPoint.getValue(Field.FIELD_LATITUDE).setFloat((float) Protocol.getPosition().getLatitude());
      dataPoint.getValue(Field.FIELD_LONGITUDE).setFloat((float) Protocol.getPosition().getLongitude());
      dataPoint.getValue(Field.FIELD_ALTITUDE).setFloat(Protocol.getPosition().getAltitude());
      // Accuracy is written as a fixed 0 because no accuracy value is read from the position.
      dataPoint.getValue(Field.FIELD_ACCURACY).setFloat(0f);
      mGpsDataDataSet.add(dataPoint);
    }
  }

  private void insertLocation() {
  }

  /**
   * Ignores all updates unless Protocol reports started. Types 1 and 8 both record a full set of
   * points, while any other type is skipped.
   */
  @Override
  public void dataUpdated(DataBean data, DataProvider sender) {
    if (ApplConfig.DEBUG) {
      Log.d(TAG, "dataUpdated(): " + sender);
    }
    if (Protocol.isStarted()) {
      switch (data.getType()) {
        case 1:
        case 8: insertCompositeDataPoint();break;
        case 2:
          break;
        default:
          if (ApplConfig.DEBUG) {
            Log.d(TAG, "dataUpdated(type=" + data.getType() + "): currently not supported");
          }
          break;
      }
    }
  }

  @Override
  public Collection<Integer> getDataTypes() {
    return Arrays.asList(8, 1);
  }

  @Override
  public int getOrder() {
    return 5;
  }

  /**
   * Only lap 1 starts a new session, with the current millisecond time as its identifier. Later
   * laps keep adding to that session, and each lap just records its own start time.
   */
  @Override
  public void onLogStart(String logFile) {
    if (ApplConfig.DEBUG) {
      Log.d(TAG, "onLogStart(" + logFile + "): lap=" + Protocol.getLap());
    }
    String sportName = SportManager.INSTANCE.getSportTitle();
    if (Protocol.getLap() == 1) {
      startSession(sportName + " Workout", "" + System.currentTimeMillis(), sportName + " Workout");
    }
    logStartTime = System.currentTimeMillis();
    started = true;
  }

  /**
   * The segment covers logStartTime up to now and is added only for a lap above 0. Returns null
   * because this class keeps no trip statistics.
   */
  @Override
  public TripStats onLogStop() {
    if (started) {
      started = false;
      if (ApplConfig.DEBUG) {
        // A new exception is passed only so that Log prints the call stack. It is never thrown.
        Log.d(TAG, "onLogStop(): lap= " + Protocol.getLap(), new RuntimeException("TEST"));
      }
      if (Protocol.getLap() > 0) {
        insertActivitySegment(logStartTime, System.currentTimeMillis());
      }
    }
    return null;
  }

  @Override
  public TripStats getTotalStats() {
    return null;
  }

  /**
   * Uses the speed set as the sign that anything was recorded. With none, nothing is sent. It
   * assumes startSession has already created the data sets.
   */
  @Override
  public void reset() {
    started = false;
    if (mSpeedDataSet.getDataPoints().size() < 1) {
      Log.e(TAG, "No data points recorded");
    } else {
      insertSession();
      readSessions();
    }
  }

  /**
   * Covers the last five years, computed by stepping a Calendar back from now. The sessions and
   * their data sets are only logged, and the read blocks for at most a minute.
   */
  public void readSessions() {
    Log.d(TAG, "readSessions(): ->");
    // Read sessions of the last five years.
    Calendar cal = Calendar.getInstance();
    Date now = new Date();
    cal.setTime(now);
    long endTime = cal.getTimeInMillis();
    cal.add(Calendar.YEAR, -5);
    long startTime = cal.getTimeInMillis();

    SessionReadRequest readRequest = new SessionReadRequest.Builder()

            // By default, only activity segments are read. So we have to explicitly add other data
            // types. Or read all data types.
            .setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS)
            .read(DataType.TYPE_SPEED)
            .read(DataType.TYPE_ACTIVITY_SEGMENT)
            .read(DataType.TYPE_HEART_RATE_BPM)
            .read(DataType.TYPE_CYCLING_PEDALING_CADENCE)
            .read(DataType.TYPE_LOCATION_SAMPLE)
            .read(DataType.TYPE_HEART_RATE_BPM)
            .read(DataType.TYPE_SPEED)
            .read(DataType.TYPE_DISTANCE_CUMULATIVE)
            .read(DataType.TYPE_CYCLING_PEDALING_CADENCE)
            .read(DataType.AGGREGATE_SPEED_SUMMARY)
            .read(DataType.AGGREGATE_HEART_RATE_SUMMARY)
            .read(DataType.AGGREGATE_DISTANCE_DELTA)
            .enableServerQueries()
            .readSessionsFromAllApps()
            .build();

    SessionReadResult sessionReadResult =
            Fitness.SessionsApi.readSession(mClient, readRequest).await(1, TimeUnit.MINUTES);

    // Check for results...
    Log.i(TAG, "Session read was successful. Number of returned sessions is: "
            + sessionReadResult.getSessions().size());
    // If the read request filtered by data type or session, you must check each data set.
    for (Session session : sessionReadResult.getSessions()) {
      Log.d(TAG, "readSessions(): session: " + session);
      List<DataSet> dataSets = sessionReadResult.getDataSet(session);
      for (DataSet dataSet : dataSets) {
        Log.d(TAG, "readSessions(): dataSet: " + dataSet);
      }
    }
  }


  /**
   * Wall-clock milliseconds, the same value System.currentTimeMillis would give.
   */
  private long getCurrentTime() {
    Calendar cal = Calendar.getInstance();
    Date now = new Date();
    cal.setTime(now);
    return cal.getTimeInMillis();
  }

  /**
   * Aggregates speed, heart rate and distance over the last seven days. Results are bucketed per
   * session of at least 1 ms and then logged.
   */
  private void readHistory() {
    // Read aggregated history of the last week.
    Calendar cal = Calendar.getInstance();
    Date now = new Date();
    cal.setTime(now);
    long endTime = cal.getTimeInMillis();
    cal.add(Calendar.WEEK_OF_YEAR, -1);
    long startTime = cal.getTimeInMillis();
    SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
    Log.i(TAG, "Range Start: " + dateFormat.format(startTime));
    Log.i(TAG, "Range End: " + dateFormat.format(endTime));

    DataReadRequest readRequest = new DataReadRequest.Builder()
            .aggregate(DataType.TYPE_SPEED, DataType.AGGREGATE_SPEED_SUMMARY)
            .aggregate(DataType.TYPE_HEART_RATE_BPM, DataType.AGGREGATE_HEART_RATE_SUMMARY)
            .aggregate(DataType.TYPE_DISTANCE_DELTA, DataType.AGGREGATE_DISTANCE_DELTA)
            .enableServerQueries()
            .bucketBySession(1, TimeUnit.MILLISECONDS)
            .setTimeRange(startTime, endTime, TimeUnit.MILLISECONDS)
            .build();
    DataReadResult dataReadResult = Fitness.HistoryApi.readData(mClient, readRequest)
            .await(1, TimeUnit.MINUTES);
    dumpDataSet(dataReadResult.getDataSets());
  }

  /**
   * Logs each point's type, its start and end in DATE_FORMAT, and every field value of its data
   * type.
   */
  private void dumpDataSet(List<DataSet> dataSets) {
    Log.i(TAG, "dumpDataSet : " + dataSets);
    for (DataSet dataSet : dataSets) {
      Log.i(TAG, "Data returned for Data type: " + dataSet.getDataType().getName());
      SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
      for (DataPoint dp : dataSet.getDataPoints()) {
        Log.i(TAG, "Data point:");
        Log.i(TAG, "\tType: " + dp.getDataType().getName());
        Log.i(TAG, "\tStart: " + dateFormat.format(dp.getStartTime(TimeUnit.MILLISECONDS)));
        Log.i(TAG, "\tEnd: " + dateFormat.format(dp.getEndTime(TimeUnit.MILLISECONDS)));
        for (Field field : dp.getDataType().getFields()) {
          Log.i(TAG, "\tField: " + field.getName() +
                  " Value: " + dp.getValue(field));
        }
      }
    }
  }


  /**
   * Returns 3 as soon as any insert fails and 2 once all inserts succeed and the results have been
   * read back. It uses fresh data sets, so a live ride's data is left untouched.
   */
  public int uploadHistoricalWorkout(Trip trip, boolean useSession) {
    if (ApplConfig.DEBUG) {
      Log.d(TAG, "uploadHistoricalWorkout: " + trip);
    }
    //DataSource creation

    String sessionName = trip.getTripName();
    String identifier = trip.getStats().getId();
    String description = trip.getComment();

    TripStats stats = trip.getStats();

    DataSource activitySegmentDataSource = new DataSource.Builder()
            .setAppPackageName(LifecycleManager.applicationContext)
            .setDataType(DataType.TYPE_ACTIVITY_SEGMENT)
            .setName("Laps")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    DataSet activitySegments = DataSet.create(activitySegmentDataSource);

    DataSource speedDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext)
            .setDataType(DataType.TYPE_SPEED)
            .setName("Speed")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    DataSet speedDataSet = DataSet.create(speedDataSource);

    DataSource hrDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext)
            .setDataType(DataType.TYPE_HEART_RATE_BPM)
            .setName("Heart rate")
            .setType(DataSource.TYPE_RAW)
            .build();
    DataSet hrDataSet = DataSet.create(hrDataSource);

    DataSource distanceDataSource = new DataSource.Builder().setAppPackageName(LifecycleManager.applicationContext)
            .setDataType(DataType.TYPE_DISTANCE_DELTA)
            .setName("Distance")
            .setType(DataSource.TYPE_DERIVED)
            .build();
    DataSet distanceDataSet = DataSet.create(distanceDataSource);

    // Starts as the trip's own end. After the loop it holds the end of the last lap in list order,
    // which becomes the session end. For laps 0–1800000 and 1800000–3500000, the end is 3500000.
    long lastLapEnd = stats.getStartTimestamp() + stats.getTime();
    if (trip.getStats().getLapStats() != null) {
      for (TripStats lap : trip.getStats().getLapStats()) {
        lastLapEnd = insertLapStats(activitySegments, speedDataSet, hrDataSet, distanceDataSet, lap);
      }
    }
    // With no lap list, or an empty one, the whole trip is written as a single lap.
    if (trip.getStats().getLapStats() == null || trip.getStats().getLapStats().size() < 1) {
      insertLapStats(activitySegments, speedDataSet, hrDataSet, distanceDataSet, trip.getStats());
    }

    // History mode inserts the four sets one by one in this order and stops at the first failure.
    // Sets already inserted stay stored.
    if (!useSession) {
      if (!insertDataSetInHistory(activitySegments)) return 3;
      if (!insertDataSetInHistory(speedDataSet)) return 3;
      if (!insertDataSetInHistory(distanceDataSet)) return 3;
      if (!insertDataSetInHistory(hrDataSet)) return 3;
    } else {
      Session session = new Session.Builder()
              .setName(sessionName)
              .setIdentifier(identifier)
              .setDescription(description)
              .setStartTime(stats.getStartTimestamp(), TimeUnit.MILLISECONDS)
              .setEndTime(lastLapEnd, TimeUnit.MILLISECONDS)
              .setActivity(FitnessActivities.BIKING)
              .build();

      // Stored before the insert, so it is kept even when the insert fails.
      lastConvertedSession = session;
      if (ApplConfig.DEBUG) {
        Log.d(TAG, "insertSession() " + session + "start / endTime="
                + session.getStartTime(TimeUnit.MILLISECONDS) + " / " + session.getEndTime(TimeUnit.MILLISECONDS));
      }
      SessionInsertRequest insertRequest = new SessionInsertRequest.Builder()
              .setSession(session)
              .addDataSet(activitySegments)
              .addDataSet(speedDataSet)
              .addDataSet(distanceDataSet)
              .addDataSet(hrDataSet)
              .build();

      Log.i(TAG, "Inserting the session in the Session API");
      Status insertStatus =
              Fitness.SessionsApi.insertSession(mClient, insertRequest).await(1, TimeUnit.MINUTES);

      if (!insertStatus.isSuccess()) {
        Log.i(TAG, "There was a problem inserting the session: " +
                insertStatus.getStatusMessage());
        return 3;
      } else {
        Log.i(TAG, "Session insert was successful! "+mClient.isConnected());
      }
    }
    // Both reads only log what Google Fit returns. Each can block for up to a minute.
    readSessions();
    readHistory();
    return 2;
  }

  /**
   * Works for any data set. It blocks up to a minute and reports success as a boolean after
   * logging the outcome.
   */
  protected boolean insertDataSetInHistory(DataSet activitySegments) {
    Status insertStatus = Fitness.HistoryApi.insertData(mClient, activitySegments).await(1, TimeUnit.MINUTES);
    if (!insertStatus.isSuccess()) {
      Log.i(TAG, "There was a problem inserting the dataset in history " + activitySegments);
      return false;
    } else {
      Log.i(TAG, "Data insert was successful!");
    }
    return true;
  }

  /**
   * Adds one point spanning the lap to each of the four sets: a BIKING segment, average speed
   * divided by 3.6, average heart rate and lap distance. It returns the lap end, so a start of
   * 1000 with a time of 60000 returns 61000.
   */
  protected long insertLapStats(DataSet activitySegments, DataSet speedDataSet, DataSet hrDataSet, DataSet distanceDataSet, TripStats lap) {
    long lastLapEnd = lap.getStartTimestamp() + lap.getTime();
    DataPoint firstRunningDp = activitySegments.createDataPoint()
            .setTimeInterval(lap.getStartTimestamp(), lastLapEnd, TimeUnit.MILLISECONDS);
    firstRunningDp.getValue(Field.FIELD_ACTIVITY).setActivity(FitnessActivities.BIKING);
    activitySegments.add(firstRunningDp);

    DataPoint speedPt = speedDataSet.createDataPoint()
            .setTimeInterval(lap.getStartTimestamp(), lastLapEnd, TimeUnit.MILLISECONDS);
    speedPt.getValue(Field.FIELD_SPEED).setFloat(lap.getAvgSpeed() / 3.6f);
    speedDataSet.add(speedPt);

    DataPoint hrPt = hrDataSet.createDataPoint()
            .setTimeInterval(lap.getStartTimestamp(), lastLapEnd, TimeUnit.MILLISECONDS);
    hrPt.getValue(Field.FIELD_BPM).setFloat(lap.getAvgHr());
    hrDataSet.add(hrPt);

    DataPoint distancePt = distanceDataSet.createDataPoint()
            .setTimeInterval(lap.getStartTimestamp(), lastLapEnd, TimeUnit.MILLISECONDS);
    // The distance-delta type has a single field, so the one float fills it.
    distancePt.setFloatValues(lap.getDistance());
    distanceDataSet.add(distancePt);
    return lastLapEnd;
  }

  /**
   * Session mode shows the passed session, or else the last converted one, or no particular
   * session if both are null, and prefers this app to open it. History mode shows aggregated
   * distance over the past week.
   */
  public Intent buildSessionsViewIntent(Context context, Session session, boolean useSession) {
    Intent intent;
    if (useSession) {
      SessionsApi.ViewIntentBuilder builder = new SessionsApi.ViewIntentBuilder(context)
              .setPreferredApplication(context.getPackageName());
      if (session != null) {
        builder.setSession(session);
      } else if (lastConvertedSession != null) {
        builder.setSession(lastConvertedSession);
      }
      intent = builder.build();
    } else {
      HistoryApi.ViewIntentBuilder builder = new HistoryApi.ViewIntentBuilder(context,
              DataType.AGGREGATE_DISTANCE_DELTA)
              .setTimeInterval(getCurrentTime() - DateUtils.WEEK_IN_MILLIS, getCurrentTime(), TimeUnit
                      .MILLISECONDS);
      intent = builder.build();
    }
    return intent;
  }
}
