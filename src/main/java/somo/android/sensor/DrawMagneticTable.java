/*
 * Draws the X and Y magnetic tables from Protocol as red points on a black custom view. onCreate
 * copies both tables once. Each onDraw scales the points so the bounding box fits a square on the
 * smaller screen side, with a 10-pixel margin. The static convertToDrawable interleaves two
 * equal-length vectors into x,y pairs.
 */
package somo.android.sensor;

import ac.core.SettingsManager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.util.Collections;
import java.util.Vector;

import somo.common.Protocol;

/**
 * This is a class for drawing the points of the magnetic table on a plain view.
 */
public class DrawMagneticTable extends Activity {
	private static final String TAG = "DrawMagneticTable";

	public static final String TABLE_X = "table_x";
	public static final String TABLE_Y = "table_y";
	
    private Vector<Short> tableX;
    private Vector<Short> tableY;
	
	private MagneticTableView tableView;

	/**
	 * Rebuilt on every draw from the current canvas size.
	 */
	private float[] tableXY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        tableX = new Vector<Short>(Protocol.getTableX());
        tableY = new Vector<Short>(Protocol.getTableY());

        tableView = new MagneticTableView(this);
        setContentView(tableView);
        
    }
    
    private class MagneticTableView extends View{
    	private Paint mPaint = new Paint();
    	public MagneticTableView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			Paint paint = mPaint;
	        int w = canvas.getWidth();
	        int h = canvas.getHeight();
			// The smaller side is used so the square area fits on the screen in either
			// orientation.
			int screenSize = w > h ? h : w;
			int margin = 10;
			int cutScreenSize = screenSize - 2*margin;
			// Bounding box as {minX, minY, maxX, maxY}. Collections.min throws
			// NoSuchElementException on an empty table.
			float [] orig = {
					Collections.min(tableX),
					Collections.min(tableY),
					Collections.max(tableX),
					Collections.max(tableY)
			};
    		float dataWidth = orig[2] - orig[0];
    		float dataHeight = orig[3] - orig[1];
			// One scale for both axes keeps the shape. Example: a width of 1000, a height of 500
			// and a 480-pixel side give cutScreenSize 460 and a scale of 0.46, so x runs from 10
			// to 470.
			float dataSize = dataWidth > dataHeight ? dataWidth : dataHeight;
			tableXY = new float[tableX.size() * 2];
			for(int i = 0; i < tableX.size(); i++){
				tableXY[2*i] = ((float)tableX.get(i) - orig[0]) * cutScreenSize /dataSize + margin;
				// Y is not flipped, so larger table Y values are drawn lower on the screen.
				tableXY[2*i + 1] = ((float)tableY.get(i) - orig[1]) * cutScreenSize /dataSize + margin;
			}
			paint.setColor(Color.RED);
			if(SettingsManager.DEBUG) Log.d(TAG, ""+canvas.getHeight()+""+canvas.getWidth()+"|"+orig[0]+"|"+orig[1]+"|"+orig[2]+"|"+orig[3]);
			canvas.drawColor(Color.BLACK);
			paint.setStrokeWidth(4);
			canvas.drawPoints(tableXY, paint);
		}
    	
    }
    
    /**
     * Produces x0,y0,x1,y1… for Canvas.drawPoints. The elements must be Short, because each one is
     * cast to short, and unequal sizes throw IllegalArgumentException.
     */
    public static float[] convertToDrawable(Vector x, Vector y) {
    	if (x.size() != y.size()) throw new IllegalArgumentException("Arrays have different lenghts");
    	
		float[] arr = new float[x.size() + y.size()];
		for(int i = 0; i < x.size(); i++) {
    		arr[i*2    ] = (short)x.get(i);
    		arr[i*2 + 1] = (short)y.get(i);
    	}
		return arr;
	}
}
