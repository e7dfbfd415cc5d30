/*
 * Talks to one upload web service through the Apache HttpClient API. It posts ride log files as
 * multipart bodies, checks whether they were already uploaded, registers and checks the user,
 * requests licenses and firmware updates, fetches an authorization link, and downloads files to
 * disk. Most server calls go through addHeaders, which attaches the device code from
 * getUserFolder, the stored account credentials and device details. The two-argument uploadFiles
 * and checkFilesUploaded store three short links read from response headers.
 * uploadToExternalService builds its URL from the stored fit link, so it relies on one of those
 * calls having run first.
 */
package somo.core.web;

import ac.core.SettingsManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EntityUtils;

import somo.android.account.AccountPreferences;
import somo.android.file.FileManager;
import somo.common.ApplConfig;
import somo.common.utils.StringCoder;

/**
 * Each request method builds a new DefaultHttpClient, so no connection state is shared between
 * calls; only the three link fields persist between calls on one instance.
 */
public class FileUploader {

	private static final String TAG = "FileUploader";
	/**
	 * Every request URL starts with UPLOAD_SERVER followed by UPLOAD_URL or FIRMWARE_URL and then
	 * an action path.
	 */
	public static final String  UPLOAD_SERVER = "https://uploads.example";
	public static final String  UPLOAD_URL = "/ws/rest/trips/velocomputer";
	public static final String FIRMWARE_URL = "/ws/rest/updates/firmware";
	/**
	 * Result codes returned by registerUser, requestLicense, checkUser and checkFilesUploaded;
	 * callers compare against these constants rather than HTTP statuses.
	 */
	public static final int REGISTERED_OK = 100;
	public static final int NOT_REGISTERED = 101;
	public static final int LICENSE_REQUESTED_OK = 600;
	public static final int LICENSE_REQUEST_FAIL = 601;
	
	public static final int CHECK_UNCHECKED = 0;
	public static final int CHECK_VERSION_EXPIRED = 1;
	public static final int CHECK_TWITTER_NOT_SET = 2;
	public static final int CHECK_TWITTER_OK = 16;	

	public static final int WRONG_PASSWORD = 200;
	public static final int USER_NOT_EXISTS = 300;
	public static final int USER_FILES_ALREADY_UPLOADED = 400;
	public static final int USER_FILES_NOT_UPLOADED = 500;
	
	
    /**
     * Read by getUserFolder for the device id and by addHeaders for the carrier and SIM operator
     * names.
     */
    TelephonyManager telephonyManager;
	private final Context context;
	/**
	 * Set from response headers by checkFilesUploaded and the two-argument uploadFiles, and null
	 * until then; the getters turn null into an empty string.
	 */
	private String overviewLink;
	private String overviewMapLink;
	private String fitLink;
	
	public FileUploader(Context c) {
		this.context = c;
		telephonyManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public String getOverviewLink() {
		return overviewLink == null? "" : overviewLink;  
	}
	public String getOverviewMapLink() {
		return overviewMapLink  == null? "": overviewMapLink ;
	}

	public String getFitLink() {
		return fitLink  == null? "": fitLink ;
	}

	/**
	 * Posts one file from the log folder as part "file1" to the /trip endpoint and scans the
	 * response body for a short link. It returns the matched text only when it is longer than 17
	 * characters. A missing entity, no match, or any exception gives null rather than an
	 * exception.
	 */
	@Deprecated
	public String uploadFile(FileManager fileMgr, String uploadFileName) {

		String filePath =fileMgr.getLogFolder() + uploadFileName;
		if(SettingsManager.DEBUG) Log.d(TAG, "uploadFile() path "+filePath);
		File file = new File(filePath);
		try {
		    HttpClient httpClient = new DefaultHttpClient();
		    HttpPost postRequest = new HttpPost(
					UPLOAD_SERVER + UPLOAD_URL + "/trip");
			addHeaders(postRequest);
			FileBody bin = new FileBody(file);

			MultipartEntity reqEntity = new MultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE);
		 	reqEntity.addPart("file1", bin);
			postRequest.setEntity(reqEntity);
		 
			HttpResponse response = httpClient.execute(postRequest);
			HttpEntity resEntity = response.getEntity();
			 
			   if (resEntity != null) {
				    // A horizon of 0 makes the Scanner search the whole stream; the result is the
				    // full match including the prefix, or null when nothing matches.
				    String shortLink = new Scanner(resEntity.getContent(),"UTF-8").findWithinHorizon("http://bit.ly/(.*)", 0);
				    Log.i(TAG,"uploadFile() result "+shortLink);
	 				if(shortLink != null && shortLink.length()>17){
	 					return shortLink;
					}
			  }
		}catch (Exception e) {
	          Log.e(TAG, "uploadFile() failed",e);
	    }
		return null;
	}

	/**
	 * Requests a per-device authorization link from the twittertoken path under the device code.
	 * Any body that does not contain the expected authorize URL is turned into an exception inside
	 * the try, so both bad answers and network errors reach the caller as CommunicationException.
	 */
	public String requestTwitterToken() throws CommunicationException {
		HttpClient httpClient = new DefaultHttpClient(); 
		
		String url  = UPLOAD_SERVER + UPLOAD_URL +"/"+getUserFolder()+"/twittertoken";
		if(SettingsManager.DEBUG) Log.i(TAG, "GET "+url);
		HttpGet getReq = new HttpGet(UPLOAD_SERVER + UPLOAD_URL +"/"+getUserFolder()+"/twittertoken");
		addHeaders(getReq);

		try {
			HttpResponse response;
			response = httpClient.execute(getReq);
			HttpEntity resEntity = response.getEntity();
			String responseLink = new String(EntityUtils.toString(resEntity));
			if(SettingsManager.DEBUG) Log.i(TAG,"requestTwitterToken(): "+responseLink);
			// Lower-casing the body before comparing with an all-lowercase literal makes the check
			// case-insensitive.
			if (!responseLink.toLowerCase().contains("https://twitter.com/oauth/authorize")){
				throw new Exception("Something is really bad about this token "+responseLink);
			}
			return responseLink;
			
		} catch (Exception e) {
			Log.e(TAG, "requestTwitterToken() error", e);
			throw new CommunicationException();
		}
	}

	/**
	 * Posts the listed files together with a message part to /triptweet. The status code and body
	 * are only logged, so this method signals failure only through exceptions from building or
	 * executing the request.
	 */
	public void uploadFiles(FileManager fileMgr, List<String> uploadFileNames, String mesage) throws CommunicationException {
		
	    HttpClient httpClient;

		try {
			httpClient = new DefaultHttpClient();
			// With a null allow list, Uri.encode percent-encodes every character except letters,
			// digits and the few marks it always leaves alone, before the text goes into the
			// StringBody.
			String message = Uri.encode(mesage,null);
			String url = UPLOAD_SERVER + UPLOAD_URL + "/triptweet";
		    if(SettingsManager.DEBUG) Log.i(TAG, "POST "+url);
		    HttpPost postRequest = new HttpPost(url);
			addHeaders(postRequest);

			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			// Part names follow list position. For the names [a.fit, b.csv] the parts are file0
			// and file1, with paths getLogFolder() + "a.fit" and getLogFolder() + "b.csv". The
			// names are appended directly, so the folder value must already end with a separator.
			for(int i =0; i< uploadFileNames.size(); i++){
				String filePath =fileMgr.getLogFolder() + uploadFileNames.get(i);
				if(SettingsManager.DEBUG) Log.d(TAG, "uploadFiles() path "+filePath);

				File file = new File(filePath);
				FileBody bin = new FileBody(file);
	
				reqEntity.addPart("file"+i, bin);
			}
			reqEntity.addPart("message", new StringBody(message));
			
			postRequest.setEntity(reqEntity);
			HttpResponse response = httpClient.execute(postRequest);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			if (resEntity != null) {
				responseInfo = EntityUtils.toString(resEntity);
				if(SettingsManager.DEBUG) Log.d(TAG, "___________________response of upload "+responseInfo);
			}
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadFiles() response:|"
					+response.getStatusLine().getStatusCode() + "| "
					+ responseInfo);
			
	        
		} catch (Exception e) {
			Log.e(TAG, "uploadFile() failed",e);
			throw new CommunicationException();
			
		}
	  
	}
	/**
	 * 
	 * @param fileMgr
	 * @param uploadFileNames
	 * @return if already uploaded returns USER_FILES_ALREADY_UPLOADED else returns USER_FILES_NOT_UPLOADED
	 * @throws CommunicationException
	 */
	public int checkFilesUploaded(FileManager fileMgr, List<String> uploadFileNames) throws CommunicationException {
	
	    // Sends the same multipart file set as an upload, but to /tripcheck. A body containing
	    // "FAIL:" becomes CommunicationException. Otherwise the presence of any one of the google,
	    // csv or fit headers counts as already uploaded, and in that case only the three link
	    // fields are refreshed.
	    HttpClient httpClient;
	 	   
		try {
			httpClient = new DefaultHttpClient();
			String url = UPLOAD_SERVER + UPLOAD_URL + "/tripcheck";
		    if(SettingsManager.DEBUG) Log.i(TAG, "POST "+url);
			HttpPost postRequest = new HttpPost(url);
			addHeaders(postRequest);
			
		    if(SettingsManager.DEBUG) Log.d(TAG, "________________ headers in upload"+postRequest.getAllHeaders());
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			for(int i =0; i< uploadFileNames.size(); i++){
				String filePath =fileMgr.getLogFolder() + uploadFileNames.get(i);
				if(SettingsManager.DEBUG) Log.d(TAG, "______ uploadFiles() path "+filePath);

				File file = new File(filePath);
				FileBody bin = new FileBody(file);
	
				reqEntity.addPart("file"+i, bin);
			}
			postRequest.setEntity(reqEntity);
			
			HttpResponse response = httpClient.execute(postRequest);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			if (resEntity != null) {
				responseInfo = EntityUtils.toString(resEntity);
				if(SettingsManager.DEBUG) Log.d(TAG, "___________________response of upload "+responseInfo);
			}
			if(responseInfo.contains("FAIL:")){
				throw new CommunicationException();
			}
			
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadFiles() response:|"
					+response.getStatusLine().getStatusCode() + "| "
					+ responseInfo);
			// if the files exist, headers are set with the responses
			if(response.getFirstHeader("google") != null || response.getFirstHeader("csv") !=null || response.getFirstHeader("fit") !=null)
			{
				// A header the server did not send yields null here, so a field can be reset to
				// null even on the already-uploaded path.
				overviewLink =assertHeaderAndSetFiled("map_preview_short_link", response);
				overviewMapLink = assertHeaderAndSetFiled("map_full_short_link", response);
				fitLink =assertHeaderAndSetFiled("fit_short_link", response);
				return USER_FILES_ALREADY_UPLOADED;

			}else {
				return USER_FILES_NOT_UPLOADED;
			}
		
		} catch (Exception e) {
			Log.e(TAG, "uploadFile() failed",e);
			throw new CommunicationException();
		}
	  
	}
	
	public void uploadFiles(FileManager fileMgr, List<String> uploadFileNames) throws CommunicationException {
		
	    // Uploads the files to /trip and fails with CommunicationException on a body starting with
	    // FAIL or on any status other than 200.
	    HttpClient httpClient;
	 	   
		try {
			httpClient = new DefaultHttpClient();
			String url = UPLOAD_SERVER + UPLOAD_URL + "/trip";
		    if(SettingsManager.DEBUG) Log.i(TAG, "POST "+url);
			HttpPost postRequest = new HttpPost(url);
			addHeaders(postRequest);
			printAllHeaders("request", postRequest);

		    if(SettingsManager.DEBUG) Log.d(TAG, "________________ headers in upload"+postRequest.getAllHeaders());
			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			
			for(int i =0; i< uploadFileNames.size(); i++){
				String filePath =fileMgr.getLogFolder() + uploadFileNames.get(i);
				if(SettingsManager.DEBUG) Log.d(TAG, "______ uploadFiles() path "+filePath);

				File file = new File(filePath);
				FileBody bin = new FileBody(file);
	
				reqEntity.addPart("file"+i, bin);
			}
			postRequest.setEntity(reqEntity);
			
			HttpResponse response = httpClient.execute(postRequest);
			printAllHeaders("response", response);
			// The link fields are overwritten from the response headers before the status and body
			// are checked, so a rejected upload still replaces any earlier links, possibly with
			// null.
			overviewLink =assertHeaderAndSetFiled("map_preview_short_link", response);
			overviewMapLink = assertHeaderAndSetFiled("map_full_short_link", response);
			fitLink =assertHeaderAndSetFiled("fit_short_link", response);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			if (resEntity != null) {
				responseInfo = EntityUtils.toString(resEntity);
				if(SettingsManager.DEBUG) Log.d(TAG, "___________________response of upload "+responseInfo);
			}
			int responseCode = response.getStatusLine().getStatusCode();
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadFiles() response:|"
					+responseCode + "| "
					+ responseInfo);

			// matches needs the whole body to fit the pattern. Since '.' does not cross line
			// breaks by default, only a body that starts with FAIL and has no line break after it
			// is caught here; non-200 responses are caught by the status test.
			if(responseInfo.matches("FAIL.*")|| responseCode != 200){
				throw new CommunicationException();
			}
			
		} catch (Exception e) {
			Log.e(TAG, "uploadFile() failed",e);
			throw new CommunicationException();
		}
	  
	}

	public String uploadToExternalService(FileManager fileMgr, String servicePrefix, String user, String password) throws CommunicationException {
		
	    // Asks the server to share the stored fit upload with another service, passing that
	    // service's username and password as headers. It returns the response body, or null when
	    // there is none, without checking the status code.
	    HttpClient httpClient;
	 	   
		try {
			httpClient = new DefaultHttpClient();
			// The share id is everything after the last "/fit/" in the fit link. For a link ending
			// in /fit/abc123, lastIndexOf finds the marker, +5 skips it, and the URL becomes
			// .../share/abc123/ followed by servicePrefix.
			String url = UPLOAD_SERVER + UPLOAD_URL + "/share/"+getFitLink().substring(getFitLink().lastIndexOf("/fit/")+5) +"/"+servicePrefix;
		    if(SettingsManager.DEBUG) Log.i(TAG, "GET "+url);
			HttpGet getRequest = new HttpGet(url);
			addHeaders(getRequest);
			getRequest.addHeader("ext-username", user);
			getRequest.addHeader("ext-password", password);
			printAllHeaders("request", getRequest);

			HttpResponse response = httpClient.execute(getRequest);
			printAllHeaders("response", response);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			if (resEntity != null) {
				responseInfo = EntityUtils.toString(resEntity);
				if(SettingsManager.DEBUG) Log.d(TAG, "___________________response of uploadToExternalService "+responseInfo);
			}
			int responseCode = response.getStatusLine().getStatusCode();
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadToExternalService() response:|"
					+responseCode + "| "
					+ responseInfo);

			return responseInfo;
		} catch (Exception e) {
			Log.e(TAG, "uploadToExternalService() failed",e);
			throw new CommunicationException();
		}
	}

	
	public boolean downloadFile(String downloadUrl, String filePath){		
		// Streams the URL's content into memory and then writes it to filePath in one go. It
		// returns false after deleting any partial file on an IOException, which includes a
		// malformed URL. Other runtime exceptions are not caught here.
		File file = new File(filePath);
		try {
		URL url = new URL(downloadUrl);
		
		// Missing parent directories are created first so that FileOutputStream can open the
		// target file.
		if(!file.getParentFile().exists() ){
			file.getParentFile().mkdirs();
		}
		
		long startTime = System.currentTimeMillis();
        Log.d(TAG, "download begining");
        Log.d(TAG, "download url:" + url);
        Log.d(TAG, "downloaded file name:" + filePath);

        /* Open a connection to that URL. */
        URLConnection ucon = url.openConnection();

        /*
         * Define InputStreams to read from the URLConnection.
         */
        InputStream is = ucon.getInputStream();
        BufferedInputStream bis = new BufferedInputStream(is);

        /*
         * Read bytes to the Buffer until there is nothing more to read(-1).
         */
        ByteArrayBuffer baf = new ByteArrayBuffer(50);
        int current = 0;
        // Bytes are read one at a time through the BufferedInputStream, and the ByteArrayBuffer
        // grows past its initial capacity of 50 as needed, so the whole download is held in memory
        // before writing.
        while ((current = bis.read()) != -1) {
                baf.append((byte) current);
        }

        /* Write the bytes read to the file. */
        FileOutputStream fos = new FileOutputStream(file);

        fos.write(baf.toByteArray());
        fos.close();
        Log.d(TAG, "download ready in"
                        + ((System.currentTimeMillis() - startTime) / 1000)
                        + " sec");

		} catch (IOException e) {
			Log.e(TAG, "downloadFile: " + e);
			if(file.exists()) file.delete();
			return false;
		}
		return true;
	}
	/**
	 * 
	 * @param url
	 * @return true if credentials are ok
	 * @throws CommunicationException
	 */
	public boolean checkExternalCredentials(String user, String passw, String url) throws CommunicationException {

		// A null password answers false without any network call. The request carries only the
		// ext-password header, not the common headers from addHeaders. A 200 status means valid
		// credentials, any other status means invalid, and transport errors throw
		// CommunicationException.
		if(passw == null) return false;
	    Log.i(TAG, "checkExternalCredentials() url: "+url);
		
	    HttpClient httpClient;
	    
	    boolean  result = false;
		try {
			httpClient = new DefaultHttpClient();
			HttpGet getRequest = new HttpGet(url);
			getRequest.addHeader("ext-password", passw);
			HttpResponse response = httpClient.execute(getRequest);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			if (resEntity != null) {
				responseInfo = EntityUtils.toString(resEntity);
				if(SettingsManager.DEBUG) Log.d(TAG, "___________________response of checkExternalCredentials "+responseInfo);
			}
			int responseCode = response.getStatusLine().getStatusCode(); 
			if(SettingsManager.DEBUG) Log.i(TAG, "checkExternalCredentials() response:|"
					+responseCode + "| "
					+ responseInfo);

			
			if(responseCode == 200){
				result = true;
			}			

		} catch (Exception e) {
			Log.e(TAG, "checkExternalCredentials() failed",e);
			throw new CommunicationException();
		}
	  
		return result ;
	}

	/**
	 * @return REGISTERED_OK or NOT_REGISTERED
	 * @throws CommunicationException
	 */
	public int registerUser() throws CommunicationException {
		// Registers the device and account through a GET to /register with the common headers. Any
		// body containing "OK" anywhere counts as REGISTERED_OK; any other body gives
		// NOT_REGISTERED.
		HttpClient httpClient = new DefaultHttpClient();
		
		String url  = UPLOAD_SERVER + UPLOAD_URL +"/register";
		if(SettingsManager.DEBUG) Log.i(TAG, "GET "+url);
		HttpGet getReq = new HttpGet(url);
		addHeaders(getReq);

		try {
			HttpResponse response = httpClient.execute(getReq);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;
			responseInfo = EntityUtils.toString(resEntity);
			if(SettingsManager.DEBUG) Log.d(TAG, "_________________register result "+responseInfo);
			if(SettingsManager.DEBUG) Log.i(TAG, "registerUser() response:| "
					+ responseInfo);
			if(responseInfo.contains("OK")){
				return REGISTERED_OK;
			}
			return NOT_REGISTERED ;
		} catch (Exception e) {
			Log.e(TAG, "registerUser() error", e);
			throw new CommunicationException();
		}
	}
	
	public int requestLicense() throws CommunicationException {
		
		// A failure while reading or cleaning the sensor address ends the request with
		// LICENSE_REQUEST_FAIL before any network call. Only network or parsing errors after that
		// point throw CommunicationException.
		String address = null;
	    try {
			address = ApplConfig.purifyAddress(ApplConfig.getSensorAddress());
		} catch (Exception e) {
			return LICENSE_REQUEST_FAIL;
		}
	    boolean fail ;
		HttpClient httpClient = new DefaultHttpClient();
		String url  = UPLOAD_SERVER + UPLOAD_URL +"/license/request";
		
		if(SettingsManager.DEBUG) Log.i(TAG, "POST "+url);
		HttpPost postReq = new HttpPost(url);
		addHeaders(postReq);
		postReq.addHeader("sensor-address", address);
		postReq.addHeader("sensor-version", ApplConfig.getFirmwareVersion());

		try {
			HttpResponse response = httpClient.execute(postReq);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;

			responseInfo = EntityUtils.toString(resEntity);
			if(SettingsManager.DEBUG) Log.d(TAG, "_________________register result "+responseInfo);
			if(SettingsManager.DEBUG) Log.i(TAG, "requestLicense() response:| "
					+ responseInfo);
			// Any occurrence of "FAIL" in the body marks the request as failed; every other answer
			// counts as LICENSE_REQUESTED_OK.
			fail = responseInfo.contains("FAIL");

		} catch (Exception e) {
			Log.e(TAG, "requestLicense() error", e);
			throw new CommunicationException();
		}
		return fail ? LICENSE_REQUEST_FAIL : LICENSE_REQUESTED_OK ;
	}
	
	
	/**
	 * 
	 * @param address
	 * @param version
	 * @param firmwareType must be the full firmware type 
	 * e.g.  V3.0_STD
	 * @return if a firmware update is available, the parts of the server answer split at '|', else null
	 * @throws CommunicationException
	 */
	public String[] requestFirmwareUpdate(String address, String version, String firmwareType) throws CommunicationException {
		
		
		// For the documented form V3.0_STD, the split on '_' gives [V3.0, STD] and the type sent
		// is STD. A type without '_' is sent unchanged.
		String firwType = firmwareType;
		if(firmwareType.contains("_")){
			String[] split = firmwareType.split("_");
			firwType = split[1];
		}

		// Only the first five characters of version go into the URL path, while the full value is
		// sent in the sensor-version header. This runs before the try block, so a version shorter
		// than five characters throws StringIndexOutOfBoundsException to the caller.
		String firmwareVersion = version.substring(0, 5);
		
		HttpClient httpClient = new DefaultHttpClient();
		String url  = UPLOAD_SERVER + FIRMWARE_URL +"/checklatest/"+firmwareVersion+"/"+firwType;
		
		if(SettingsManager.DEBUG) Log.i(TAG, "POST "+url);
		HttpGet postReq = new HttpGet(url);
		addHeaders(postReq);
		postReq.addHeader("sensor-address", address);
		postReq.addHeader("sensor-version", version);
		postReq.addHeader("sensor-type", firwType);

		try {
			HttpResponse response = httpClient.execute(postReq);
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  null;

			responseInfo = EntityUtils.toString(resEntity);
			if(SettingsManager.DEBUG) Log.d(TAG, "requestFirmwareUpdate() result: "+responseInfo);
			if(SettingsManager.DEBUG) Log.i(TAG, "requestFirmwareUpdate() response: "
					+ responseInfo);
			
			int statusCode = response.getStatusLine().getStatusCode();
			// The exception thrown here is caught by the surrounding catch and replaced by a new
			// CommunicationException, so the caller sees the same type either way.
			if(statusCode != 200){
				throw new CommunicationException();
			}
			// substring(3) skips "OK" plus one separator character. For the body "OK a|b|c" the
			// result is [a, b, c]. A bare "OK", or any body not starting with OK, returns null,
			// meaning no update.
			if(responseInfo.matches("OK.*") && responseInfo.length()>3){
				return responseInfo.substring(3).split("\\|");
			}
			return null;

		} catch (Exception e) {
			Log.e(TAG, "requestFirmwareUpdate() error", e);
			throw new CommunicationException();
		}

	}
	
	
	
	/**
	 * 
	 * @return USER_NOT_EXISTS, CHECK_VERSION_EXPIRED, WRONG_PASSWORD, CHECK_TWITTER_OK or CHECK_TWITTER_NOT_SET
	 * @throws CommunicationException
	 */
	public int checkUser() throws CommunicationException {
		// With no saved account email, the answer is USER_NOT_EXISTS without contacting the
		// server. The order of the checks matters: the 420 status wins over the body, and the
		// password and user failures win over the twitter status. This method never returns
		// CHECK_UNCHECKED.
		String savedAccountName = loadStringPreferences(AccountPreferences.ACCOUNT_EMAIL);
		if(savedAccountName == null || savedAccountName.length()<1){
			return USER_NOT_EXISTS;
		}
				
		HttpClient httpClient = new DefaultHttpClient(); 
		String url  = UPLOAD_SERVER + UPLOAD_URL +"/check";
		if(SettingsManager.DEBUG) Log.i(TAG, "GET "+url);
		HttpGet getReq = new HttpGet(url);
		try {
			addHeaders(getReq);
			HttpResponse response = httpClient.execute(getReq);
			
			// the server answers 420 when the app version has expired
			if(420 == response.getStatusLine().getStatusCode()){
			  return CHECK_VERSION_EXPIRED;
			}
			
			HttpEntity resEntity = response.getEntity();
			String responseInfo=  EntityUtils.toString(resEntity);
			if(responseInfo.contains("FAIL: wrong password")){
			 return WRONG_PASSWORD;
			}
			if(responseInfo.contains("FAIL: user is null")){
			 return USER_NOT_EXISTS;
			}

			// read the twitter status from the response
			Scanner scanner = new Scanner(responseInfo);
			// Finds the first "twitter_status=" followed by a single digit. Only a digit of 3
			// gives CHECK_TWITTER_OK; a missing marker or any other digit gives
			// CHECK_TWITTER_NOT_SET.
			String info = scanner.findWithinHorizon("twitter_status=\\d", 0);
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadFiles() response:|"
					+response.getStatusLine().getStatusCode() + "| "
					+ responseInfo);
			

			if(info != null && info.contains("3")) return CHECK_TWITTER_OK;	
			return CHECK_TWITTER_NOT_SET;	
		} catch (Exception e) {
			Log.e(TAG,"checkUser() error", e);
			throw new CommunicationException();
		}
	}

	/**
	 * Only header values are logged, without their names, and only when SettingsManager.DEBUG is
	 * set.
	 */
	private void printAllHeaders(String mesToPrint,HttpMessage msg) {
		Header[] allHeaders = msg.getAllHeaders();
		for (Header header : allHeaders) {
			// password header values are never written to the log
			if(header != null && header.getValue() != null
					&& (header.getName() == null || !header.getName().toLowerCase().contains("password")))
				if(SettingsManager.DEBUG){
				   Log.i(TAG, mesToPrint +" HEADER ^^^^^^^^^^^ " + header.getValue());
				}
		}
	}

	
	private void addHeaders(HttpMessage request) {
		// The device code and app name go on every request that uses these headers, whether or not
		// an account has been saved.
		request.addHeader("usercode", getUserFolder());
		request.addHeader("app-name","Velocomputer"); 
		String passw = loadStringPreferences(AccountPreferences.ACCOUNT_PASSWORD);
		// Both the password and the email header are added only when a password is stored; the
		// email header is keyed on the password and not on the email itself.
		if(passw != null)request.addHeader("password", passw);
		String accountName = loadStringPreferences(AccountPreferences.ACCOUNT_EMAIL);
		if(SettingsManager.DEBUG) Log.d(TAG, "______________ saved email: "+accountName);

		if(passw != null)request.addHeader("email", accountName);
		request.addHeader("app-version", String.valueOf(SettingsManager.getVersionCode(context)) );
		request.addHeader("os-version", Build.VERSION.SDK );
		request.addHeader("platform", "android");
		request.addHeader("model", Build.MODEL);
		request.addHeader("carrier", telephonyManager.getNetworkOperatorName());
		request.addHeader("sim-operator", telephonyManager.getSimOperatorName());
		request.addHeader("share", "true");
		
	}

	private String loadStringPreferences(String field){
		// Reads from the same private preferences file that getUserFolder writes its generated
		// device code into, and returns null for a missing key.
		SharedPreferences prefs = context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE);
	    String email = prefs.getString(field, null);
		return email;
	}
	
	
	private String getUserFolder() {
		// The telephony device id is used only when it has at least 16 characters. Otherwise a
		// code saved earlier is reused, or a new one is made once and saved, so the encoded result
		// stays stable for this installation.
		String idNum = telephonyManager.getDeviceId();
		 if(idNum==null || idNum.length()<16){
		   // a device without its own id keeps the code made for it the first time
		   idNum = loadStringPreferences("saved_device_code");
		   if(idNum == null){
     	     String uniqueID = UUID.randomUUID().toString();
     	     // A UUID string is 36 characters long, so substring(16) keeps its last 20 characters,
     	     // for example a pattern like xx-xxxx-xxxxxxxxxxxx.
     	     idNum = uniqueID.substring(16);
     	     // commit() writes synchronously, so the saved code is in preferences before this
     	     // method returns and before any request carries it.
     	     context.getSharedPreferences("VELOCOMPUTER_SHARED_PREF", Context.MODE_PRIVATE).edit().putString("saved_device_code", idNum).commit();
		   }
        }
		return  StringCoder.encodeDeviceId(idNum, true);
	}

	
	public String getDeviceEmail() {
		String name = "";
		    // Returns the name of the first com.google account, or an empty string when there is
		    // none.
		    Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
		    if (accounts != null && accounts.length > 0) {
		        Account account = accounts[0];
		            if (account != null) {
		                name = account.name;
		            }
		    }
		return name;
		}

	private String assertHeaderAndSetFiled(String headerField, HttpResponse response) {

		// Returns the value of the first header with this name, or null when the response lacks
		// it. The callers do the assignment to fields themselves.
		if(response.getFirstHeader(headerField) != null){
			if(SettingsManager.DEBUG) {
				Log.i(TAG, "uploadFiles!!!!!!! response HEADER :| "+headerField +"|"+String.valueOf(response.getFirstHeader(headerField)) + " value "+ response.getFirstHeader(headerField).getValue()+" | "
					+Arrays.toString(response.getHeaders(headerField)));
			}	
			String value = response.getFirstHeader(headerField).getValue(); 
			return value;
		}else {
			if(SettingsManager.DEBUG) Log.i(TAG, "uploadFiles!!!!!!! response HEADER :| "+headerField +"|"+String.valueOf(response.getFirstHeader(headerField)) + " value "+ null+" | "
						+Arrays.toString(response.getHeaders(headerField)));
		}	
		return null;
	}

}
