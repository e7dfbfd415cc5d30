/*
 * Chooses the layout-specific item factory by sport id and supplies the items that every layout
 * shares: time, distance and odometer, which subclasses extend.
 */
package somo.android.layout;

import ac.core.DataScreen;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;

import vc.core.R;

public abstract class ScreenItemFactory{
	/**
	 * Sport ids 0, 5 and 6 get an RDCScreenItemFactory; any other id returns null, so callers must
	 * check the result.
	 */
	public static ScreenItemFactory getInstance(byte applicationId, byte sportId, DataScreen context) {
		ScreenItemFactory itemFactory = null;
		switch(sportId){
		case 0:
		case 5:
		case 6:
			itemFactory = new RDCScreenItemFactory(context);
			break;
		default:
			itemFactory = null;
			break;
		}
		
		return itemFactory;
        
	}
	protected DataScreen mContext;
	
	public Collection<ScreenItem> createScreenItems(){
		// A fresh ArrayList on each call, so the caller owns it and subclasses may append to it.
		Collection<ScreenItem> items = new ArrayList<ScreenItem>();
		
		items.add( new TimeScreenItem((TextView)mContext.findViewById(R.id.time)));

		items.add( new DistanceScreenItem((TextView)mContext.findViewById(R.id.distanceLabel), (TextView)mContext.findViewById(R.id.distance)));
        
        items.add( new OdometerScreenItem((TextView)mContext.findViewById(R.id.stat_odo_title), (TextView)mContext.findViewById(R.id.stat_odo)));
		
		return items;
	}
}
