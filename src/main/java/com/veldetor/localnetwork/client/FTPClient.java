/*
 * Uploads a batch of files over FTP in one session, logging in with the client name as both user
 * and password and storing each file under a folder of that name. A refused login or failed store
 * throws IOException, and the connection is closed in every case.
 */
package com.veldetor.localnetwork.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import com.veldetor.localnetwork.server.Server;

/**
 * Sends log files to the coach's FTP receiver on {@link Server#FTP_SYNC_PORT}, into a folder named
 * after the athlete.
 */
public class FTPClient {

	public static void sendFiles(String clientName, File[] files, String serverIp) throws IOException {
		org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();
		ftp.connect(serverIp, Server.FTP_SYNC_PORT);
		try {
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(clientName, clientName)) {
				throw new IOException("FTP refused: " + ftp.getReplyString());
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			// The result is not checked, so a folder that already exists does not stop the stores.
			ftp.makeDirectory(clientName);
			for (File f : files) {
				InputStream in = new FileInputStream(f);
				try {
					if (!ftp.storeFile(clientName + "/" + f.getName(), in)) {
						throw new IOException("FTP store of " + f.getName() + " failed: " + ftp.getReplyString());
					}
				} finally {
					in.close();
				}
			}
			ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}
}
