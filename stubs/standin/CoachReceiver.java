/*
 * Stand-in for the coach's log receiver (the coach is another device, not in this project): the
 * Apache FtpServer library on the coach's sync port, where each athlete logs in with his name as
 * name and password, as the app's FTPClient does, and the logs he sends are kept under
 * <folder>/<name>/. Run: java standin.CoachReceiver <folder>.
 */
package standin;

import java.io.File;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.AbstractUserManager;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import com.veldetor.localnetwork.server.Server;

public class CoachReceiver {

	/** Starts the receiver on the coach's sync port, keeping logs under the folder. */
	public static FtpServer start(final File folder) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(Server.FTP_SYNC_PORT);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new AbstractUserManager() {
			@Override
			public User authenticate(Authentication a) throws AuthenticationFailedException {
				if (a instanceof UsernamePasswordAuthentication) {
					UsernamePasswordAuthentication up = (UsernamePasswordAuthentication) a;
					if (up.getUsername() != null && up.getUsername().equals(up.getPassword())) {
						return getUserByName(up.getUsername());
					}
				}
				throw new AuthenticationFailedException("athlete name and password differ");
			}

			@Override
			public User getUserByName(String name) {
				BaseUser user = new BaseUser();
				user.setName(name);
				folder.mkdirs();
				user.setHomeDirectory(folder.getAbsolutePath());
				user.setAuthorities(Arrays.<Authority>asList(new WritePermission(), new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
				return user;
			}

			@Override
			public String[] getAllUserNames() {
				return new String[0];
			}

			@Override
			public void delete(String name) {
			}

			@Override
			public void save(User user) {
			}

			@Override
			public boolean doesExist(String name) {
				return true;
			}
		});
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(new File(args.length > 0 ? args[0] : "coach-logs"));
		System.out.println("CoachReceiver: keeping logs on port " + Server.FTP_SYNC_PORT);
	}
}
