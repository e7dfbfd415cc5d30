/*
 * Keeps a running angle built from condensed packets on its own looper thread. onStart spawns the
 * thread, onAngleInput posts each buffer to it, and onStop posts a quit message. Buffers that
 * arrive before the thread has created its handler are dropped.
 */
package com.vc.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veldetor.util.ByteUtil;

public class CondensedAngleListener  implements AngleListener,Runnable {
	private static final String TAG = "CondensedAngleListener";
	private int angle;
	private byte prevId;
	private Handler mHandler;
	
	public int getAngle() {
		return angle;
	}
	
	@Override
	public void onAngleInput(byte[] buffer) {
		if (mHandler!=null) mHandler.obtainMessage(1, buffer).sendToTarget();
	}
	@Override
	public void onStart() {
		new Thread(this).start();
	}
	@Override
	public void onStop() {
		
		if (mHandler!=null) mHandler.obtainMessage(2).sendToTarget();
		mHandler=null;
	}

	@Override
	public void run() {
		Looper.prepare();
		
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					
					byte[] readBuf = (byte[]) msg.obj;
					byte id=readBuf[2];
					// Byte 2 is compared with the previous packet's; a repeat is skipped so that
					// its delta is not added twice.
					if (id==prevId) {//duplicate message
						Log.d(TAG, "duplicate message!");
						break;
					}
					else {
						prevId = id;
					}
					// Bytes 0-1 hold a 16-bit change in angle, which is added to the total that
					// getAngle returns.
					int delta = ByteUtil.toShort(readBuf, 0);
					angle+=delta;
					Log.d(TAG,"angle= "+delta+"\t " +angle );
					break;
				case 2:
					Looper.myLooper().quit();
					break;
				default:
					break;
				}
			}
		};
		Looper.loop();
	}
	

}
