/*
 * Writes angle packets into a pipe that is read through the given PipedInputStream. onStart writes
 * a header, and each input is framed as a 4-byte int 200 followed by a 10-byte body with the two
 * angle bytes at offsets 2-3. onStop writes the flow-end marker, flushes and closes the pipe.
 */
package com.vc.ble;

import java.io.Closeable;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

import somo.common.Protocol;

public class PipedAngleListener implements Closeable,AngleListener {
	private final PipedOutputStream mPipedOutput;
	public PipedAngleListener(PipedInputStream in) throws IOException{
		mPipedOutput = new PipedOutputStream(in);
	}
	@Override
	public void onAngleInput(byte[] buffer) {
		try {
			mPipedOutput.write(ByteBuffer.allocate(4).putInt(200).array());
			mPipedOutput.write(new byte[]{0,0,buffer[0],buffer[1],0,0,0,0,0,0});
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStart() {
		try {
			mPipedOutput.write(ByteBuffer.allocate(2).putShort((short)200).array());
			mPipedOutput.write(255);
			mPipedOutput.write(">".getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onStop() {
		try {
			mPipedOutput.write(Protocol.PACKET_FLOW_END);
			mPipedOutput.flush();
			close();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	@Override
	public void close() throws IOException {
		mPipedOutput.close();
		
	}

}
