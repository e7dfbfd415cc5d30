package somo.core.web;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.TripServer;

/** The stand-in web server of the tests, on port 80 of this machine, as the app's addresses name no port. */
public final class WebHost {

	private WebHost() {
	}

	public static TripServer start() throws IOException {
		File firmware = Files.createTempDirectory("firmware").toFile();
		File std = new File(firmware, "STD");
		std.mkdirs();
		Files.write(new File(std, "4.6.170315.hex").toPath(), new byte[4096]);
		Files.write(new File(std, "4.5.170101.hex").toPath(), new byte[2048]);
		TripServer server = new TripServer(80, firmware);
		server.addTrainingPeaksAccount("rider", "secret");
		return server;
	}
}
