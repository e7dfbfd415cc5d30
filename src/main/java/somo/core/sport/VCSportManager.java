/*
 * Maps the sport codes used elsewhere in the app (0 mountain biking, 5 road cycling, 6 track
 * cycling) to positions 0 to 2 in two title arrays and back, and serves localized full and short
 * titles from those arrays. SportManager's static initializer creates the one shared instance.
 * loadSportwiseData must run before any title, count or array getter, because until then both
 * arrays are null.
 */
package somo.core.sport;

import android.content.Context;

import somo.common.ApplConfig;

import vc.core.R;

public class VCSportManager extends SportManager implements SportApplication {

	/**
	 * Filled by loadSportwiseData; its positions follow the INTERNAL_INDEX constants.
	 */
	private String[] sportTitlesArray;
	
	private String[] sportShortTitlesArray;

	private static final byte INTERNAL_INDEX_ROAD_CYCLING = 0;
	private static final byte INTERNAL_INDEX_TRACK_CYCLING = 1;
	private static final byte INTERNAL_INDEX_MOUNTAIN_BIKING = 2;

	public VCSportManager () {
	}

	@Override
	public String getApplicationName() {
		return null;
	}
	
	@Override
	public int getSportIconId() {
		return 0;
	}

	@Override
	public String[] getSportArray(boolean library) {
		return sportTitlesArray;
	}

	@Override
	public void selectSport(byte sportSelected) {
	}

	@Override
	public String getApplicationFolder() {
		return null;
	}
	
	@Override
	public void loadSportwiseData(Context target) {
			// Array order must match the INTERNAL_INDEX constants: road cycling at 0, track
			// cycling at 1, mountain biking at 2.
			sportTitlesArray =  new String[3];
			sportTitlesArray[0] = target.getString(R.string.title_sport_rdc);
			sportTitlesArray[1] = target.getString(R.string.title_sport_trc);
			sportTitlesArray[2] = target.getString(R.string.title_sport_mtb);
			
			sportShortTitlesArray =  new String[3];
			sportShortTitlesArray[0] = target.getString(R.string.title_sport_short_rdc);
			sportShortTitlesArray[1] = target.getString(R.string.title_sport_short_trc);
			sportShortTitlesArray[2] = target.getString(R.string.title_sport_short_mtb);
		
	}

	@Override
	public String getSportTitle() {
		return sportTitlesArray[getInternalIndex(ApplConfig.getSport())];
	}

	@Override
	public String getSportTitle(byte sport) {
		return sportTitlesArray[getInternalIndex(sport)];
	}
	
	@Override
	public byte getInternalIndex(byte sport) {
		byte value = INTERNAL_INDEX_TRACK_CYCLING;

		// Any code other than 0 or 5 falls to track cycling; for example 6 gives 1, and so does an
		// unknown code such as 3.
		switch (sport) {
		case 0: // mountain biking
			value = INTERNAL_INDEX_MOUNTAIN_BIKING;
			break;
		case 5: // road cycling
			value = INTERNAL_INDEX_ROAD_CYCLING;
			break;
		default:
			value = INTERNAL_INDEX_TRACK_CYCLING;
		}
		return value;
	}

	@Override
	public byte getExternalIndex(byte index) {
		// external sport indexes: 0 mountain biking, 5 road cycling, 6 track cycling
		byte value = 6;
		// Inverse of getInternalIndex: 2 gives 0, 0 gives 5, and 1 or any other value gives 6.
		switch (index) {
		case INTERNAL_INDEX_MOUNTAIN_BIKING:
			value = 0;
			break;
		case INTERNAL_INDEX_ROAD_CYCLING:
			value = 5;
			break;
		default:
			value = 6;
			break;
		}
		return value;
	}

	@Override
	public int getSportCount() {
		return sportTitlesArray.length;
	}

	@Override
	public String[] getSportShortArray() {
		return sportShortTitlesArray;
	}
}
