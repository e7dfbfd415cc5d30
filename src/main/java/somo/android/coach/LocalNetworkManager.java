/*
 * Links the device to a remote coach over the local network through a client object, sends a data
 * packet whenever subscribed data change, and carries out the commands the coach sends back. A
 * connection is made either by a background thread that retries once a second while the coach
 * preference is enabled, or on demand through connect or startDirectly. A volatile flag lets
 * connect() and close() stop that retry loop. Inbound messages arrive through the handler
 * callbacks, where the message prefix selects a screen action, a log file offload or a trip
 * comment.
 */
package somo.android.coach;

import ac.core.DataScreen;
import ac.core.LifecycleManager;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.veldetor.localnetwork.Connection;
import com.veldetor.localnetwork.ConnectionHandler;
import com.veldetor.localnetwork.PacketParser;
import com.veldetor.localnetwork.client.Client;
import com.veldetor.localnetwork.client.FTPClient;
import com.veldetor.localnetwork.client.ServerListCollector;
import com.veldetor.localnetwork.server.ConnectionManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.DataBean;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderSubscriber;
import somo.common.file.FTPUtils;
import somo.common.file.LoggableEventListener;

public class LocalNetworkManager implements Closeable, DataProviderSubscriber, ConnectionHandler {

	private static final String TAG = "LocalNetworkManager";

	private final Client mClient;
	

	private final PacketParser mPacketParser;
	/**
	 * Incremented only in sendUpdate and never reset, so the sequence continues across reconnects.
	 */
	private int packetCounter;

	/**
	 * Static, so it is shared by every instance; command messages are ignored until setDataScreen
	 * supplies a screen.
	 */
	private static DataScreen dataScreen;	
	
	public LocalNetworkManager() {
		mClient = new Client(this);
		// LifecycleManager.applicationContext must already be set before construction; the device
		// id obtained here becomes the client id that is echoed back on an id request.
		TelephonyManager manager = (TelephonyManager) LifecycleManager.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
		mClient.setId(manager.getDeviceId());
		mPacketParser = new PacketParser();
	}
	
	/**
	 * Volatile because connect() and close() write it from caller threads while the retry thread
	 * reads it between attempts.
	 */
	private volatile boolean keepInsistance;
	
	/**
	 * Each call starts a separate thread running the retry loop; errorDuringConnection also calls
	 * this to reconnect.
	 */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectInsistently();
			}
		}).start();
	}

	public void connect(String nickname, ServerListCollector serverListCollector) {
		
		// Clearing the flag makes any running retry loop exit at its next condition check, so it
		// does not compete with this manual discovery.
		keepInsistance = false;
		if(mClient.isConnected()) {
			Log.i(TAG, "connect(): coach already connected");
			// Reports discovery as finished at once, so a caller waiting on the collector is not
			// left hanging when no search is needed.
			serverListCollector.discoveryFinished(1);
			return;
		}

		mClient.findAndConnect(nickname, serverListCollector);		
		
	}

	
	private void connectInsistently() {
		keepInsistance = true;
		if(mClient.isConnected()) {
			Log.i(TAG, "connectInsistently(): coach already connected");
			return;
		}
		// Preferences are reread on every pass, so disabling the coach or changing its name or IP
		// takes effect on the next attempt.
		while(keepInsistance && CoachPreferences.isCoachEnabled() && !mClient.isConnected()) {
			String nickname = CoachPreferences.getCoachName();
			// Advanced mode dials the configured IP and logs any failure before retrying.
			// Otherwise the loop searches by name: a null name ends the loop at once, and a
			// successful find returns.
			if(CoachPreferences.isCoachAdvanced()) {
				try {
					mClient.connect(CoachPreferences.getCoachIP());
				}catch(Exception e) {
					Log.e(TAG, "connectInsistently(): coach connect by IP failed", e);
				}
			} else {
				if(nickname != null) {
					if (mClient.findAndConnect(nickname)) {
						//done
						return;
					}
				}else{
					//stop
					return;
				}	
			}
			
			try {
				// A one-second pause between attempts; an interrupt is only printed and the loop
				// carries on.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Run discovery of the servers that can be connected
	 * @param serverListCollector
	 */
	public void discoverServers(ServerListCollector serverListCollector) {
		mClient.discoverServers(serverListCollector);
	}
	
	public void startDirectly(String coachAddress) throws UnknownHostException, IOException {
		// another address replaces the link; connect() closes the one before
		if (mClient.isConnected() && coachAddress.equals(mClient.getRemoteAddress())) {
			Log.i(TAG, "startDirectly(): coach already connected");
			return;
		}
		mClient.connect(coachAddress);
	}
	
	/**
	 * The flag is cleared before the client closes; otherwise the retry loop would see the link
	 * down and reconnect.
	 */
	@Override
	public void close() {
		if (mClient != null) {
			keepInsistance = false;
			mClient.close();
		}
	}	

	public void sendUpdate() {
		if (mClient.isConnected()) {
			try {
				
				// The operands are evaluated before sending, so for counter 5 the text is the
				// packet plus ",5" and the counter becomes 6 even if sendMessage then throws.
				mClient.sendMessage( mPacketParser.buildPacket() + "," + packetCounter++);
				
			} catch (Exception e) {
				Log.e(TAG, "sendUpdate()", e);
				e.printStackTrace();
			}
		}
	}
	public void cancelDiscovery() {
		mClient.cancelDiscovery();
	}
	public boolean isConnected() {
		return mClient.isConnected();
	}
	

	public void setName(String coachName) {
		mClient.setName(coachName);
	}
	
	public String getName() {
		return mClient.getName();
	}
	
	@Override
	public Collection<Integer> getDataTypes() {
		return Arrays.asList(new Integer[]{8});
	}

	/**
	 * Every update of the subscribed type sends one packet, but only while connected.
	 */
	@Override
	public void dataUpdated(DataBean dataBean, DataProvider dataProvider) {
		sendUpdate();
		
	}

	@Override
	public int getOrder() {
		return 2;
	}

	public static void setDataScreen(DataScreen dataScreen2) {
		dataScreen = dataScreen2;
		
	}

//#############################################################################	
//
//              ConnectionHandler callbacks 
//
//#############################################################################	

	@Override
	public void errorDuringBroadcasting(Throwable t) {
		System.out.println("LocalNetworkManager.errorDuringBroadcasting():");
		t.printStackTrace();
		
	}

	@Override
	public void connected(String bdAddress, String friendlyName, Connection connection) {
		System.out.println("LocalNetworkManager.connected():" + bdAddress + ", " + friendlyName);
		LoggableEventListener.INSTANCE.addEvent(4);
	}

	@Override
	public void connectionClosed(String bdAddress, int byebyeMessageCode) {
		LoggableEventListener.INSTANCE.addEvent(3, " reason="+byebyeMessageCode);
		System.out.println("LocalNetworkManager.connectionClosed():" + bdAddress + ", " + byebyeMessageCode);
	}

	@Override
	public void errorDuringConnection(String address, Throwable t, boolean isStlil) {
		System.out.println("LocalNetworkManager.errorDuringConnection():" + address + ", ");
		t.printStackTrace();
		
		// When the flag is set, the link is closed and a new retry thread starts; start() sets
		// keepInsistance back to true.
		if (isStlil) {
			mClient.close();
			start();
		}
	}

	@Override
	public void messageReceived(String senderAddress, String message) {
				
		System.out.println("LocalNetworkManager.messageReceived(): " + senderAddress + ", " + message);
		// The first matching prefix wins. COMMAND_SYNC_LAST is tested only inside the SYNC branch,
		// so it is reached only if it begins with the SYNC prefix and the message has no '#'.
		if (message.startsWith(PACKET_REQUEST_ID)) {
			try {
				// The reply repeats the request prefix followed by "name,id".
				mClient.sendMessage(PACKET_REQUEST_ID + mClient.getName() + "," + mClient.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (message.startsWith(COMMAND_START)) {
			if (dataScreen != null) {
				dataScreen.handleAction(DataScreen.ACTION_START);
			}
		} else if (message.startsWith(COMMAND_STOP)) {
			if (dataScreen != null) {
				dataScreen.handleAction(DataScreen.ACTION_STOP);
			}
		} else if (message.startsWith(COMMAND_LAP)) {
			if (dataScreen != null) {
				dataScreen.handleAction(DataScreen.ACTION_LAP);
			}
		} else if (message.startsWith(COMMAND_RESET)) {
			if (dataScreen != null) {
				dataScreen.handleAction(DataScreen.ACTION_RESET);
			}
		} else if (message.startsWith(COMMAND_SYNC)) {
// ----------================-----------================-------------- OFFLOAD
			File[] files = null;
			
			// Files are later sent to the same host as the current link.
			String dataFolderName = LifecycleManager.INSTANCE.getFileManager().getLogFolder();
			String serverIp = mClient.getRemoteAddress();
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "SYNC.serverIp=" + serverIp);
			}
			
			// The expected form is prefix#start#end, with both dates as dd-MM-yyyy. With only one
			// '#', the first and last index match, the start text is empty and parsing throws, so
			// the method logs the error and returns without sending a reply.
			if (message.contains("#")) {
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
					
					String d1String = message.substring(message.indexOf("#")+1, message.lastIndexOf("#"));
					Date d1 = simpleDateFormat.parse(d1String);
					if (ApplConfig.DEBUG) {
						Log.d(TAG, "messageReceived.SYNC.d1:" + d1String + " = " + d1);
					}

					String d2String = message.substring(message.lastIndexOf("#")+1, message.length());
					Date d2 = simpleDateFormat.parse(d2String);
					// Parsed dates fall at midnight, so the end is moved forward 24 hours to
					// include logs from the whole end day.
					d2.setTime(d2.getTime() + 1000 * 60 * 60 * 24);
					if (ApplConfig.DEBUG) {
						Log.d(TAG, "messageReceived.SYNC.d2:" + d2String + " = " + d2);
					}
					
					files = FTPUtils.getLogsForDateRange(dataFolderName, d1, d2);
				} catch (Exception e) {
					Log.e(TAG, "SYNC", e);
					return;
				}							
			} else if (message.startsWith(COMMAND_SYNC_LAST)) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
				// Covers logs written from this process's startup up to now.
				Date d1 = new Date(Protocol.STARTUP_TIMESTAMP);
				Date d2 = new Date(System.currentTimeMillis());
				System.out.println("---------------------------------->FROMTO: " + simpleDateFormat.format(d1) + " = " + simpleDateFormat.format(d2));				
				files = FTPUtils.getLogsForDateRange(dataFolderName, d1, d2);
			} else {
				// With no date range, every log in the folder is offered.
				files = FTPUtils.getLogs(dataFolderName);
			}
			
			
			if (ApplConfig.DEBUG) {
				Log.d(TAG, "SYNC(" + files.length + "): " + files);
			}

			
			try {
				// The coach is first told the file count as "SYNC#n", then the files follow; when
				// there are none, it gets "SYNC#0".
				if (files != null && files.length > 0) {
					mClient.sendMessage("SYNC#" + files.length);				
					FTPClient.sendFiles(getName(), files, serverIp);
				} else {
					mClient.sendMessage("SYNC#" + 0);
				}
			} catch (Exception e) {
				Log.e(TAG, "SYNC", e);
			}
// ----------================-----------================-------------- OFFLOAD
		} else if (message.startsWith(COMMAND_COMMENT)) {
			String comment = "";
			// The text after the first '#' becomes the comment. Without a '#', indexOf gives -1,
			// so substring(0) keeps the whole message. Messages shorter than two characters give
			// an empty comment.
			if (message.length() >= 2) {
				comment = message.substring(message.indexOf("#")+1);
			}
			String coachName = CoachPreferences.getCoachName();
			if (coachName == null) {
				coachName = "";
			}
			// A null coach name becomes empty, so the prefix still reads cleanly.
			comment = "VeloCoach " + coachName + ": " + comment;
			
			LifecycleManager.INSTANCE.getLogScheduler().commentTrip(comment);
		}

	}

	@Override
	public void serviceTerminated() {
		System.out.println("LocalNetworkManager.serviceTerminated()");	
	}

	@Override
	public void setConnectionManager(ConnectionManager connectionManager) {
	}
}
