package somo.core.sport;

import android.content.Context;

/**
 * The <code>SportApplication</code> contains all the particularities of the 
 * sport, a version of the application stands for. 
 * It stands as an interface between the classes
 * utilizing view models of a sport, a category of a sport, etc ... 
 */
public interface SportApplication {

	String getApplicationName();
	
	int getSportIconId();
	
	String[] getSportArray(boolean wellKnownOnly);
	
	
	void selectSport(final byte sportSelected);

	String getApplicationFolder();
	
	void loadSportwiseData(Context target);

	String getSportTitle();

	String getSportTitle(byte sport);

	byte getInternalIndex(byte sport);

	byte getExternalIndex(byte spinnerSportIndex);
	
	int getSportCount();
	
	String[] getSportShortArray();

}
