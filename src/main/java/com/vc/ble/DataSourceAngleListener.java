/*
 * Data provider that decodes motion packets on its own looper thread into motion, cadence and
 * accelerometer data, then pushes them to observers as one composite. The constructor registers it
 * with the data provider manager. onStart spawns the thread, onAngleInput queues each buffer, and
 * onStop unregisters the provider and posts a quit message. Speed comes from the packet's angle,
 * the table length and the wheel factor; acceleration is measured against the previous packet's
 * speed.
 */
package com.vc.ble;

import ac.core.LifecycleManager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.veldetor.util.ByteUtil;

import java.text.NumberFormat;

import somo.android.ant.AntChannelController;
import somo.common.ApplConfig;
import somo.common.Protocol;
import somo.common.data.AccelerometerData;
import somo.common.data.CadenceData;
import somo.common.data.CompositeData;
import somo.common.data.DataProvider;
import somo.common.data.DataProviderManager;
import somo.common.data.MotionData;

public class DataSourceAngleListener extends DataProvider implements AngleListener,Runnable {
	
	private final static String TAG ="DataSourceAngleListener";
	private Handler mHandler;
	private float prevSpeed;
	private MotionData mMotionData;
	private CompositeData mCompositeData=new CompositeData();
	private CadenceData mCadenceData;
	private AccelerometerData mAccelerometerData;
	/**
	 * Count of packets posted but not yet handled, used only in the verbose log. It is written
	 * from both the caller's thread and the looper thread.
	 */
	private volatile int qSize;

	public DataSourceAngleListener() {
		super(LifecycleManager.INSTANCE.getDataProviderManager(), 1);
		addDataBean(mCompositeData);
		mMotionData = new MotionData();
		addDataBean(mMotionData);
		mCadenceData = new CadenceData();
		addDataBean(mCadenceData);
		// The composite bundles the cadence, motion and accelerometer data. The accelerometer bean
		// is added only to the composite, not to the provider itself.
		mCompositeData.addDataBean(mCadenceData);
		mAccelerometerData = new AccelerometerData();
		mCompositeData.addDataBean(mMotionData);
		mCompositeData.addDataBean(mAccelerometerData);
		LifecycleManager.INSTANCE.getDataProviderManager().addDataProvider(this);
	}
	@Override
	public void onAngleInput(byte[] buffer) {
		this.qSize++;
		if (mHandler!=null) mHandler.obtainMessage(1, buffer).sendToTarget();
	}
	@Override
	public void onStart() {
		new Thread(this).start();
	}
	@Override
	public void onStop() {
		LifecycleManager.INSTANCE.getDataProviderManager().dataProviderClosed(this);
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
					qSize--;
					long timestamp = System.currentTimeMillis();
					byte[] readBuf = (byte[]) msg.obj;
					// Packet layout: bytes 0-1 angle, 2-3 time, 4-5 index, 7 cadence clicks, 8-9
					// cadence period, and 10-15 acceleration x, y and z, each 16-bit.
					int angle = ByteUtil.toShort(readBuf, 0);
					int time = ByteUtil.toShort(readBuf, 2);
					int index = ByteUtil.toShort(readBuf, 4);
					
					byte cadenceClicks = readBuf[7];
					int cadencePeriod = ByteUtil.toShort(readBuf, 8);
					// A table length of 0 falls back to 120 steps per rotation. For example, angle
					// 60 of 120 gives 0.5 rotations; with wheel factor 700 the distance is
					// 700*0.5*pi/1000 ≈ 1.10, and with time 500 the speed is 1.10*3600/500 ≈ 7.92.
					int tableLength = Protocol.getTableLength()==0?120:Protocol.getTableLength();
					float rots = (float)angle/(float)tableLength;
					float distance = ApplConfig.getWheelFactor()*rots*(float)Math.PI/1000f;
					float speed = Math.abs(distance*3600/time);
					// A time of 0 makes the float divisions give infinite or NaN speed and
					// acceleration.
					float acceleration = (speed - prevSpeed)*1000/time;
					int aX = ByteUtil.toShort(readBuf, 10);
					int aY = ByteUtil.toShort(readBuf, 12);
					int aZ = ByteUtil.toShort(readBuf, 14);
					
					AntChannelController.speedDL.onUpdate(time, rots);
					AntChannelController.speedDL.onUpdate(time, (int)cadenceClicks);
					mAccelerometerData.setT(timestamp);
					mAccelerometerData.setX(aX);
					mAccelerometerData.setY(aY);
					mAccelerometerData.setZ(aZ);
					if (Connection.DEBUG) Log.v(TAG, "qs:"+qSize+"\t " +angle+"\t "+index+"\t of "+tableLength+"\t "+cadencePeriod+"\t | " +cadenceClicks+"\t | "+aX+"\t "+aY+"\t "+aZ+"\t g="+Math.sqrt(aX*aX+aY*aY+aZ*aZ));
					
					mMotionData.setTime(Math.round(time));
					mMotionData.setAngle(angle);
					mMotionData.setDistance(distance);
					mMotionData.setSpeed(speed);
					mMotionData.setAcceleration(acceleration);
					
					mMotionData.setIndex(index);
					mCadenceData.setCadencePeriod(cadencePeriod);
					mCadenceData.setCadenceClicks(cadenceClicks);
					mCadenceData.setTime(time);
					
					// Kept for the next packet's acceleration.
					prevSpeed = speed;
					if (DataProviderManager.DEBUG) {
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(3);
						nf.setMinimumFractionDigits(3);
						StringBuilder sb = new StringBuilder(); 
						sb.append(Math.round(time)).append("\t ").append(angle).append("\t ").append(nf.format(distance)).append("\t ").append(nf.format(speed)).append("\t ").append(nf.format(acceleration)).append("\t ");
						Log.d(TAG,sb.toString());
					}
					getDataProviderObserver().dataUpdated(DataSourceAngleListener.this, mCompositeData);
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
	
	@Override
	public void start() {
		//NOP
	}
	@Override
	public void stop() {
		//NOP
	}

}
