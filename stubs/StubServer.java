// Stand-in for the Minecraft server jar that the panel runs as `java -jar <jar> nogui`.
// It is not a game server: it keeps eula.txt and server.properties, prints log lines in the
// server's format, answers the commands on its standard input, and exits 0 on "stop" and on SIGTERM.
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class StubServer {
	static void log(String message) {
		System.out.println("[" + new SimpleDateFormat("HH:mm:ss").format(new Date()) + "] [Server thread/INFO]: " + message);
	}

	static Properties load(File file, String... defaults) throws IOException {
		Properties properties = new Properties();
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			}
		} else {
			for (int i = 0; i < defaults.length; i += 2) {
				properties.setProperty(defaults[i], defaults[i + 1]);
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				properties.store(out, null);
			}
		}
		return properties;
	}

	public static void main(String[] args) throws Exception {
		Properties eula = load(new File("eula.txt"), "eula", "false");
		Properties server = load(new File("server.properties"), "motd", "A Minecraft Server", "max-players", "20", "server-ip", "");
		log("Starting minecraft server");
		if (!"true".equals(eula.getProperty("eula"))) {
			log("You need to agree to the EULA in order to run the server. Go to eula.txt for more info.");
			System.exit(1);
		}
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			log("Stopping the server");
			Runtime.getRuntime().halt(0);
		}));
		log("Loading properties, motd: " + server.getProperty("motd"));
		// The port is fixed at 25565 here. The real server takes it from server-port in
		// server.properties, where 25565 is only the default.
		log("Starting Minecraft server on " + server.getProperty("server-ip") + ":25565");
		log("Max players: " + server.getProperty("max-players"));
		log("Done! For help, type \"help\"");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.equals("stop")) {
				log("Stopping the server");
				log("Saving worlds");
				Thread.sleep(500);
				System.exit(0);
			} else if (line.startsWith("kick ")) {
				log("Kicked " + line.substring(5));
			} else if (line.startsWith("say ")) {
				log("[Server] " + line.substring(4));
			} else {
				log("Unknown or incomplete command: " + line);
			}
		}
	}
}
