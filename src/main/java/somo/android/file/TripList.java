/*
 * Lists the recorded trips for one sport, or for all sports, and runs per-trip actions chosen from
 * an icon menu: viewing stats or the CSV, zipping and sharing the lap files, and uploading to the
 * trip server, TrainingPeaks, Strava or Google Fit. A click stores the row in actionFileIndex, and
 * the menu choice stores a mode in uploadMode. prepareForVCUpload then starts an UploadAsyncTask
 * chain. The chain checks the account, checks for earlier uploads, uploads, and ends in
 * onPostExecute, which reads uploadMode again to pick the follow-up. TrainingPeaks and Strava
 * uploads run after that chain succeeds, through ExternalUploadAsyncTask and Handler callbacks.
 * Results reach the user through managed dialogs keyed by the DIALOG_ ids.
 */
package somo.android.file;

import ac.core.HtmlViewer;
import ac.core.LifecycleManager;
import ac.core.SettingsManager;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import com.vc.googlefit.GoogleFitManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import somo.android.account.AccountPreferences;
import somo.android.file.trips.Trip;
import somo.android.file.trips.TripStatsActivity;
import somo.android.layout.IconContextMenu;
import somo.common.ApplConfig;
import somo.common.TripStats;
import somo.core.sport.SportManager;
import somo.core.web.CommunicationException;
import somo.core.web.ExternalUploadAsyncTask;
import somo.core.web.GoogleFitUploadAsyncTask;
import somo.core.web.UploadCredentialsDialogFragment;

import vc.core.R;

import static somo.common.ApplConfig.DEBUG;

public class TripList extends ListActivity {

	private static final String TAG = "TripList";

	/**
	 * Ids passed to IconContextMenu.addItem and handed back to selectAction when the user picks an
	 * icon.
	 */
	private static final int CONTEXT_ACTION_UPLOAD_SHARE = 0;
	private static final int CONTEXT_ACTION_UPLOAD_TP = 1;
	private static final int CONTEXT_ACTION_VIEW = 2;
	private static final int CONTEXT_ACTION_VIEW_CSV = 3;
	private static final int CONTEXT_ACTION_GET_OVERVIEW = 4;
	private static final int CONTEXT_ACTION_GET_DETAILED_MAP = 5;
	private static final int CONTEXT_ACTION_GET_FIT_FILE = 6;
	private static final int CONTEXT_ACTION_SHARE = 7;
	private static final int CONTEXT_ACTION_DELETE = 8;
	private static final int CONTEXT_ACTION_UPLOAD_STRAVA = 9;
    private static final int CONTEXT_ACTION_UPLOAD_GOOGLEFIT = 10;

    /**
     * Negative so it cannot clash with any menu id; selectAction maps it to a plain upload with
     * UPLOAD_MODE_SIMPLE_UPLOAD.
     */
    private static final int CONTEXT_ACTION_UPLOAD = -1;


	/**
	 * Ids for showDialog. Android creates each managed dialog once in onCreateDialog and caches
	 * it, so per-show content must be refreshed in onPrepareDialog.
	 */
	private static final int DIALOG_SORT = 1;
	private static final int DIALOG_SPORT_SELECTOR = 2;
	private static final int DIALOG_LONG_CLICK = 3;
	private static final int DIALOG_UPLOAD_RESULT_BAD_CONNECTION = 4;
	private static final int DIALOG_UPLOAD_RESULT_LINK = 8;
	private static final int DIALOG_UPLOAD_VERSION_EXPIRED = 7;
	private static final int DIALOG_UPLOAD_NO_GPS_DATA = 9;
	private static final int DIALOG_REGISTER = 10;
	private static final int DIALOG_REGISTRATION_OK = 11;
	private static final int DIALOG_WRONG_PASSWORD = 12;
	private static final int DIALOG_FILES_ALREADY_UPLOADED = 13;
	private static final int DIALOG_FILES_UPLOADED_SHOW_LINKS = 14;

	/**
	 * Stored in uploadMode before an upload chain starts; onPostExecute compares against these to
	 * decide what happens after STATUS_OK.
	 */
	private static final int UPLOAD_MODE_SIMPLE_UPLOAD = 0;
	private static final int UPLOAD_MODE_UPLOAD_SHARE = 1;
	private static final int UPLOAD_MODE_OVERVIEW = 2;
	private static final int UPLOAD_MODE_DETAILED_MAP = 3;
	private static final int UPLOAD_MODE_FIT_FILE = 4;
	private static final int UPLOAD_MODE_UPLOAD_TP = 5;
	private static final int UPLOAD_MODE_UPLOAD_STRAVA = 6;
    private static final int UPLOAD_MODE_UPLOAD_GOOGLEFIT = 8;


	/* members */

	private List<Trip> list;
	/**
	 * Reads the current list field on every call, so replacing list must be followed by
	 * notifyDataSetChanged.
	 */
	private TripListAdapter adapter;
	private String[] sportItems;
	/**
	 * Short sport name passed to listTrips; null requests trips of every sport.
	 */
	private String sport = null;
	/**
	 * Field initializers run before the constructor body, so lifecycleManager is already set when
	 * the constructor reads the file manager from it.
	 */
	private final LifecycleManager lifecycleManager = LifecycleManager.INSTANCE;
	private final FileManager fileManager;

	private IconContextMenu iconContextMenu;

	/**
	 * Row position of the trip being acted on; set by the click and long-click handlers before
	 * DIALOG_LONG_CLICK opens, and read later by dialogs and upload tasks.
	 */
	private int actionFileIndex;

	/**
	 * This message is populated temporally to be displayed in DIALOG_FILES_UPLOADED_SHOW_LINKS.
	 */
	private String filesUploadedMessage;

	/**
	 * Set by selectAction before prepareForVCUpload; it stays in place across the asynchronous
	 * upload so that onPostExecute can branch on it.
	 */
	private int uploadMode;

	/**
	 * Kept as a field so the registration dialog can be shown early and its positive button
	 * fetched.
	 */
	private AlertDialog alrDlg;
	/**
	 * Written by UploadAsyncTask after a non-share upload and read when DIALOG_UPLOAD_RESULT_LINK
	 * is built; null yields the failure message.
	 */
	private String tripLink;

    /**
     * SELECTED_FILE is an Intent extra naming a lap file to scroll to; the other three are
     * preference keys for stored TrainingPeaks credentials and the Strava authorization code.
     */
    public static final String SELECTED_FILE = "SELECTED_FILE";
	public static final String TP_USERNAME = "TP_USERNAME";
	public static final String TP_PASSWORD = "TP_PASSWORD";
	public static final String STRAVA_CODE = "STRAVA_CODE";

	public TripList() {
		// fileManager is final, so it must be assigned here rather than in onCreate.
		fileManager = lifecycleManager.getFileManager();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Three sport titles followed by "All". The position chosen in DIALOG_SPORT_SELECTOR is
		// passed to selectSport as a byte.
		sportItems = new String[]{getString(R.string.title_sport_rdc), getString(R.string.title_sport_trc), getString(R.string.title_sport_mtb), "All"};

		this.setContentView(R.layout.trip_list);
		
		lifecycleManager.setAirplaneMode(false,false);

		// sport is still null here, so the first list holds every sport's trips, sorted descending
		// by name.
		this.list = fileManager.listTrips(sport);
		sortList(false);
		adapter = new TripListAdapter();
		setListAdapter(adapter);
		setTitle(getString(R.string.app_name) + ": All " + getString(R.string.title_mytrips));

		String selectedFile = this.getIntent().getStringExtra(SELECTED_FILE);
		if (DEBUG) Log.d(TAG, "onCreate(): selected file: " + selectedFile);
		if (selectedFile != null) {
			int index = -1;
			// Keeps the last trip whose lap files contain the name. If nothing matches, index
			// stays -1.
			for (int i = 0; i < list.size(); i++) if (list.get(i).getLapfilesList().contains(selectedFile)) index = i;
			if (DEBUG) Log.d(TAG, "onCreate(): selected file index: " + index);
			this.getListView().setFocusableInTouchMode(true);
			this.setSelection(index);
		}

		// A long press and a plain click (onListItemClick) behave the same way: remember the row,
		// then open the icon menu dialog.
		this.getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView parentView, View childView, int position, long id) {
				actionFileIndex = position;
				showDialog(DIALOG_LONG_CLICK);
				return true;
			}
		});

		buildIconContextMenu();

	}

	private IconContextMenu buildIconContextMenu() {
		// The order of the addItem calls sets the order of the icons. A click hands the stored
		// action id to selectAction, which still relies on actionFileIndex set beforehand.
		iconContextMenu = new IconContextMenu(this, 3);
		iconContextMenu.addItem(getResources(), R.string.tripctx_upload_tweet, R.drawable.ic_action_share, CONTEXT_ACTION_UPLOAD_SHARE);
		iconContextMenu.addItem(getResources(), R.string.tripctx_upload_tp, R.drawable.trainingpeaks_logo_partner, CONTEXT_ACTION_UPLOAD_TP);
		iconContextMenu.addItem(getResources(), R.string.tripctx_upload_strava, R.drawable.strava_logo, CONTEXT_ACTION_UPLOAD_STRAVA);
        iconContextMenu.addItem(getResources(), R.string.tripctx_upload_googlefit, R.drawable.googlefit_logo, CONTEXT_ACTION_UPLOAD_GOOGLEFIT);
		iconContextMenu.addItem(getResources(), R.string.tripctx_view, R.drawable.ic_action_eye_open, CONTEXT_ACTION_VIEW);
		iconContextMenu.addItem(getResources(), R.string.tripctx_view_csv, R.drawable.ic_action_document, CONTEXT_ACTION_VIEW_CSV);
		iconContextMenu.addItem(getResources(), R.string.tripctx_get_overview, android.R.drawable.ic_menu_mapmode, CONTEXT_ACTION_GET_OVERVIEW);
		iconContextMenu.addItem(getResources(), R.string.tripctx_get_detailed_map, R.drawable.ic_action_map, CONTEXT_ACTION_GET_DETAILED_MAP);
		iconContextMenu.addItem(getResources(), R.string.tripctx_get_fit_file, R.drawable.ic_action_download, CONTEXT_ACTION_GET_FIT_FILE);
		iconContextMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
			public void onClick(final int menuId) {
				selectAction(menuId);
			}
		});
		return iconContextMenu;
	}

	/**
	 * Compares trip names as strings. When a name starts with the yyMMddHHmmss stamp that
	 * getTimestamp reads, false (descending) puts the most recent trip first; for example, 140325…
	 * sorts above 140301….
	 */
	private void sortList(final boolean ascendant) {
		if (ascendant)
			Collections.sort(list, new Comparator<Trip>() {
				@Override
				public int compare(final Trip object1, final Trip object2) {
					return object1.getTripName().compareTo(object2.getTripName());
				}
			});
		else
			Collections.sort(list, new Comparator<Trip>() {
				@Override
				public int compare(final Trip object1, final Trip object2) {
					return object2.getTripName().compareTo(object1.getTripName());
				}
			});
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		actionFileIndex = position;
		showDialog(DIALOG_LONG_CLICK);
	}

	private void showTripStats(final Trip trip) {
		Intent intent = new Intent(this, TripStatsActivity.class);
		// Trip is passed as an Intent extra, so it must be Serializable or Parcelable for putExtra
		// to accept it.
		Log.d(TAG, "trip: " + trip + " stats: " + trip.getStats());
		intent.putExtra("trip", trip);
		startActivity(intent);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		Log.d(TAG, "intent: " + intent);
		// receiving the authorization code from strava
		android.net.Uri uri = intent.getData();
		if (uri != null && uri.getScheme().equals("soundofmotion")) {
			String code = uri.getQueryParameter("code");
			Log.d(TAG, "received code: " + code);
			if (code != null) {
				SettingsManager.saveSharedPreference(STRAVA_CODE, code);
				checkStravaCreds();
			}
		}

	}

	private void checkTPCredentials() {
		// Built once and reused twice: handed to the credentials fragment when none are stored,
		// and run by the success branch of the handler below. Any reply that starts with "OK" maps
		// to STATUS_TP_OK.
		final Callable<Integer> doUploadToTp = new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				return lifecycleManager.getFileUploader().uploadToExternalService(fileManager, "tp", SettingsManager.INSTANCE.readStringPreference(TP_USERNAME), SettingsManager.INSTANCE
						.readStringPreference(TP_PASSWORD)).startsWith("OK") ? TripListAdapter.STATUS_TP_OK : TripListAdapter.STATUS_TP_FAIL;
			}
		};

		// Receives the result of the credential check. STATUS_TP_OK starts the actual upload; any
		// other value opens the wrong-credentials dialog.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				case TripListAdapter.STATUS_TP_OK:
					new ExternalUploadAsyncTask(TripList.this, new Handler() {
						@Override
						public void handleMessage(final Message msg) {
							switch (msg.what) {
							case TripListAdapter.STATUS_TP_FAIL:
							case TripListAdapter.STATUS_CONNECTION_FAILED:
							// A result of 1 is handled the same way as the two failure statuses.
							case 1:
								showSimpleDialog(R.string.triplist_share, R.string.triplist_upload_fail_connection);
								break;
							case TripListAdapter.STATUS_TP_OK:
								showSimpleDialog(R.string.triplist_share, R.string.triplist_tp_uploaded);
								break;
							case TripListAdapter.STATUS_FILES_ALREADY_UPLOADED:
								showSimpleDialog(R.string.triplist_share, R.string.triplist_files_already_uploaded2);
								break;
							}
						}
					}, doUploadToTp).execute();
					break;
				default:
					new AlertDialog.Builder(TripList.this).setTitle(R.string.triplist_connecting_server).setMessage(R.string.triplist_creds_wrong).setPositiveButton(R.string.try_again,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									// Try again re-enters this method, which reads the stored
									// username again and either re-checks or asks for credentials.
									checkTPCredentials();
								}
							}).setNeutralButton(R.string.recover_password, new DialogInterface.OnClickListener() {

						public void onClick(final DialogInterface dialog, final int which) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(getString(R.string.triplist_creds_tp_recover)));
							startActivity(browserIntent);
						}
					}).setNegativeButton(R.string.settings_button_cancel, null).setCancelable(true).show();
				}
			}
		};

		// With no stored username the fragment collects credentials and is handed both the handler
		// and the upload callable; otherwise the stored pair is verified in the background first.
		if (SettingsManager.INSTANCE.readStringPreference(TP_USERNAME) == null) {
			UploadCredentialsDialogFragment.newInstance(handler, doUploadToTp).show(getFragmentManager(), TAG);
		} else {
			new ExternalUploadAsyncTask(this, handler, new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					String username = SettingsManager.INSTANCE.readStringPreference(TP_USERNAME);
					String password = SettingsManager.INSTANCE.readStringPreference(TP_PASSWORD);
					return TripList.checkTPCreds(username, password);
				}
			}).execute();
		}

	}

	@NonNull
	public static Integer checkTPCreds(final String username, final String password) throws CommunicationException {
		// The username and password are sent as query parameters of the authentication URL. A true
		// result maps to STATUS_TP_OK (2), false to STATUS_TP_FAIL (20).
		boolean result = LifecycleManager.INSTANCE.getFileUploader().checkExternalCredentials(username, password,
				"https://www.trainingpeaks.com/tpwebservices/service.asmx/AuthenticateAccount?username=" + username + "&password=" + password);
		return result ? TripListAdapter.STATUS_TP_OK : TripListAdapter.STATUS_TP_FAIL;
	}

	private void checkStravaCreds() {
		final String stravaCode = SettingsManager.loadSharedStringPreference(STRAVA_CODE);
		if (DEBUG) Log.d(TAG, "Strava code: " + stravaCode);
		// With no stored code, the browser is opened on the authorization page and the method
		// ends. The code comes back later through onNewIntent, which calls this method again.
		if (stravaCode == null) {
			Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri
					.parse("https://www.strava.com/oauth/authorize?client_id=YOUR_STRAVA_CLIENT_ID&response_type=code&redirect_uri=https://tripserver.example/ws/rest/trips/1234/stravacallback&scope=write&state=mystate&approval_prompt=force"));
			// NO_HISTORY and EXCLUDE_FROM_RECENTS keep the authorization page out of the back
			// stack and the recent-apps list.
			browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			startActivity(browser);
		} else {
			final Callable<Integer> doUploadToStrava = new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					String result = lifecycleManager.getFileUploader().uploadToExternalService(fileManager, "strava", "", stravaCode);
					// String.matches needs the whole reply to match. For example, "OK 123" gives
					// STATUS_TP_OK, "FAIL: activity already exists" gives
					// STATUS_FILES_ALREADY_UPLOADED, and anything else gives
					// STATUS_CONNECTION_FAILED (3).
					return result.startsWith("OK") ? TripListAdapter.STATUS_TP_OK : result.matches("FAIL.*already.*exist.*") ? TripListAdapter.STATUS_FILES_ALREADY_UPLOADED
							: TripListAdapter.STATUS_CONNECTION_FAILED;
				}
			};

			final Handler handler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					// Only a successful credential check starts the upload; a failed check ends
					// here with nothing shown.
					switch (msg.what) {
					case TripListAdapter.STATUS_TP_OK:
						new ExternalUploadAsyncTask(TripList.this, new Handler() {
							@Override
							public void handleMessage(final Message msg) {
								switch (msg.what) {

								case TripListAdapter.STATUS_FILES_ALREADY_UPLOADED:
									showSimpleDialog(R.string.triplist_share, R.string.triplist_files_already_uploaded2);
									break;
								case 1:
									showSimpleDialog(R.string.triplist_share, R.string.triplist_upload_fail_connection);
									break;
								case TripListAdapter.STATUS_TP_OK:
									showSimpleDialog(R.string.triplist_share, R.string.triplist_strava_uploaded);
									break;
								// Reached for STATUS_CONNECTION_FAILED and any other unlisted
								// value. The reset button clears the stored code before calling
								// checkStravaCreds again.
								default:
									new AlertDialog.Builder(TripList.this).setTitle(R.string.triplist_share).setMessage(R.string.triplist_strava_upload_failed).setPositiveButton(
											R.string.triplist_reset_auth, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(final DialogInterface dialog, final int which) {
													SettingsManager.saveSharedPreference(STRAVA_CODE, null);
													checkStravaCreds();
												}
											}).setNegativeButton(R.string.settings_button_cancel, null).setCancelable(true).show();
								}
							}
						}, doUploadToStrava).execute();
						break;
					default:
						break;
					}
				}
			};

			new ExternalUploadAsyncTask(this, handler, new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					// The stored code is passed in the password position, with the fixed string
					// "strava" as the username.
					boolean result = LifecycleManager.INSTANCE.getFileUploader().checkExternalCredentials(
                            "strava", stravaCode, "https://tripserver.example/ws/rest/trips/1234/stravacheck");
					return result ? TripListAdapter.STATUS_TP_OK : TripListAdapter.STATUS_TP_FAIL;
				}
			}).execute();
		}
	}

    private void uploadToGoogleFit() {
        // Captured into a final local so that the callable, run on another thread, uploads the
        // trip chosen now even if actionFileIndex changes later.
        final Trip trip = this.list.get(this.actionFileIndex);
        Handler handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    // STATUS_GOOGLEFIT_OK has the value 2. Any other result reaches no case, and
                    // no dialog is shown.
                    case TripListAdapter.STATUS_GOOGLEFIT_OK:
                        new AlertDialog.Builder(TripList.this).setTitle(R.string.triplist_share).setMessage(R.string.triplist_googlefit_uploaded).setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                }).setCancelable(true).show();

                }
            }
        };
        final Callable<Integer> action = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                // The int returned here becomes the result that the handler switches on.
                int result = GoogleFitManager.instance().uploadHistoricalWorkout(trip, true);
                return result;
            }
        };
        new GoogleFitUploadAsyncTask(TripList.this, handler, action).execute();
    }


	/**
	 * Fire-and-forget dialog used by the upload handlers; the OK listener does nothing, and the
	 * button dismisses the dialog.
	 */
	private void showSimpleDialog(final int titleId, final int messageId) {
		new AlertDialog.Builder(TripList.this).setTitle(titleId).setMessage(messageId).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
			}
		}).setCancelable(true).show();
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		final boolean isAvailable;
		String messageToCopy;
		String buttonText;

		switch (id) {
		// The links dialog is created once and then cached, so each show rebuilds its text and
		// button from the current filesUploadedMessage. An empty or null message turns the dialog
		// into a plain "no maps" notice with an OK button.
		case DIALOG_FILES_UPLOADED_SHOW_LINKS:
			isAvailable = filesUploadedMessage != null && filesUploadedMessage.length() != 0;
			if (!isAvailable) {
				messageToCopy = getString(R.string.triplist_no_maps);
				buttonText = getString(R.string.ok);
			} else {
				messageToCopy = filesUploadedMessage;
				buttonText = getString(R.string.triplist_button_copy);
			}
			((AlertDialog) dialog).setMessage(messageToCopy);
			((AlertDialog) dialog).setButton(AlertDialog.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					if (isAvailable) {
						ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						// Copies the field as it is at click time, not the text captured at
						// creation.
						ClipMan.setText(filesUploadedMessage);
					}
					dialog.dismiss();
				}
			});

			// setButton alone does not relabel a button that already exists on a shown dialog, so
			// the existing button is fetched and its text set directly.
			Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
			b.setText(buttonText);
			b.invalidate(); /* with this the button text changes */
			break;

		}

	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_SORT:
			// Item 0 sorts descending and item 1 ascending; the adapter is then told to redraw in
			// the new order.
			dialog = new AlertDialog.Builder(this).setTitle("Map mode").setSingleChoiceItems(R.array.trip_list_sorting, 0, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					if (DEBUG)
						Log.d(TAG, "SORTING=" + whichButton);
					switch (whichButton) {
					case 0:
						sortList(false);
						break;
					case 1:
						sortList(true);
						break;
					}
					dismissDialog(id);
					adapter.notifyDataSetChanged();
				}

			}).create();
			break;
		case DIALOG_SPORT_SELECTOR:
			// The chosen position is passed straight to selectSport, where a position past the
			// sport count means all sports.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_sport_title).setSingleChoiceItems(sportItems, sportItems.length, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					if (DEBUG)
						Log.d(TAG, "Sport selector=" + whichButton);
					dismissDialog(id);
					selectSport((byte) whichButton);
				}

			}).create();
			break;
		case DIALOG_LONG_CLICK:
			// The icon menu prepared in buildIconContextMenu supplies this dialog.
			dialog = iconContextMenu.createMenu(null);
			break;
		case DIALOG_UPLOAD_RESULT_BAD_CONNECTION:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_upload_fail_connection).setPositiveButton("OK", null).create();
			break;
		case DIALOG_UPLOAD_VERSION_EXPIRED:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_version_expired).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
				}
			}).setCancelable(true).create();
			break;
		case DIALOG_UPLOAD_RESULT_LINK:
			// The text depends on tripLink at creation time. The neutral button opens tripLink in
			// a viewer when it is clicked.
			if (tripLink == null) {
				String message = getString(R.string.triplist_upload_trip_link_fail);
				dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton("OK", null).create();
			} else {
				String message = getString(R.string.triplist_upload_trip_link) + " " + tripLink;
				dialog = new AlertDialog.Builder(this).setMessage(message).setNegativeButton("Cancel", null).setNeutralButton("Show map", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tripLink)));
					}
				}).create();
			}
			break;
		case DIALOG_UPLOAD_NO_GPS_DATA:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_no_gps_data).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
				}
			}).setCancelable(true).create();
			break;
		case DIALOG_REGISTER:

			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.trip_list_enter_password, null);
			final EditText account = (EditText) textEntryView.findViewById(R.id.accountEmailView);
			final EditText passEdit1 = (EditText) textEntryView.findViewById(R.id.enterPassword);
			final EditText passEdit2 = (EditText) textEntryView.findViewById(R.id.confirmPassword);
			CheckBox showPassCheckBox = (CheckBox) textEntryView.findViewById(R.id.passwordCheckbox);

			// Unchecking restores the masking on both password fields; checking removes it so the
			// text shows in clear.
			showPassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (!isChecked) {
						passEdit1.setTransformationMethod(new PasswordTransformationMethod());
						passEdit2.setTransformationMethod(new PasswordTransformationMethod());
					} else {
						passEdit1.setTransformationMethod(null);
						passEdit2.setTransformationMethod(null);
					}
				}
			});

			// Prefills the account field with the e-mail the uploader reports for the device.
			account.setText(lifecycleManager.getFileUploader().getDeviceEmail());

			alrDlg = new AlertDialog.Builder(this).setTitle(R.string.triplist_registration_title).setMessage(R.string.triplist_enter_password).setView(textEntryView).setCancelable(false)
					.setPositiveButton("Register", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int which) {
							// Copies the lap file names of the selected trip before it is handed
							// to the background task.
							List<String> files = new ArrayList<String>();
							files.addAll(list.get(actionFileIndex).getLapfilesList());

							String email = account.getText().toString();
							String passwordEditText1 = passEdit1.getText().toString();
							String passwordEditText2 = passEdit2.getText().toString();

							// Credentials are saved only when both fields match. The
							// register-and-upload task then reads them from preferences.
							if (passwordEditText1.equals(passwordEditText2)) {
								SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, email);
								SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_PASSWORD, passwordEditText1);
								if (DEBUG)
									Log.i(TAG, "email: " + email);
								if (DEBUG)
									Log.i(TAG, "FILES:" + files);
								new UploadAsyncTask(UploadAsyncTask.ACTION_UPLOAD_AND_REGISTER).execute((Object) files);
							} else {
								Toast.makeText(TripList.this, R.string.triplist_password_dont_match, Toast.LENGTH_LONG).show();
							}
						}
					}).setNegativeButton("Cancel", null).create();

			// An AlertDialog creates its buttons only when shown, so the dialog is shown here to
			// make getButton return a button that can be disabled.
			alrDlg.show();
			final Button positiveBtn = alrDlg.getButton(AlertDialog.BUTTON_POSITIVE);
			positiveBtn.setEnabled(false);

			passEdit2.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
                    String pass1 = passEdit1.getText().toString().trim();
                    String pass2 = passEdit2.getText().toString().trim();
                    // Shows the error only once the confirmation is at least as long as the first
                    // entry and still differs. For example, "abcd" against "abc" shows no error,
                    // but against "abce" it does.
                    if (pass1.length() <= pass2.length() && !(pass1.equals(pass2))) {
                        passEdit2.setError("Passwords must match!");
                    }
					// The Register button is enabled only while the trimmed entries are equal.
					if ((pass1.length() == pass2.length()) && (pass1.equals(pass2))) {
						positiveBtn.setEnabled(true);
					} else {
						positiveBtn.setEnabled(false);
					}

				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});

			dialog = alrDlg;

			break;
		case DIALOG_REGISTRATION_OK:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_registration_ok).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				// After registration, the normal flow resumes: check whether the selected trip was
				// uploaded before.
				public void onClick(final DialogInterface dialog, final int which) {
					List<String> files = new ArrayList<String>();
					files.addAll(list.get(actionFileIndex).getLapfilesList());
					Log.d(TAG, "Registered, upload mode: " + uploadMode);
					new UploadAsyncTask(UploadAsyncTask.ACTION_CHECK_UPLOADED).execute((Object) files);
				}
			}).setCancelable(true).create();
			break;
		case DIALOG_WRONG_PASSWORD:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_wrong_password).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
				}
			}).setCancelable(true).create();
			break;
		case DIALOG_FILES_ALREADY_UPLOADED:
			// "Skip" fetches the FIT file and goes on to the STATUS_OK follow-up without
			// uploading. The negative "OK" button uploads the trip again as new.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.triplist_files_already_uploaded).setPositiveButton("Skip", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					/* continue as if the files have been uploaded correctly */
					new UploadAsyncTask(UploadAsyncTask.ACTION_DUMMY_FOR_SHOWINGLINKS).execute("dummy parameter");
					dialog.dismiss();
				}
			}).setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					List<String> files = new ArrayList<String>();
					files.addAll(list.get(actionFileIndex).getLapfilesList());
					new UploadAsyncTask(UploadAsyncTask.ACTION_UPLOAD_NEW).execute((Object) files);
				}
			}).create();
			break;
		case DIALOG_FILES_UPLOADED_SHOW_LINKS:
			// Used on first creation only; later shows are refreshed by onPrepareDialog.
			final boolean isAvailable = filesUploadedMessage != null && filesUploadedMessage.length() != 0;
			final String messageToCopy;
			String buttonText;
			if (!isAvailable) {
				messageToCopy = getString(R.string.triplist_no_maps);
				buttonText = getString(R.string.ok);
			} else {
				messageToCopy = filesUploadedMessage;
				buttonText = getString(R.string.triplist_button_copy);
			}

			dialog = new AlertDialog.Builder(this).setMessage(messageToCopy).setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					if (isAvailable) {
						ClipboardManager ClipMan = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
						ClipMan.setText(messageToCopy);
					}
					dialog.dismiss();
				}
			}).create();
			break;
		default:
			dialog = null;

		}
		return dialog;
	}

	private void selectAction(final int action) {
		// Throws if actionFileIndex is outside list, for example after a sport filter shrank the
		// list.
		final Trip actionFile = list.get(actionFileIndex);

		if (DEBUG)
			Log.d(TAG, "selectAction(" + action + ") on file " + actionFile.getTripName());
		switch (action) {

		// Every upload-type case only records the mode and starts the account check. The real work
		// happens after the UploadAsyncTask chain reports STATUS_OK.
		case CONTEXT_ACTION_UPLOAD_TP:
			uploadMode = UPLOAD_MODE_UPLOAD_TP;
			prepareForVCUpload();
			break;
		case CONTEXT_ACTION_VIEW:
			Trip t = list.get(actionFileIndex);
			showTripStats(t);
			break;
		case CONTEXT_ACTION_VIEW_CSV:
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			try {
				// Opens the first lap file of the trip as CSV. An IOException is only printed, and
				// a missing viewer shows a toast.
				File stats = fileManager.getFileInLogFolder(list.get(actionFileIndex).getLapfilesList().get(0));
				intent.setDataAndType(Uri.fromFile(stats), "text/csv");
				startActivity(Intent.createChooser(intent, getString(R.string.tripctx_view)));
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.triplist_text_viewer_na, Toast.LENGTH_LONG).show();
			}
			break;
		case CONTEXT_ACTION_GET_OVERVIEW:
			uploadMode = UPLOAD_MODE_OVERVIEW;
			prepareForVCUpload();
			break;
		case CONTEXT_ACTION_GET_DETAILED_MAP:
			uploadMode = UPLOAD_MODE_DETAILED_MAP;
			prepareForVCUpload();
			break;
		case CONTEXT_ACTION_GET_FIT_FILE:
			uploadMode = UPLOAD_MODE_FIT_FILE;
			prepareForVCUpload();
			break;
		case CONTEXT_ACTION_SHARE:
			sendFile(list.get(actionFileIndex));
			break;

		case CONTEXT_ACTION_UPLOAD_STRAVA:
			uploadMode = UPLOAD_MODE_UPLOAD_STRAVA;
			prepareForVCUpload();
			break;

		case CONTEXT_ACTION_UPLOAD_SHARE:
			this.uploadMode = UPLOAD_MODE_UPLOAD_SHARE;
			this.prepareForVCUpload();
			break;
		case CONTEXT_ACTION_UPLOAD:
			this.uploadMode = UPLOAD_MODE_SIMPLE_UPLOAD;
			this.prepareForVCUpload();
			break;

        case CONTEXT_ACTION_UPLOAD_GOOGLEFIT:
            // A null manager instance is taken to mean Google Fit is not connected, and a toast is
            // shown instead.
            if (GoogleFitManager.instance() != null) {
                uploadToGoogleFit();
            } else {
                Toast.makeText(this, "Google fit not connected", Toast.LENGTH_LONG).show();
            }
	}
        }

	private void prepareForVCUpload() {
		// With no stored account e-mail, the account settings screen opens and no upload starts;
		// the user must choose the action again afterwards.
		final String email = SettingsManager.loadSharedStringPreference(AccountPreferences.ACCOUNT_EMAIL);
		if (email == null)
			showCreateAccount();
		else {
			List<String> files = new ArrayList<String>();
			files.addAll(list.get(actionFileIndex).getLapfilesList());
			// Starts the chain at ACTION_CHECK_UPLOADED. Its result decides between uploading
			// anew, asking about duplicates, or going straight to the follow-up.
			new UploadAsyncTask(UploadAsyncTask.ACTION_CHECK_UPLOADED).execute((Object) files);
		}
	}

	/**
	 * Determines if the trip distance is not 0.
	 */
	private boolean containsGPSData(final Trip trip){
		return trip.getTripDistance()!=0;
	}

	private void selectSport(final byte sp) {
		// sp is the dialog position. It is mapped to the SportManager index used for the short
		// name and the title.
		final byte index = SportManager.INSTANCE.getExternalIndex(sp);
		// Any position at or beyond the sport count selects all trips (null sport) and the "All"
		// title.
		sport = sp >= SportManager.INSTANCE.getSportCount() ? null : SportManager.getShortName(index);
		final String s;
		if (sp >= SportManager.INSTANCE.getSportCount())
			s = "All";
		else
			s = SportManager.INSTANCE.getSportTitle(index);
		setTitle(getString(R.string.app_name) + ": " + s + " " + getString(R.string.title_mytrips));
		// The new list keeps the order listTrips returns until a sort is chosen again.
		list = fileManager.listTrips(sport);
		adapter.notifyDataSetChanged();
	}

	private void showMapView(final String kmlLink) {

		// Links that are null or shorter than 10 characters get the no-maps dialog.
		if (kmlLink == null || kmlLink.length() < 10) {
			showNoMapsDialog();
		} else {
			Intent intent = new Intent(this, HtmlViewer.class);

			// obtain user code and filename
			String[] chunks = kmlLink.split("/");
			if (chunks.length < 2) {
				showNoMapsDialog();
			} else {
				intent.putExtra(HtmlViewer.EXTRA_FILE, "file:///android_asset/html/mapview.html?usercode=" + chunks[chunks.length - 2] + "&filename=" + chunks[chunks.length - 1]);
				startActivity(intent);
			}
		}
	}

	private void showNoMapsDialog() {
		AlertDialog d = new AlertDialog.Builder(TripList.this).setTitle(R.string.tripctx_get_overview).setMessage(R.string.triplist_no_maps).create();
		d.show();

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.trip_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returning false for unknown items lets the superclass handle them.
		boolean handled = true;
		if (item.getItemId() == R.id.menu_trip_list_sorting)
			showDialog(DIALOG_SORT);
		else if (item.getItemId() == R.id.menu_sport_triplist)
			showDialog(DIALOG_SPORT_SELECTOR);
		else
			handled = false;
		return handled;
	}

	private void showCreateAccount() {
		startActivity(new Intent(this, AccountPreferences.class));
	}

	private void sendFile(final Trip trip) {
		int BUFFER = 1024;
		Log.i(TAG, "sendFile(): Title to send: " + trip.getTripName());

		BufferedInputStream origin = null;
		ZipOutputStream zos = null;
		try {
			// The zip is written to the log folder as <trip name>.zip, and every lap file becomes
			// one entry named after that file.
			OutputStream os = new FileOutputStream(fileManager.getFileInLogFolder(trip.getTripName() + ".zip"));
			byte data[] = new byte[BUFFER];
			zos = new ZipOutputStream(new BufferedOutputStream(os));
			for (final String fileName : trip.getLapfilesList()) {
				FileInputStream fi = fileManager.getTripInputStream(fileName);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry entry = new ZipEntry(fileName);
				zos.putNextEntry(entry);
				int count;
				// Copies in 1024-byte chunks until read returns -1 at the end of the file.
				while ((count = origin.read(data, 0, BUFFER)) != -1)
					zos.write(data, 0, count);
				zos.closeEntry();
				origin.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (zos != null)
					zos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent i1 = new Intent();
		i1.setAction(Intent.ACTION_SEND);
		i1.setType("text/plain");
		i1.putExtra(Intent.EXTRA_SUBJECT, trip.getTripName());

		// The stream URI joins the log folder and the zip name directly, so the folder path must
		// already end with a separator.
		i1.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileManager.getLogFolder() + trip.getTripName() + ".zip"));
		i1 = Intent.createChooser(i1, getString(R.string.menu_share));
		try {
			startActivity(i1);
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.message_sharing_not_available, Toast.LENGTH_SHORT).show();
			Log.e(TAG, "Email client not installed");
		}

	}

	private class TripListAdapter extends BaseAdapter {
		/**
		 * Result codes shared by the TrainingPeaks, Strava and Google Fit handlers.
		 * STATUS_GOOGLEFIT_OK and STATUS_TP_OK both have the value 2.
		 */
		public static final int STATUS_TP_OK = 2;
		public static final int STATUS_TP_FAIL = 20;
		public static final int STATUS_FILES_ALREADY_UPLOADED = 21;
		public static final int STATUS_CONNECTION_FAILED = 3;
        public static final int STATUS_GOOGLEFIT_OK = 2;

        final Resources resources = getResources();
		final LayoutInflater factory;

		public TripListAdapter() {
			factory = LayoutInflater.from(TripList.this);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(final int n) {
			return list.get(n);
		}

		@Override
		public long getItemId(final int n) {
			return n;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			// Recycles convertView when possible, so every field of the row must be set again on
			// each call.
			TwoLineListItem result;
			if (convertView == null)
				result = (TwoLineListItem) factory.inflate(android.R.layout.simple_list_item_2, null);
			else
				result = (TwoLineListItem) convertView;

			Trip trip = list.get(position);
			// Stats are parsed on every bind before getStats is read; getStats may still be null,
			// in which case only the lap count is shown.
			trip.parseTripStats();

			result.getText1().setText(getTimestamp(trip.getTripName()));

			TripStats stats = trip.getStats();
			StringBuilder sb = new StringBuilder();

			// The lap count is one less than the number of lap files. For example, four files show
			// "3 laps".
			sb.append(trip.getLapfilesList().size() - 1).append(" ").append(getString(R.string.laps)).append("  ").append('\t');

			if (stats != null) {
				sb.append(ApplConfig.formatTime(stats.getTime())).append("  ").append('\t');

				// 0 "m", 1 "km", 2 "ft", 4 "mi"
				ApplConfig.FormattedDistance fd = ApplConfig.formatDistance(stats.getDistance(), true);

				String mod = "m";
				// Modifier codes 1, 0, 2 and 4 map to km, m, ft and mi; any other code keeps the
				// default "m".
				switch (fd.getModifier()) {
				case 1:
					mod = "km";
					break;
				case 0:
					mod = "m";
					break;
				case 2:
					mod = "ft";
					break;
				case 4:
					mod = "mi";
					break;
				}
				sb.append(fd.getDistance()).append("  ").append(mod);

			}
			result.getText2().setText(sb);
			return result;
		}

		/**
		 * Reformats the first 12 characters of the name. For example, "140325093015" becomes
		 * "2014/03/25 09:30:15". A shorter name stops at the first failing substring and returns
		 * what was built so far: "1403" gives "2014/03/".
		 */
		private String getTimestamp(final String name) {
			StringBuilder timestamp = new StringBuilder();
			try {
				// format yyMMddHHmmss
				timestamp.append("20").append(name.substring(0, 2)).append("/").append(name.substring(2, 4)).append("/").append(name.substring(4, 6)).append(" ").append(name.substring(6, 8))
						.append(":").append(name.substring(8, 10)).append(":").append(name.substring(10, 12));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return timestamp.toString();
		}
	}

	/**
	 * Runs one server step, chosen by action, on a background thread. doInBackground returns a
	 * STATUS_ code, and onPostExecute maps it to a dialog, a new task or a follow-up based on
	 * uploadMode.
	 */
	private class UploadAsyncTask extends AsyncTask<Object, Integer, Integer> {

		public static final int STATUS_OK = 1;
		public static final int STATUS_OK_REQUEST_TWITTER_TOKEN = 2;
		public static final int STATUS_CONNECTION_FAILED = 3;
		public static final int STATUS_TWITTER_DISABLED = 4;
		public static final int STATUS_VERSION_EXPIRED = 5;
		public static final int STATUS_LINK_OBTAINED = 6;
		public static final int STATUS_REGISTERED_OK = 7;
		public static final int STATUS_WRONG_PASSWORD = 20;
		public static final int STATUS_FILES_ALREADY_UPLOADED = 22;
		public static final int STATUS_FILES_NOT_UPLOADED = 23;
		public static final int STATUS_RESET_AND_NEW_REGISTER = 21;

		public static final int ACTION_UPLOAD = 1;
		public static final int ACTION_UPLOAD_AND_SHARE = 2;
		public static final int ACTION_REQUEST_TWITTER_TOKEN = 3;
		public static final int ACTION_UPLOAD_NEW = 4;
		public static final int ACTION_UPLOAD_AND_REGISTER = 5;
		public static final int ACTION_CHECK_UPLOADED = 6;
		public static final int ACTION_DUMMY_FOR_SHOWINGLINKS = 7;
		public static final int ACTION_UPLOAD_TO_TP = 8;
		public static final int ACTION_UPLOAD_TO_STRAVA = 9;

		/**
		 * Fixed at construction; params[0] is always the list of lap file names except for
		 * ACTION_DUMMY_FOR_SHOWINGLINKS, whose argument is ignored.
		 */
		private final int action;
		private String twitterOauthLink;
		private String stravaOauthLink;
		private ProgressDialog progress;

		public UploadAsyncTask(final int action) {
			Log.d(TAG, "UploadAsyncTask(" + action + ")");
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			if (progress != null)
				progress.dismiss();
			// The progress dialog stays up until onPostExecute dismisses it; its message changes
			// through publishProgress.
			progress = ProgressDialog.show(TripList.this, null, getString(R.string.triplist_connecting_server));
		}

		@Override
		protected Integer doInBackground(final Object... params) {
			int userStatus;
			try {
				switch (action) {
				case ACTION_DUMMY_FOR_SHOWINGLINKS:
					/* download fit file */
					downloadFit();
					return STATUS_OK;

				case ACTION_CHECK_UPLOADED:
					userStatus = lifecycleManager.getFileUploader().checkUser();

					// A checkUser result of 200 clears the stored e-mail, so the next attempt goes
					// back to account setup, and reports a wrong password. A result of 300 clears
					// it and asks for a new registration.
					if (userStatus == 200) {
						SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, null);
						return UploadAsyncTask.STATUS_WRONG_PASSWORD;
					} else if (userStatus == 300) {
						SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, null);
						return STATUS_RESET_AND_NEW_REGISTER;
					} else {

						publishProgress(R.string.triplist_checking_already_uploaded);

						int resultStatus = lifecycleManager.getFileUploader().checkFilesUploaded(fileManager, (List<String>) params[0]);
						// Only 400 and 500 end this case. Any other result falls through into the
						// upload cases below, which call checkUser again.
						if (resultStatus == 400)
							return STATUS_FILES_ALREADY_UPLOADED;
						else if (resultStatus == 500)
							return STATUS_FILES_NOT_UPLOADED;
					}
					// any other result continues with the upload below

				case ACTION_UPLOAD_TO_TP:
				case ACTION_UPLOAD_TO_STRAVA:
				case ACTION_UPLOAD:
				case ACTION_UPLOAD_AND_SHARE:

					userStatus = lifecycleManager.getFileUploader().checkUser();
					// In these cases, a checkUser result of 1 means version expired and 200 means
					// wrong password, but the stored e-mail is kept.
					if (userStatus == 1) {
						return STATUS_VERSION_EXPIRED;
					} else if (userStatus == 200) {

						return STATUS_WRONG_PASSWORD;
					} else {
						publishProgress(R.string.triplist_uploading);
						// Uploads without a share text store the overview link in tripLink for
						// DIALOG_UPLOAD_RESULT_LINK. With ACTION_UPLOAD_AND_SHARE, params[1] must
						// hold the share text as a String.
						if (action != ACTION_UPLOAD_AND_SHARE) {
							lifecycleManager.getFileUploader().uploadFiles(fileManager, (List<String>) params[0]);
							tripLink = lifecycleManager.getFileUploader().getOverviewLink();
							return STATUS_LINK_OBTAINED;
						} else {
							lifecycleManager.getFileUploader().uploadFiles(fileManager, (List<String>) params[0], (String) params[1]);
							return STATUS_OK;
						}
					}

				case ACTION_UPLOAD_AND_REGISTER:
					userStatus = lifecycleManager.getFileUploader().checkUser();
					if (userStatus == 200) {
						SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, null);
						return UploadAsyncTask.STATUS_WRONG_PASSWORD;
					} else {
						// Registration is skipped when checkUser returns 100. Otherwise the user
						// is registered, and STATUS_REGISTERED_OK leads to DIALOG_REGISTRATION_OK.
						if (userStatus != 100)
							lifecycleManager.getFileUploader().registerUser();
						publishProgress(R.string.triplist_uploading);
						return STATUS_REGISTERED_OK;
					}

				case ACTION_UPLOAD_NEW:

					userStatus = lifecycleManager.getFileUploader().checkUser();

					if (userStatus == 300) {
						SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, null);
						return STATUS_RESET_AND_NEW_REGISTER;
					} else if (userStatus == 200) {
						SettingsManager.saveSharedPreference(AccountPreferences.ACCOUNT_EMAIL, null);
						return UploadAsyncTask.STATUS_WRONG_PASSWORD;
					} else {
						publishProgress(R.string.triplist_uploading);
						// Uploads, then fetches the FIT file so its link is ready when STATUS_OK
						// is handled.
						lifecycleManager.getFileUploader().uploadFiles(fileManager, (List<String>) params[0]);
						downloadFit();
						return STATUS_OK;
					}

				case ACTION_REQUEST_TWITTER_TOKEN:
					try {
						twitterOauthLink = lifecycleManager.getFileUploader().requestTwitterToken();
						return STATUS_OK_REQUEST_TWITTER_TOKEN;
					} catch (CommunicationException e) {
						return STATUS_CONNECTION_FAILED;
					}

				}
			} catch (CommunicationException e) {
				return STATUS_CONNECTION_FAILED;
			}
			// Reached only when action matches no case.
			return STATUS_OK;
		}

		protected void downloadFit() {
			String fitFile = lifecycleManager.getFileUploader().getFitLink();
			lifecycleManager.getFileUploader().downloadFile(fitFile, getLocalFitPath(fitFile));
		}

		protected String getLocalFitPath(final String fitRemote) {
			// The local name is the last path segment of the link plus ".fit", placed in the
			// Workouts folder. For example, "x/y/abc" becomes getFullFileName("Workouts", "abc") +
			// ".fit". A link with no '/' is used whole, since lastIndexOf returns -1 and adding 1
			// gives 0.
			return fileManager.getFullFileName("Workouts", fitRemote.substring(fitRemote.lastIndexOf('/') + 1)) + ".fit";
		}

		@Override
		protected void onProgressUpdate(final Integer... values) {
			// values[0] is a string resource id passed by publishProgress.
			if (progress != null)
				progress.setMessage(getString(values[0]));

		}

		private ArrayList<Uri> parseFileNamesToUri(final List<String> files) {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < files.size(); i++) {
				String filePath = fileManager.getLogFolder() + files.get(i);
				File file = new File(filePath);
				Uri uri = Uri.parse("file://" + file.getAbsolutePath());
				uris.add(uri);
			}
			return uris;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// Dismissed before dispatch so that any dialog or activity started below is not
			// covered by the progress spinner.
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}

			switch (result) {

			case STATUS_RESET_AND_NEW_REGISTER:
				showCreateAccount();
				break;
			case STATUS_CONNECTION_FAILED:
				showDialog(DIALOG_UPLOAD_RESULT_BAD_CONNECTION);
				break;
			case STATUS_OK_REQUEST_TWITTER_TOKEN:
				Toast.makeText(TripList.this, R.string.triplist_token_ok, Toast.LENGTH_LONG).show();
				Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(twitterOauthLink));
				browser.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(browser);
				break;

			case STATUS_OK:
				// Uses uploadMode as it is now, which is the value selectAction set before the
				// chain began.
				if (uploadMode == UPLOAD_MODE_UPLOAD_SHARE) {
					String messageToShare = lifecycleManager.getFileUploader().getOverviewLink() + "\n" + lifecycleManager.getFileUploader().getOverviewMapLink() + "\n"
							+ lifecycleManager.getFileUploader().getFitLink();
					// Sends the overview, map and FIT links as text, each on its own line, and
					// attaches the lap files of the selected trip.
					Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
					sharingIntent.setType("text/plain");
					sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.triplist_upload_share_title));
					sharingIntent.putExtra(Intent.EXTRA_TEXT, messageToShare);
					List<String> stringFileNames = new ArrayList<String>();
					stringFileNames.addAll(list.get(actionFileIndex).getLapfilesList());
					ArrayList<Uri> fileUirs = parseFileNamesToUri(stringFileNames);
					sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUirs);
					startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.triplist_upload_share_title)));
				} else if (uploadMode == UPLOAD_MODE_UPLOAD_TP) {
					// For TrainingPeaks and Strava, the account upload is only a first step; the
					// external upload follows through the credential checks.
					checkTPCredentials();
				} else if (uploadMode == UPLOAD_MODE_UPLOAD_STRAVA) {
					checkStravaCreds();
				} else if (uploadMode == UPLOAD_MODE_OVERVIEW) {
					showMapView(lifecycleManager.getFileUploader().getOverviewLink());
				} else if (uploadMode == UPLOAD_MODE_DETAILED_MAP) {
					showMapView(lifecycleManager.getFileUploader().getOverviewMapLink());
				} else {
					if (DEBUG)
						Log.d(TAG, "upload mode in show " + uploadMode);

					// Simple uploads show all three links, one per line; the FIT-file mode shows
					// the FIT link alone. The dialog lets the user copy the text.
					if (uploadMode == UPLOAD_MODE_SIMPLE_UPLOAD) {
						filesUploadedMessage = lifecycleManager.getFileUploader().getOverviewLink() + "\n" + lifecycleManager.getFileUploader().getOverviewMapLink() + "\n"
								+ lifecycleManager.getFileUploader().getFitLink();
					}
					if (uploadMode == UPLOAD_MODE_OVERVIEW)
						filesUploadedMessage = lifecycleManager.getFileUploader().getOverviewLink();

					if (uploadMode == UPLOAD_MODE_DETAILED_MAP)
						filesUploadedMessage = lifecycleManager.getFileUploader().getOverviewMapLink();

					if (uploadMode == UPLOAD_MODE_FIT_FILE)
						filesUploadedMessage = lifecycleManager.getFileUploader().getFitLink();

					showDialog(DIALOG_FILES_UPLOADED_SHOW_LINKS);
				}
				break;

			case STATUS_LINK_OBTAINED:
				showDialog(DIALOG_UPLOAD_RESULT_LINK);
				break;

			case STATUS_VERSION_EXPIRED:
				showDialog(DIALOG_UPLOAD_VERSION_EXPIRED);
				break;

			case STATUS_WRONG_PASSWORD:
				showDialog(DIALOG_WRONG_PASSWORD);
				break;

			case STATUS_REGISTERED_OK:
				showDialog(DIALOG_REGISTRATION_OK);
				break;

			case STATUS_FILES_ALREADY_UPLOADED:
				// TrainingPeaks mode does not ask about duplicates and goes straight to the
				// credential check; every other mode asks the user.
				if (uploadMode == UPLOAD_MODE_UPLOAD_TP)
					checkTPCredentials();
				else
					showDialog(DIALOG_FILES_ALREADY_UPLOADED);
				break;

			case STATUS_FILES_NOT_UPLOADED:

				List<String> files = new ArrayList<String>();
				files.addAll(list.get(actionFileIndex).getLapfilesList());
				// Nothing is on the server yet, so a fresh upload task is started for the same
				// trip; its STATUS_OK goes through the follow-up above.
				new UploadAsyncTask(ACTION_UPLOAD_NEW).execute((Object) files);
				break;

			}

		}

	}

}
