/*
 * Lays out the app's folders on external storage and hands out paths, streams and listings within
 * them. initDataFolder must run first. It reads the root path from shared preferences, defaulting
 * to external storage plus a resource folder name, then creates the root, log and sound folders
 * and writes the root back. It also publishes the log folder to ApplConfig and, until one run
 * succeeds, copies bundled per-sport audio assets into the sound tree. The other methods build
 * paths from rootFolder, logFolder and soundFolder, so calling them before initialisation yields
 * paths that start with the text "null". Trips are listed either from folders or from CSV names in
 * the log folder, sorted by name.
 */
package somo.android.file;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import somo.android.file.trips.Trip;
import somo.android.sound.SoundFactory;
import somo.common.ApplConfig;
import somo.common.file.Logger;
import somo.core.sport.SportManager;

import vc.core.R;

/**
 * Navigates between SD card folders
 */
public class FileManager implements Serializable {

	public static final String TAG = "FILE_MANAGER";
	
    public static final String FIRMWARE_PATH = "firmware";
    
    private static final long serialVersionUID = -5940342009733220310L;
    
	private String logFolder;
	/**
	 * Transient, so it is not serialized; after deserialization, setContext must be called before
	 * any method that reads resources or assets.
	 */
	private transient Context context;

	/**Installation sounds/logs folder*/
	private String rootFolder;

	/**
	 * Built from the root, the sound root resource and ApplConfig.getSoundFolder();
	 * updateSoundFolder rebuilds it after the configured set changes.
	 */
	private String soundFolder;
	
	public static final String PREFERENCE_ROOT_FOLDER = "ROOT_FOLDER";
	private static final String PREFERENCE_SOUNDS_CREATED = "SOUNDS_CREATED";
	
	public FileManager(Context context) {
		setContext(context);
	}
		
	/**
	 * Returns false only when the root folder cannot be created. Failures to create subfolders or
	 * to copy sounds still return true.
	 */
	public boolean initDataFolder() {
		
		boolean result = false;
		
        SharedPreferences lPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());		
        
		// get the rood folder
		rootFolder = lPreferences.getString(PREFERENCE_ROOT_FOLDER, Environment.getExternalStorageDirectory() + File.separator + getContext().getString(R.string.default_root_folder));
		if (ApplConfig.DEBUG) {
			Log.d(TAG, "rootFolder:" + rootFolder);
		}
		
		// check and eventually create the root folder
		File dataDir = new File(rootFolder);		
		// mkdir creates only the last path level, so the parent of the root must already exist.
		if (!dataDir.exists()) {
			try {
				boolean success = dataDir.mkdir();
				if (success == false) {
					return result;
				}
			} catch(java.lang.SecurityException e) {
				Log.e(TAG, "initDataFolder(): root folder cannot be created", e);
				return result;
			}
		}				
				
		// check and eventually create the log folder
		logFolder = rootFolder + getContext().getString(R.string.default_log_folder);
		File logDir = new File(logFolder);		
		if (!logDir.exists()) {
			logDir.mkdir();		
		}
		
		// Other code reads the log folder from ApplConfig, so it is set before any logging starts.
		ApplConfig.setDataFolder(logFolder);
		
		if (ApplConfig.DEBUG) {
			Log.d(TAG, "logFolder:" + logDir.getAbsolutePath());
		}
		
		// check and eventually create the sound root folder

		File soundDir = new File(rootFolder + getContext().getString(R.string.default_sound_root_folder));		
		if (!soundDir.exists()) {
			soundDir.mkdir();
		}		
		if (ApplConfig.DEBUG) {
			Log.d(TAG, "rootSoundFolder:" + soundDir.getAbsolutePath());
		}

		// check and eventually create the sound folder
		soundFolder = rootFolder + getContext().getString(R.string.default_sound_root_folder) + ApplConfig.getSoundFolder();
		soundDir = new File(soundFolder);		
		if (!soundDir.exists()) {
			soundDir.mkdir();
		}		
		if (ApplConfig.DEBUG) {
			Log.d(TAG, "soundFolder:" + soundDir.getAbsolutePath());
		}
		
		// The root is saved on every run, so the default computed on the first run stays fixed
		// even if the storage path later changes.
		SharedPreferences.Editor editor = lPreferences.edit();
		editor.putString(PREFERENCE_ROOT_FOLDER, rootFolder);
		editor.commit();				
		
		// check and eventually create the default sound versions
		boolean soundsCreated = lPreferences.getBoolean(PREFERENCE_SOUNDS_CREATED, false);		
		// The flag stays false after a failed copy, so the next initialisation tries the copy
		// again.
		if (!soundsCreated) {
			SharedPreferences.Editor soundEditor = lPreferences.edit();
			if (copySounds()) {
				soundEditor.putBoolean(PREFERENCE_SOUNDS_CREATED, true);
				if (ApplConfig.DEBUG) {
					Log.d(TAG, "initDataFolder(): sounds copied");
				}
			} else {
				soundEditor.putBoolean(PREFERENCE_SOUNDS_CREATED, false);
				if (ApplConfig.DEBUG) {
					Log.d(TAG, "initDataFolder(): sounds copy failed");
				}			
			}
			soundEditor.commit();			
		}			
				
		return true;
	}

	/**
	 * Re-set the sound folder to the predefined root 
	 */
	public void updateSoundFolder() {
		soundFolder = rootFolder + getContext().getString(R.string.default_sound_root_folder) + ApplConfig.getSoundFolder();
		File soundDir = new File(soundFolder);		
		if (!soundDir.exists()) {
			soundDir.mkdir();
		}		
		if (ApplConfig.DEBUG) {
			Log.i(TAG, "soundFolder:" + soundDir.getAbsolutePath());
		}
	}
	
	/**
	 * For each sport short name, the assets under audio/<sport> are copied into the sound root
	 * under a folder of the same name, overwriting existing files. A failure on one file or sport
	 * sets the result to false but does not stop the remaining copies.
	 */
	private boolean copySounds() {												
		 boolean result = true;
		 
		 String[] sportArr = SportManager.INSTANCE.getSportShortArray();
		 for (String sportdir : sportArr) {
			 try {
				 String[] files = getContext().getAssets().list("audio/" + sportdir);
				 if (ApplConfig.DEBUG) {
					 Log.d(TAG, "copySounds(): " + sportdir + " " + files.length + " " + files);
				 }
				 
				 String source = "audio" + File.separator + sportdir + File.separator;
	             String target = rootFolder + getContext().getString(R.string.default_sound_root_folder) + sportdir + File.separator;
	             
	             File targetDir = new File(target);				            
	             // mkdirs also creates any missing parent folders.
	             targetDir.mkdirs();
				 
				for (String f : files) {
					try {
						// AssetManager.openFd works only for assets stored uncompressed in the
						// package; other assets throw here and count as a failed copy.
						FileInputStream inputStream = getContext().getAssets().openFd(source  + f).createInputStream();
						FileOutputStream outputStream = new FileOutputStream(target + f, false);
						FileChannel sourceChannel = outputStream.getChannel(); // this->dest
                        ReadableByteChannel targetChannel = Channels.newChannel(inputStream); // this->source
						// Transfers up to available() bytes into the target, starting at offset 0;
						// the count is logged in debug builds.
						long lCount = sourceChannel.transferFrom(targetChannel, 0, inputStream.available());
						outputStream.flush();
						// force(true) writes both the content and the file metadata to storage
						// before the channels close.
						sourceChannel.force(true);
						targetChannel.close();
						sourceChannel.close();
						inputStream.close();
						outputStream.close();
						if (ApplConfig.DEBUG) {
							Log.i(TAG, "copySounds(): " + source  + f + " -> " + target + f + " - " + lCount + " transferred");
						}
					} catch (Exception e) {
						result = false;
						if (ApplConfig.DEBUG) {
							Log.e(TAG, "copySounds() failed on " + source  + f + " -> " + target + f, e);
						}
					}
				}
			} catch (Exception e) {
				result = false;
				if (ApplConfig.DEBUG) {
					Log.e(TAG, "copySounds() failed on " + sportdir);
				}
			}
		 }
		 
		 return result;
	}
	
	/**
	 * Copies the current sport's named sounds as .mp3 files directly into soundFolder; the first
	 * IOException stops the loop and returns false.
	 */
	private boolean copySoundsOld() {				
		List<String> simpleSoundNames = SoundFactory.getSoundNames(ApplConfig.getSport());
		for(String soundName : simpleSoundNames) {
			try {
				String name = soundName + ".mp3";
				FileOutputStream outputStream = new FileOutputStream(soundFolder + File.separator + name, false);
				FileInputStream inputStream = getContext().getAssets().openFd("audio" + File.separator + name).createInputStream();
						
				FileChannel sourceChannel = outputStream.getChannel(); // this->dest
                ReadableByteChannel targetChannel = Channels.newChannel(inputStream); // this->source
				long lCount = sourceChannel.transferFrom(targetChannel, 0, inputStream.available());
				outputStream.flush();
				sourceChannel.force(true);
						
				targetChannel.close();
				sourceChannel.close();
				inputStream.close();
				outputStream.close();
				if (ApplConfig.DEBUG) {
					Log.i(TAG, "copySounds() " + soundName + " - " + lCount + " transferred");
				}
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;				
	}
	
	public String getLogFolder() {
		return logFolder;
	}

	public String getSoundFolder() {
		return soundFolder;
	}
	
	public void setSoundFolder() throws IOException {
		
	}
	
	public FileOutputStream getLogStream(String logName) throws IOException {		
		// FileOutputStream without an append flag truncates an existing log of the same name.
		return new FileOutputStream(getLogFolder() + File.separator + logName);
	}		
	
	/**
	 * List the VeloCoach installation sound folders (available sound sets)
	 */
	public String[] listSoundFolders() {
		// Each subfolder of the sound root is one sound set; only directories are kept.
		File soundsDir = new File (rootFolder + getContext().getString(R.string.default_sound_root_folder));
		File[] soundFolders = soundsDir.listFiles(new FileFilter() {			        
					  public boolean accept(File file) {
						    return file.isDirectory();				        
					  }
		});
		
		String result[] = null;
		// listFiles returns null when the folder is missing or cannot be read, and that null is
		// passed on to the caller.
		if (soundFolders == null) {
			return null;
		} else {
			result = new String[soundFolders.length];
			for (int i=0; i<soundFolders.length; i++) {
				result[i] = soundFolders[i].getName();
			}
		}
		
		return result;
	}
	
	public String[] listSoundFiles() {
		return null;
	}
	
	/**
	 * Builds one line per expected sound. A sound named beep that is found as beep.mp3 gives
	 * "beep.mp3 loaded"; a sound that is not found gives "beep missing".
	 */
	public String checkSoundFolder(String folderName) {
		StringBuilder result = new StringBuilder();
		
		List<String> simpleSoundNames = SoundFactory.getSoundNames(ApplConfig.getSport());
		File dataDir = new File (rootFolder + getContext().getString(R.string.default_sound_root_folder) + folderName);
		for(String soundName : simpleSoundNames) {
			File sound = findSound(soundName, dataDir);
			if (sound != null) {
				result.append(sound.getName());
				result.append(" loaded");
			} else {
				result.append(soundName);
				result.append(" missing");
			}
			result.append("\n");
		}		
		return result.toString();
	}
	
	private File findSound(final String soundName, File folder) {
		File[] listFiles = folder.listFiles(new FileFilter() {
					  public boolean accept(File file) {					  
						    // The soundName is matched against the lowercased file name, while the
						    // extension after the last dot is checked with its case unchanged. A
						    // name without a dot gives index 0, so the whole name is tested as the
						    // extension.
						    return (file.getName().toLowerCase().startsWith(soundName) && SoundFactory.SUPPORTED_SOUND_TYPES.contains(file.getName().substring(file.getName().lastIndexOf(".")+1)));				        
					  }
		});
		
		File result = null;
		if (listFiles!= null && listFiles.length > 0) {
			// When several files match, the first one in the listing order returned by the file
			// system is used.
			result = listFiles[0];
		}
		return result;           				
	}
	
	public File findSound(final String soundName) {
		File folder = new File(soundFolder);
		return findSound(soundName, folder);           				
	}
	
	public boolean createNewSoundFolder(String folderName) throws IOException {
		File soundDir = new File (rootFolder + getContext().getString(R.string.default_sound_root_folder) + folderName);
		boolean result = false;
		// Returns false when the folder already exists; otherwise it creates the folder and
		// returns true.
		if (soundDir.exists()) {			
			return result;
		} else {
			soundDir.mkdir();
			result = true;
		}
		return result;
	}	
	
	public List<Trip> listTrips(String sportFilter) {		
		List<Trip> result;
		if (Logger.isTripFolders()) {
			result = Trip.createTripListFromFolders(this);
		} else {
			/** Without a filter, any underscore followed by three word chars is accepted as the sport suffix */
			final String sport = sportFilter == null ? "_\\w{3}" : sportFilter;
			ArrayList<String> lList = new ArrayList<String>();
			File[] files = new File(logFolder).listFiles(					
					new FileFilter() {		
					  public boolean accept(File file) {
					    // Matches paths ending in a separator, 15 digits, the sport suffix and a
					    // case-insensitive .csv, for example 123456789012345_abc.csv. A non-null
					    // filter is inserted into the pattern as is.
					    return file.getPath().matches(".*/\\d{15}"+sport+"\\.[cC][sS][vV]");	
					  }
					}
					);			
			// a missing or unreadable log folder lists no trips
			for(int i=0; files != null && i<files.length; i++) {
				lList.add(files[i].getName());
			}
			Collections.sort(lList, new Comparator<String>() {				
				@Override
				public int compare(String object1, String object2) {								
					// Plain string order; because the digit prefix has a fixed width, names sort
					// by that number.
					return object1.compareTo(object2);
				}
			});		
			result = Trip.createTripListFromSortedStringList(lList, this);
		}		
		return result;
	}		
	
	public FileInputStream getTripInputStream(String tripName) throws FileNotFoundException {		
		return new FileInputStream(getLogFolder() + File.separator + tripName);
	}		
	
	public FileInputStream openFile(String folder, String fileName) throws FileNotFoundException {
		// Folder and file name are joined with separators; getFullFileName joins root and folder
		// without one.
		return new FileInputStream(rootFolder + File.separator + folder + File.separator + fileName);
	}		
	
	public FileOutputStream openFileOutput(String folder, String fileName) throws IOException {		
		File f = new File(rootFolder + File.separator + folder);
		// Creates the whole folder chain, then an empty file if none exists, and opens it for
		// overwrite.
		f.mkdirs();
		
		f = new File(rootFolder + File.separator + folder+File.separator + fileName);
		
		f.createNewFile();
		return new FileOutputStream(f);
	}

	public File getFileInLogFolder(String folder) throws IOException {
		File f = new File(logFolder + File.separator + folder);
		// The given name is created as an empty file in the log folder if it does not exist yet.
		f.createNewFile();
		return f;
	}
	
	public String getFullFileName(String folder, String fileName) {	
		return rootFolder + folder + File.separator + fileName;
	}
	
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

	
}
