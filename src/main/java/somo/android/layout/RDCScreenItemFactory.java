/*
 * Builds the list of live-value and statistics items for one data screen layout, binding each item
 * to caption and value views looked up in the DataScreen. It starts from the base items of
 * ScreenItemFactory and then adds speed, cadence, heart rate, power and their average and maximum
 * cells. Grade items are added only when ApplConfig enables grade; otherwise the grade views are
 * hidden. It also rotates the acceleration caption and makes selected value views long-clickable,
 * with the DataScreen as the listener. The DataScreen's layout must already be in place, because
 * each lookup is used without a null check.
 */
package somo.android.layout;

import ac.core.DataScreen;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import somo.common.ApplConfig;

import vc.core.R;

public class RDCScreenItemFactory extends ScreenItemFactory{
	/**
	 * Package-private, so instances come from ScreenItemFactory.getInstance; mContext is the
	 * protected field declared in the superclass.
	 */
	RDCScreenItemFactory(DataScreen context) {
		mContext = context;
	}
	
	@Override
	public Collection<ScreenItem> createScreenItems() {
		// The base list (time, distance, odometer) comes first, so these items follow it in the
		// returned order.
		Collection<ScreenItem> items = super.createScreenItems();
        // Speed is bound to three views: a caption, the integer part and the fraction part.
        items.add( new SpeedScreenItem((TextView)mContext.findViewById(R.id.speedLabel), (TextView)mContext.findViewById(R.id.speedInt),(TextView)mContext.findViewById(R.id.speedFrac)));
        items.add( new CadenceScreenItem((TextView)mContext.findViewById(R.id.line2leftLabel), (TextView)mContext.findViewById(R.id.line2left)));
        items.add( new HeartRateScreenItem((TextView)mContext.findViewById(R.id.line3leftLabel), (TextView)mContext.findViewById(R.id.line3left)));
        items.add( new PowerScreenItem((TextView)mContext.findViewById(R.id.powerLabel), (TextView)mContext.findViewById(R.id.power)));
        
        items.add( new AverageSpeedScreenItem((TextView)mContext.findViewById(R.id.stat_avg_title), (TextView)mContext.findViewById(R.id.stat_avg) ));
        // Statistic items reuse cells by id as they stand: for example, max speed fills the
        // stat_diff cells and average power fills the stat_alt cells.
        items.add( new MaxSpeedScreenItem((TextView)mContext.findViewById(R.id.stat_diff_title), (TextView)mContext.findViewById(R.id.stat_diff)));
        items.add( new AveragePowerScreenItem((TextView)mContext.findViewById(R.id.stat_alt_title), (TextView)mContext.findViewById(R.id.stat_alt)));
        items.add( new MaxPowerScreenItem((TextView)mContext.findViewById(R.id.stat_max_title), (TextView)mContext.findViewById(R.id.stat_max)));
        
        items.add( new AverageCadenceScreenItem((TextView)mContext.findViewById(R.id.stat_avg_cadence_title), (TextView)mContext.findViewById(R.id.stat_avg_cadence)));
        items.add( new MaxCadenceScreenItem((TextView)mContext.findViewById(R.id.stat_max_cadence_title), (TextView)mContext.findViewById(R.id.stat_max_cadence)));
        
        items.add( new AverageHRScreenItem((TextView)mContext.findViewById(R.id.stat_avg_hr_title), (TextView)mContext.findViewById(R.id.stat_avg_hr)));
        items.add( new MaxHRScreenItem((TextView)mContext.findViewById(R.id.stat_max_hr_title), (TextView)mContext.findViewById(R.id.stat_max_hr)));
        
        // grade related screen items
        if (ApplConfig.isEnableGrade()){
	        // These three items are created only here, so with grade disabled no item ever writes
	        // to the grade cells.
	        items.add( new MinGradeScreenItem((TextView)mContext.findViewById(R.id.stat_min_grade_title), (TextView)mContext.findViewById(R.id.stat_min_grade)));
	        items.add( new GradeScreenItem((TextView)mContext.findViewById(R.id.stat_avg_grade_title), (TextView)mContext.findViewById(R.id.stat_avg_grade)));
	        items.add( new MaxGradeScreenItem((TextView)mContext.findViewById(R.id.stat_max_grade_title), (TextView)mContext.findViewById(R.id.stat_max_grade)));
        }
        else{
        	// INVISIBLE keeps the space of the grade icon cells in the layout, while GONE on the
        	// two stat rows removes them from it.
        	mContext.findViewById(R.id.dyn_grade).setVisibility(View.INVISIBLE);
        	mContext.findViewById(R.id.rel_layout_grade_icon_cell2).setVisibility(View.INVISIBLE);
        	mContext.findViewById(R.id.stat_grade_val_row).setVisibility(View.GONE);
        	mContext.findViewById(R.id.stat_grade_title_row).setVisibility(View.GONE);
        }
        
        
        TextView tv = (TextView) mContext.findViewById(R.id.accel_title);
        // The resource is cast to RotateAnimation, so it must define a rotate animation or the
        // cast throws ClassCastException.
        RotateAnimation ranim = (RotateAnimation) AnimationUtils.loadAnimation(mContext, R.layout.verticanimation);
        // fillAfter keeps the final rotation once the animation ends, so the caption stays turned
        // instead of snapping back.
        ranim.setFillAfter(true);
    	tv.setAnimation(ranim);
        items.add( new AccelerationTextScreenItem(tv, (TextView)mContext.findViewById(R.id.accel)));
        
        items.add( new GradeIconItem( (ImageView)mContext.findViewById(R.id.slope_image)));
        
        // Wrapped in an ArrayList because the list from Arrays.asList has a fixed size and the
        // grade id added below would throw UnsupportedOperationException.
        List<Integer> longClickable= new ArrayList<>(Arrays.asList(
        		R.id.speedInt,
        		R.id.line3left,
        		R.id.power,
        		R.id.distance,
        		R.id.line2left,
        		R.id.accel
        ));
        // The average-grade view is long-clickable only when its row is shown, which matches the
        // hiding done above.
        if (ApplConfig.isEnableGrade())
        	longClickable.add(R.id.stat_avg_grade);
        
        for (int i : longClickable){
        	View v = mContext.findViewById(i);
        	// Every listed id must exist in the layout, or findViewById returns null and this call
        	// throws.
        	v.setLongClickable(true);
        	v.setOnLongClickListener(mContext);
        }

		return items;
	}
}
