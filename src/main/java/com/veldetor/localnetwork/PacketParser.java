/*
 * Converts telemetry to and from a comma-separated line that starts with the "data" header.
 * buildPacket reads 14 current values from Protocol in a fixed order. parsePacket splits a
 * received line and writes the same 14 positions into a DataLogItem, so the field order in both
 * methods must stay in step.
 */
package com.veldetor.localnetwork;

import somo.common.Protocol;
import somo.common.data.DataLogItem;
import somo.common.data.LocationData;

public class PacketParser {

	
	public String buildPacket() {
		String packet = ConnectionHandler.PACKET_HEADER_DATA + Protocol.getTime() + "," + 
				Protocol.getExactTimer() + "," + 
				Protocol.getCoordinate() + "," + 
				Protocol.getDistance() + "," + 
				Protocol.getVelocity() + "," + 
				Protocol.getAcceleration() + "," + 
				Protocol.CadenceStats.getCurrentCadence() + "," + 
				Protocol.PowerStats.getCurrentPower() + "," + 
				Protocol.PowerStats.getCurrentGrade() + "," +
				Protocol.getPosition().getLatitude() + "," + 
				Protocol.getPosition().getLongitude() + "," + 
				Protocol.getPosition().getAltitude() + "," + 
				Protocol.getLap() + "," + 
				Protocol.getHeartRate();
		return packet;
	}
	
	public DataLogItem parsePacket(DataLogItem dli, String packet){
		// Drops the 4-character "data" prefix without checking that it is present. Too few fields
		// raise ArrayIndexOutOfBoundsException, and a malformed number raises
		// NumberFormatException.
		String p = packet.substring(ConnectionHandler.PACKET_HEADER_DATA.length());
		String[] data = p.split(",");
		int i = 0;
		
		dli.setTime(Integer.parseInt(data[i++]));
		dli.setTotalTime(Integer.parseInt(data[i++]));
		dli.setDistance(Float.parseFloat(data[i++]));
		dli.setTotalDistance(Float.parseFloat(data[i++]));
		dli.setSpeed(Float.parseFloat(data[i++]));
		dli.setAcceleration(Float.parseFloat(data[i++]));
		dli.setCadence(Integer.parseInt(data[i++]));
		dli.setPower(Float.parseFloat(data[i++]));
		dli.setGrade(Float.parseFloat(data[i++]));
		LocationData l = new LocationData();
		// Java evaluates arguments left to right, so the three i++ reads take latitude, longitude
		// and altitude in order. The time passed in is fixed at 0L.
		l.set(Double.parseDouble(data[i++]), Double.parseDouble(data[i++]), Float.parseFloat(data[i++]), 0L);
		dli.setLocation(l);
		dli.setLap(Integer.parseInt(data[i++]));
		// For a test packet with counter 7 appended, index 13 holds 7, so heart rate becomes 7.
		dli.setHeartRate(Integer.parseInt(data[i++]));
		
		return dli;
	}
}
