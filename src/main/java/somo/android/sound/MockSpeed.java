/*
 * Simulates a speed sensor. The constructor starts a thread that wakes about every 500 ms, draws a
 * random acceleration and adds it into the velocity held in Protocol. Each round it reports speed
 * and acceleration to the handler as speed source 2, and it keeps going until close is called.
 */
package somo.android.sound;

import somo.common.Protocol;

public class MockSpeed implements Runnable {

	SoundEventHandler handler;
	
	private long time = java.lang.System.currentTimeMillis();
	
	Thread t;
	
	private boolean stopped = false;
	
	
	public MockSpeed(SoundEventHandler handler) {
		this.handler = handler;
		t = new Thread(this);
		t.start();
	}
	
	@Override
	public void run() 
	{
		while (!stopped) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}				
			
			// The draw is uniform in [-2.5, 2.5). Above 50 it is forced to -2, so the simulated
			// speed drifts back down.
			float acc = 5 * (((float) Math.random()) - 0.5f);
			
			if (Protocol.getVelocity() > 50)
				acc = -2;

			Protocol.setAcceleration(acc);
			long newTime = java.lang.System.currentTimeMillis();	
			// Example: acc 2 over 500 ms adds 0.0036*2*500 = 3.6. A negative result is not stored,
			// so the velocity never drops below zero here.
			float velocity = Protocol.getVelocity()+0.0036f*acc*(newTime - time);
			if (velocity >= 0)
				Protocol.setVelocity(velocity);
			time=newTime;
	
			handler.onPositionEvent(Protocol.getVelocity(), Protocol.getAcceleration(), (byte)2);
	
		}
	}

	public void close() {
		this.stopped  = true; 
		t.interrupt();
	}
	
}
