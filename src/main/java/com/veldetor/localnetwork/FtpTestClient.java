package com.veldetor.localnetwork;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import com.veldetor.localnetwork.client.FTPClient;

/**
 * Test helper of the client programs: sends one small ride log to the coach's receiver, on the
 * host named by the system property "localnetwork.server" (localhost by default).
 */
public class FtpTestClient {

	public static void sendFile(String clientName) throws IOException {
		File dir = new File(System.getProperty("java.io.tmpdir"), "ftptest-" + clientName);
		dir.mkdirs();
		File log = new File(dir, new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()) + "001_rdc.csv");
		try (FileWriter w = new FileWriter(log)) {
			w.write("time,distance,speed\n1000,10.0,36.0\n");
		}
		FTPClient.sendFiles(clientName, new File[] {log}, System.getProperty("localnetwork.server", "localhost"));
	}
}
