package somo.core.sport;

import somo.common.ApplConfig;

import vc.core.R;

/**
 * The <code>SportManager</code> contains all the particularities of the 
 * sport, a version of the application stands for. 
 * SportManager stands as an interface between the classes
 * utilizing view models of a sport, a category of a sport, etc ... 
 */
public class SportManager {

	public static final SportApplication INSTANCE;
	
	  
	public static final int getViewId(final int sport) {
		
		int viewId = R.xml.as_settings_biking;
		switch (sport) {
		case 0: // mountain biking
			viewId = R.xml.as_settings_biking;
			break;
		case 1: // alpine skiing
			viewId = R.xml.as_settings_skiing;
			break;
		case 2: // snowboarding
			viewId = R.xml.as_settings_snowboarding;
			break;			
		case 3: // cross-country skiing
			viewId = R.xml.as_settings_x_skiing;
			break;			
		case 4: // running
			viewId = R.xml.as_settings_running;
			break;			
		case 5: // road cycling
			viewId = R.xml.as_settings_road_cycling;
			break;			
		
		case 6: // track cycling
			viewId = R.xml.as_settings_track_cycling;
			break;			
		default:
			viewId = R.xml.as_settings_snowboarding;
			break;
		}
		
		return viewId;
	}
	
	public static final String getShortName(final int sport) {
		
		// unknown sports have no short name
		String sportName = null;
		switch (sport) {
		
		case 1: // alpine skiing
			sportName = "_ask"; 
			break;
		case 3: // cross-country skiing
			sportName = "_xcs";
			break;
	
		case 6: // track cycling
			sportName = "_trc"; 
			break;
		case 5: // road cycling
			sportName = "_rdc"; 
			break;
		
		case 0: // mountain biking
			sportName = "_mtb"; 
			break;
		case 2: // snowboarding
			sportName = "_snb";
			break;
		case 4: // running
			sportName = "_trr"; 
			break;
		}
		
		return sportName;
	}

	
	public static int getSportIcon() {
		int icon = R.drawable.icon_rdc;
		switch (ApplConfig.getSport()) {
		
		default:
		case 5: // road cycling
			icon = R.drawable.icon_rdc;
			break;
		
		case 6: // track cycling
			icon = R.drawable.icon_trc;
			break;
		
		case 0: // mountain biking
			icon = R.drawable.icon_mtb;
			break;
		
		}
		return icon;
	}
	
	static {
		INSTANCE = new VCSportManager();
	}
	
}
