package com.veldetor.localnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The library's main() programs as the README runs them: the coach and the phone are two hosts
 * of their own, network namespaces joined by a veth pair, so no datagram leaves this machine.
 */
public class MainProgramsTest {

	static final String GROUP = "239.255.77.1";
	/**
	 * The process id keeps namespace names apart when several test JVMs run on one machine.
	 */
	final String coachNs = "vc-coach-" + ProcessHandle.current().pid();
	final String phoneNs = "vc-phone-" + ProcessHandle.current().pid();
	/**
	 * Every started program, killed in close() whether or not the test passed.
	 */
	final List<Process> programs = new ArrayList<Process>();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Waits for the command and asserts exit code 0, so a host without the rights to run ip netns
	 * fails in setup with the command in the message.
	 */
	static void run(String... command) throws Exception {
		Process p = new ProcessBuilder(command).inheritIO().start();
		assertEquals(Arrays.toString(command), 0, p.waitFor());
	}

	@Before
	public void hosts() throws Exception {
		run("ip", "netns", "add", coachNs);
		run("ip", "netns", "add", phoneNs);
		// pid % 100000 keeps the interface name within Linux's 15-character limit: pid 1234567
		// gives vcc34567 and vcp34567, each end created directly in its namespace.
		run("ip", "link", "add", "vcc" + ProcessHandle.current().pid() % 100000, "netns", coachNs, "type", "veth",
				"peer", "name", "vcp" + ProcessHandle.current().pid() % 100000, "netns", phoneNs);
		host(coachNs, "vcc", "10.201.0.1/24");
		host(phoneNs, "vcp", "10.201.0.2/24");
	}

	/**
	 * The device name is rebuilt from the same pid rule as in hosts(), so it must stay in step
	 * with it.
	 */
	void host(String ns, String link, String address) throws Exception {
		String dev = link + ProcessHandle.current().pid() % 100000;
		run("ip", "-n", ns, "link", "set", "lo", "up");
		run("ip", "-n", ns, "addr", "add", address, "dev", dev);
		run("ip", "-n", ns, "link", "set", dev, "up");
		run("ip", "-n", ns, "route", "add", "224.0.0.0/4", "dev", dev);
	}

	@After
	public void close() throws Exception {
		for (Process p : programs) {
			// Each process is waited on after the kill, so none still holds its namespace when the
			// namespace is deleted.
			p.destroyForcibly().waitFor();
		}
		run("ip", "netns", "del", coachNs);
		run("ip", "netns", "del", phoneNs);
	}

	/** Starts a main() program on a host, its output to a file. */
	File start(String ns, String... programAndArgs) throws IOException {
		// Surefire's test classpath is preferred, falling back to this JVM's classpath, so the
		// child sees the test classes as well.
		String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		// The child JVM runs inside the namespace, and system properties give it the multicast
		// group and the coach's address on the veth.
		List<String> command = new ArrayList<String>(Arrays.asList("ip", "netns", "exec", ns,
				System.getProperty("java.home") + "/bin/java", "-cp", cp, "-Dlocalnetwork.group=" + GROUP, "-Dlocalnetwork.server=10.201.0.1"));
		command.addAll(Arrays.asList(programAndArgs));
		File out = folder.newFile();
		// stderr is merged into the file, so until() also sees stack traces.
		programs.add(new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start());
		return out;
	}

	/**
	 * Rereads the whole file every 200 ms and fails after 120 s, showing the output gathered so
	 * far.
	 */
	static void until(File out, String text) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (!new String(Files.readAllBytes(out.toPath())).contains(text)) {
			assertTrue("no \"" + text + "\" in:\n" + new String(Files.readAllBytes(out.toPath())), System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void theClientFindsTheAnnouncedCoachSendsItsDataAndSyncsItsLog() throws Exception {
		File logs = folder.newFolder("logs");
		File server = start(coachNs, "com.veldetor.localnetwork.ServerIntegrationTest");
		File receiver = start(coachNs, "standin.CoachReceiver", logs.getPath());
		until(receiver, "keeping logs");
		File client = start(phoneNs, "com.veldetor.localnetwork.ClientIntegrationTest", "alice", "42");
		until(client, "Server discovered! VC_COACH_testme@10.201.0.1");
		until(server, "connected():42, alice");
		until(server, "messageReceived(): 42, data");
		// the coach asks for the logs on its third message; the client sends its file
		until(client, "SYNC to run name alice");
		long end = System.currentTimeMillis() + 30000;
		// list() is null while the folder does not exist yet, so both null and empty mean no log
		// has arrived; this wait is 30 s.
		while (new File(logs, "alice").list() == null || new File(logs, "alice").list().length == 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
		}

		File quiet = start(phoneNs, "com.veldetor.localnetwork.ClientIntegrationTestWithoutSend");
		until(quiet, "Server discovered! VC_COACH_testme@10.201.0.1");
		until(quiet, "messageReceived(): , id");
	}

	@Test
	public void theAppOnThePhonesHostFindsTheAnnouncedCoachAndConnects() throws Exception {
		// the app runs under Robolectric on the phone's host, as surefire runs it here
		File app = start(phoneNs, "-Drobolectric.usePreinstrumentedJars=false", "org.junit.runner.JUnitCore",
				"somo.android.coach.FindCoachOnTheNetwork");
		// start() has just added the app's process, so it is the last one in the list.
		Process p = programs.get(programs.size() - 1);
		// the coach announces itself once the app's first search has found none
		until(app, "no coach announced");
		File server = start(coachNs, "com.veldetor.localnetwork.ServerIntegrationTest");
		// JUnitCore's main exits with 0 only when every test passed, so the exit code carries the
		// app test's result, with its output as the message.
		assertTrue("the app's run took too long", p.waitFor(180, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(new String(Files.readAllBytes(app.toPath())), 0, p.exitValue());
		until(server, "connected():");
	}

	@Test
	public void theSimpleClientTalksToTheSimpleServerOnItsHost() throws Exception {
		File server = start(coachNs, "com.veldetor.localnetwork.SimpleServerTest");
		// The client starts one second after the server, with no server output awaited first.
		Thread.sleep(1000);
		File client = start(coachNs, "com.veldetor.localnetwork.SimpleClientTest");
		until(server, ", testClient");
		until(server, "testmessage2");
		until(client, "SYNC#8-8-2011#9-9-2011");
	}
}
