/*
 * JUnit tests for PacketParser against the Protocol state. One test sets values through Protocol's
 * static calls, builds a packet and compares it with the expected comma-separated text. The other
 * parses that same text into a DataLogItem and checks each field. setUp resets Protocol and its
 * stats before each test, so values from one test do not carry into the next.
 */
package com.veldetor.localnetwork;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import somo.common.Protocol;
import somo.common.data.DataLogItem;

public class PacketParserTest {

	protected static final long TIME = 1001;
	protected static final long TOTAL_TIME = 0;
	protected static final float DISTANCE = 1.2f;
	protected static final float TOTAL_DISTANCE = 148.2f;
	protected static final float SPEED = 11.1f;
	protected static final float ACCELERATION = -2.78f;
	protected static final int CADENCE = 0;
	protected static final float POWER = 13f;
	protected static final float GRADE = 12f;
	protected static final double LATITUDE = 33.433;
	protected static final double LONGITUDE = 123.34;
	protected static final float ALTITUDE = 14f;
	protected static final byte LAP = 11;
	protected static final byte HEART_RATE = 81;

	/**
	 * Tolerance for float and double fields; 1.2f widened to double is about 1.2000000477, well
	 * within 1e-4 of 1.2.
	 */
	protected static final double DELTA = 1e-4;
	
	protected PacketParser parser;
	
	@Before
	public void setUp() throws Exception {
		parser = new PacketParser();
		Protocol.reset();
		Protocol.resetStats();
	}

	@Test
	public void testBuildPacket() {
		Protocol.setTime(TIME);
		Protocol.setCoordinate(DISTANCE);
		// The expected packet holds TOTAL_DISTANCE itself, so this one increment after setUp's
		// reset must give a total of 148.2.
		Protocol.incrementDistance(TOTAL_DISTANCE);
		Protocol.setVelocity(SPEED);
		Protocol.setAcceleration(ACCELERATION);
		Protocol.CadenceStats.setCurrentCadence(CADENCE);
		Protocol.PowerStats.update(POWER, GRADE);
		Protocol.setPosition(LATITUDE, LONGITUDE, ALTITUDE, 0L);
		Protocol.setLap(LAP);
		Protocol.setHeartRate(HEART_RATE);
		
		String packet = parser.buildPacket();
		// With these constants the expected text is
		// "data1001,0,1.2,148.2,11.1,-2.78,0,13.0,12.0,33.433,123.34,14.0,11,81". The time follows
		// "data" with no comma, and float values such as 13f print as "13.0".
		String shouldBe = "data"+TIME+","+CADENCE+","+DISTANCE+","+TOTAL_DISTANCE+","+SPEED+","+ACCELERATION+","+CADENCE+","+POWER+","+GRADE+","+LATITUDE+","+LONGITUDE+","+ALTITUDE+","+LAP+","+HEART_RATE;
		Assert.assertEquals(packet, shouldBe);
	}

	@Test
	public void testParsePacket() {
		String packet = "data"+TIME+","+CADENCE+","+DISTANCE+","+TOTAL_DISTANCE+","+SPEED+","+ACCELERATION+","+CADENCE+","+POWER+","+GRADE+","+LATITUDE+","+LONGITUDE+","+ALTITUDE+","+LAP+","+HEART_RATE;
		DataLogItem li = new DataLogItem();
		// parsePacket returns the item it filled, and that return value is what is checked below.
		li = parser.parsePacket(li, packet);
		Assert.assertEquals(TIME, li.getTime());
		Assert.assertEquals(TOTAL_TIME, li.getTotalTime());
		Assert.assertEquals(DISTANCE, li.getDistance(), DELTA);
		Assert.assertEquals(TOTAL_DISTANCE, li.getTotalDistance(), DELTA);
		Assert.assertEquals(SPEED, li.getSpeed(), DELTA);
		Assert.assertEquals(ACCELERATION, li.getAcceleration(), DELTA);
		// Cadence, lap and heart rate are whole-number fields and are compared exactly, with no
		// delta.
		Assert.assertEquals(CADENCE, li.getCadence());
		Assert.assertEquals(GRADE, li.getGrade(), DELTA);
		Assert.assertEquals(POWER, li.getPower(), DELTA);
		Assert.assertEquals(LATITUDE, li.getLocation().getLatitude(), DELTA);
		Assert.assertEquals(LONGITUDE, li.getLocation().getLongitude(), DELTA);
		Assert.assertEquals(ALTITUDE, li.getLocation().getAltitude(), DELTA);
		Assert.assertEquals(LAP, li.getLap());
		Assert.assertEquals(HEART_RATE, li.getHeartRate());
		
	}

}
