/*
 * Drives the panel window end to end through its Swing buttons and text fields, with the working
 * directory as the server folder. serverFolder rebuilds that folder before each test, and launch
 * opens the panel in this JVM. The panel works on its own threads, so tests poll with await for
 * console text, buttons or child processes. A server is found among this JVM's children by a
 * command line ending in nogui. close disposes the panel and ends every child after each test.
 * Downloads go through a local https proxy process that is set as this JVM's proxy and trust
 * store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the panel in the scratch server folder target/server, with the stand-in server of stubs/ as its jar. */
class MinecraftServerControlTest {
	static final String STUB_JAR = System.getProperty("stubJar");
	MinecraftServerControl panel;

	@BeforeEach
	void serverFolder() throws IOException {
		// Deletes everything under the working directory. Reverse order puts each child path
		// before its folder, so every folder is already empty when it is deleted. The empty path
		// of the root itself is skipped, and failed deletes are ignored.
		try (Stream<Path> files = Files.walk(Path.of(""))) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).filter(f -> !f.getPath().isEmpty()).forEach(File::delete);
		}
		Files.createDirectories(Path.of("nscp"));
		// The jar comes from the system property stubJar, so every launch runs that jar unless a
		// test overwrites this file.
		Files.writeString(Path.of("nscp/config.properties"), "user=Steve\njar=" + STUB_JAR + "\n");
		// These values are what the launch test expects the panel to overwrite: max-players 20 and
		// an empty server-ip.
		Files.writeString(Path.of("server.properties"), "motd=A Minecraft Server\nmax-players=20\nserver-ip=\n");
		Files.writeString(Path.of("eula.txt"), "eula=false\n");
	}

	/**
	 * stopServers ends the first proxy again, so only its keystore outlives this step. The trust
	 * store properties set by downloadServer stay set for the whole run.
	 */
	@BeforeAll
	static void trustDownloadServer() throws Exception {
		downloadServer(Files.createTempDirectory("served")); // makes its key, the trust store, before the first https request
		stopServers();
	}

	@AfterEach
	void close() {
		if (panel != null) {
			panel.stopped = true; // the servers ended below end cleanly, and are not to be started again
			panel.dispose();
		}
		// Only the proxy properties are cleared. The trust store ones always point at the same
		// keystore beside the jar.
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		stopServers();
	}

	static void stopServers() {
		// Ends each direct child of this JVM, server or proxy, and joins on each exit before
		// moving to the next.
		ProcessHandle.current().children().forEach(p -> {
			p.destroy();
			p.onExit().join();
		});
	}

	static void await(String what, BooleanSupplier condition) {
		// Polls every 50 ms for up to 20 seconds and fails with the description after that. The
		// condition is checked first, so one that already holds returns at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Searches depth first through nested containers. The root itself is never matched.
	 */
	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Container) {
				found.addAll(find((Container) c, type));
			}
		}
		return found;
	}

	static AbstractButton button(String text) {
		// Searches every open window, so dialogs count too. Only showing buttons match, which is
		// why a hidden Start or Stop button reads as null. Texts must match exactly, including the
		// spaces around them.
		return Arrays.stream(Window.getWindows()).flatMap(w -> find(w, AbstractButton.class).stream())
				.filter(b -> b.isShowing() && b.getText().equals(text)).findFirst().orElse(null);
	}

	static void press(String text) {
		await("button" + text, () -> button(text) != null);
		// The click is queued on the event thread, so press returns before the panel reacts.
		SwingUtilities.invokeLater(button(text)::doClick);
	}

	static MinecraftServerControl launch() {
		MinecraftServerControl.main(new String[0]);
		// Disposed panels of earlier tests can still be listed by getFrames, so isPanel's
		// isShowing check keeps them from matching.
		await("the panel", () -> Arrays.stream(Frame.getFrames()).anyMatch(MinecraftServerControlTest::isPanel));
		try {
			SwingUtilities.invokeAndWait(() -> {}); // the fonts, applied later on the event thread, move the console
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return (MinecraftServerControl) Arrays.stream(Frame.getFrames()).filter(MinecraftServerControlTest::isPanel).findFirst().get();
	}

	static boolean isPanel(Frame frame) {
		return frame instanceof MinecraftServerControl && frame.isShowing();
	}

	JTextPane consolePane() {
		// The console is the first JTextPane in the panel's component tree.
		return find(panel, JTextPane.class).get(0);
	}

	String console() {
		return consolePane().getText();
	}

	void awaitConsole(String text) {
		await("console line " + text, () -> console().contains(text));
	}

	static ProcessHandle server() {
		// Requiring nogui tells the server apart from the proxy child. A missing command line
		// becomes the empty string and never matches.
		return ProcessHandle.current().children().filter(p -> p.isAlive() && p.info().commandLine().orElse("").endsWith("nogui"))
				.findFirst().orElse(null);
	}

	static ProcessHandle awaitNewServer(ProcessHandle old) {
		// old may be null, and then any live server counts as new.
		await("a new server process", () -> server() != null && !server().equals(old));
		return server();
	}

	static String logFile() throws IOException {
		// The name holds today's date as yyyy-MM-dd. A run that crosses midnight therefore reads a
		// different file from the one first written.
		return Files.readString(Path.of("nscp/log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt"));
	}

	static Properties load(String file) throws IOException {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}

	void command(String text) {
		// The command field is the first editable text field; the read-only one shows the
		// connection address. postActionEvent fires its action listeners as Enter would.
		JTextField field = find(panel, JTextField.class).stream().filter(JTextField::isEditable).findFirst().get();
		SwingUtilities.invokeLater(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	ProcessHandle start() {
		press(" Start ");
		// Done! is the line the server prints once it is ready for commands. The process is looked
		// up only after that.
		awaitConsole("Done!");
		return server();
	}

	@Test
	void launchOpensPanelAndSetsProperties() throws Exception {
		panel = launch();
		awaitConsole("Server Control Panel is running.");
		assertEquals("Quill_42's Server Control Panel 1.6", panel.getTitle());
		assertNotNull(panel.getIconImage());
		assertNotNull(button(" Start "));
		assertEquals(null, button(" Stop "));
		String ip = panel.getIP();
		// The connection field shows the address after one leading space.
		assertTrue(find(panel, JTextField.class).stream().anyMatch(f -> f.getText().equals(" " + ip)));
		assertTrue(console().contains("Author: Quill_42"));
		assertTrue(console().contains("Running Java version: " + System.getProperty("java.version")));
		Properties config = load("nscp/config.properties");
		assertEquals("1.6", config.getProperty("version"));
		assertEquals("Steve", config.getProperty("user"));
		Properties server = load("server.properties");
		// The values from serverFolder must now be replaced: max-players 20 by 5, the empty
		// server-ip by getIP's address, and eula false by true.
		assertEquals("5", server.getProperty("max-players"));
		assertEquals(ip, server.getProperty("server-ip"));
		assertTrue(server.getProperty("motd").contains("Steve") && server.getProperty("motd").contains("Panel-1.6"));
		assertEquals("true", load("eula.txt").getProperty("eula"));
	}

	@Test
	void secondAddressLeavesOneAddressForServerIpAndConnection() throws Exception {
		String device = "";
		// Keeps the last interface that is up and not loopback. With none, device stays empty, the
		// ip command fails and the test is skipped.
		for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			device = i.isUp() && !i.isLoopback() ? i.getName() : device;
		}
		assumeTrue(address("add", device), "adding an address to " + device + " needs root");
		try {
			panel = launch();
			awaitConsole("Server Control Panel is running.");
			String ip = load("server.properties").getProperty("server-ip");
			// Even with two addresses on the device, the panel must write a single IPv4 address.
			assertTrue(ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+"), ip);
			assertTrue(find(panel, JTextField.class).stream().anyMatch(f -> f.getText().equals(" " + ip)));
		} finally {
			// Runs in finally, so the added address is removed even when an assertion fails.
			address("del", device);
		}
	}

	static boolean address(String action, String device) {
		try {
			// Only exit code 0 counts as success. Failing to run ip at all also gives false.
			return new ProcessBuilder("ip", "addr", action, "198.51.100.7/32", "dev", device).start().waitFor() == 0;
		} catch (IOException | InterruptedException e) {
			return false;
		}
	}

	@Test
	void missingFilesAskAndGoOnWhenAnsweredNo() throws Exception {
		Files.writeString(Path.of("nscp/config.properties"), "jar=missing.jar\n");
		Files.delete(Path.of("server.properties"));
		Files.delete(Path.of("eula.txt"));
		// Launched on another thread, because launch does not return while the dialogs are open.
		// panel is set from that thread once it does.
		new Thread(() -> panel = launch()).start();
		AbstractButton last = null;
		for (int dialog = 0; dialog < 3; dialog++) {
			AbstractButton answered = last;
			// Waits for a No button other than the one just clicked, because the previous dialog's
			// button can still be showing right after its click. Three dialogs are answered this
			// way.
			await("a dialog", () -> button("No") != null && button("No") != answered);
			last = button("No");
			SwingUtilities.invokeLater(last::doClick);
		}
		await("the panel", () -> panel != null);
		awaitConsole("Attempting to generate necessary files with server start.");
		assertTrue(console().contains("No missing.jar found..."));
		// Answering No leaves both files uncreated.
		assertFalse(new File("server.properties").exists());
		assertFalse(new File("eula.txt").exists());
	}

	@Test
	void startFetchesFilesAndRunsServer() throws Exception {
		Path served = Files.createDirectories(Path.of("served"));
		// The proxy serves files by these names. Their contents are plain text, so the copies can
		// be compared directly.
		for (String name : new String[] { "servericon-scp.png", "worldPoints-v1.6.12-2.jar", "Vault.jar", "BetterEconomy-2.15.jar" }) {
			Files.writeString(served.resolve(name), "bytes of " + name);
		}
		Files.createDirectories(Path.of("plugins"));
		downloadServer(served);
		panel = launch();
		awaitConsole("Server Control Panel is running.");
		// Removes anything fetched at launch, so the files checked below must come from pressing
		// Start.
		for (File f : new File("plugins").listFiles()) {
			f.delete();
		}
		new File("server-icon.png").delete();
		ProcessHandle server = start();
		assertTrue(console().contains("Server started successfully!"));
		// The arguments are checked one by one, with the jar path taken from the config.
		assertEquals(Arrays.asList("-Xmx1024M", "-Xms1024M", "-jar", STUB_JAR, "nogui"), Arrays.asList(server.info().arguments().get()));
		assertNotNull(button(" Stop "));
		assertNotNull(button(" Restart "));
		assertEquals(null, button(" Start "));
		assertEquals("bytes of servericon-scp.png", Files.readString(Path.of("server-icon.png")));
		// Saved names differ from served names, so this also checks the renaming.
		assertEquals("bytes of worldPoints-v1.6.12-2.jar", Files.readString(Path.of("plugins/Quills-Worldpoints.jar")));
		assertEquals("bytes of Vault.jar", Files.readString(Path.of("plugins/Vault.jar")));
		assertEquals("bytes of BetterEconomy-2.15.jar", Files.readString(Path.of("plugins/BetterEco.jar")));
	}

	/** Starts the download stand-in of stubs/ on the folder, as this JVM's https proxy, its key as the trust store. */
	static void downloadServer(Path folder) throws Exception {
		int port;
		// Binding port 0 yields a free port. The socket is closed so the proxy can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The keystore sits beside the jar, so every call and every test uses the same file.
		String keystore = new File(STUB_JAR).getParent() + "/downloads.p12";
		Process process = new ProcessBuilder("java", "-cp", new File(STUB_JAR).getParent() + "/stubs", "DownloadServer",
				String.valueOf(port), folder.toString(), keystore).redirectErrorStream(true).start();
		// Blocks until the proxy prints its first line, which it does after binding, so the proxy
		// is listening before any request.
		process.getInputStream().read();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(port));
		System.setProperty("javax.net.ssl.trustStore", keystore);
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
	}

	@Test
	void failedDownloadsAreReportedAndServerStartsAnyway() throws Exception {
		Files.createDirectories(Path.of("plugins"));
		// The folder is empty, so every download is answered with 404.
		downloadServer(Files.createDirectories(Path.of("empty")));
		panel = launch();
		assertNotNull(start());
		assertTrue(console().contains("failed to get Resources from sources"));
		assertTrue(console().contains("Error downloading the server icon image"));
		assertFalse(new File("server-icon.png").exists());
	}

	@Test
	void startWithoutJarReportsErrorAndKeepsStart() throws Exception {
		panel = launch();
		awaitConsole("Server Control Panel is running.");
		// Set through the panel's shared config after launch, so only Start meets the missing jar.
		MinecraftServerControl.config.setString("jar", "missing.jar");
		press(" Start ");
		awaitConsole("Error: The missing.jar file does not exist in the directory.");
		// Lets queued event-thread work finish before the buttons are checked.
		SwingUtilities.invokeAndWait(() -> {});
		assertFalse(console().contains("Server started successfully!"));
		assertNotNull(button(" Start "));
		assertEquals(null, button(" Stop "));
		assertEquals(null, server());
	}

	@Test
	void serverOutputIsColouredByKeywordAndLogged() throws Exception {
		panel = launch();
		start();
		// Lines and colours are paired by index. Each say makes the server print [Server] and the
		// line, and the first character of that text is checked for its foreground.
		String[] lines = { "WARN a", "ERROR b", "Enabling c", "Steve logged in", "made a challenge", "made an advancement", "plain" };
		Color[] colours = { Color.ORANGE, Color.RED, Color.GREEN, Color.CYAN, Color.MAGENTA, Color.PINK, Color.LIGHT_GRAY };
		for (String line : lines) {
			command("say " + line);
		}
		awaitConsole("[Server] plain");
		StyledDocument doc = consolePane().getStyledDocument();
		for (int i = 0; i < lines.length; i++) {
			int at = console().indexOf("[Server] " + lines[i]);
			Element run = doc.getCharacterElement(at);
			assertEquals(colours[i], StyleConstants.getForeground(run.getAttributes()), lines[i]);
		}
		String log = logFile();
		assertTrue(log.contains("[Server] made an advancement"));
		assertTrue(log.contains("Server started successfully!"));
	}

	@Test
	void commandsGoToTheRunningServerOnly() {
		panel = launch();
		awaitConsole("Server Control Panel is running.");
		// Sent before Start, so the panel must refuse it rather than queue it.
		command("say early");
		awaitConsole("Server is not running. Command not sent: say early");
		start();
		command("say hello");
		awaitConsole("Command sent: say hello");
		awaitConsole("[Server] hello");
	}

	@Test
	void stopEndsServerAndShowsStart() throws Exception {
		panel = launch();
		ProcessHandle server = start();
		press(" Stop ");
		// The kick message carries the panel version and the host name from the config.
		awaitConsole("Command sent: kick @a NSCP Panel Host shut down. | NSCP version: 1.6 | Host: Steve");
		await("the server's end", () -> !server.isAlive());
		assertNotNull(button(" Start "));
		assertEquals(null, button(" Stop "));
		// Gives any automatic restart two seconds to appear before checking that none did.
		Thread.sleep(2000);
		assertEquals(null, server(), "no restart after Stop");
	}

	@Test
	void restartReplacesRunningServerOrStartsOne() {
		panel = launch();
		awaitConsole("Server Control Panel is running.");
		ProcessHandle first = start();
		press(" Restart ");
		ProcessHandle second = awaitNewServer(first);
		assertFalse(first.isAlive());
		second.destroy();
		second.onExit().join();
		// With no live server, Restart starts one instead of replacing one.
		press(" Restart ");
		awaitConsole("Server is not running. Starting now...");
		awaitNewServer(second);
	}

	@Test
	void crashedServerIsStartedAgain() {
		panel = launch();
		ProcessHandle server = start();
		// The kill yields a nonzero exit code, which the panel treats as a stop to recover from.
		server.destroyForcibly();
		awaitConsole("Server stopped with exit code 137. Attempting to restart...");
		awaitNewServer(server);
	}

	@Test
	void addressChangeStopsServerAndRestartsWithNewAddress() throws Exception {
		panel = launch();
		ProcessHandle server = start();
		// Makes the file, the connection field and the panel's connection all say old. Then one
		// pass of loop() runs directly on this thread.
		Files.writeString(Path.of("server.properties"), "server-ip=old\n");
		JTextField connectionField = find(panel, JTextField.class).stream().filter(f -> !f.isEditable()).findFirst().get();
		SwingUtilities.invokeAndWait(() -> connectionField.setText(" old"));
		panel.connection = "old";
		panel.loop().run();
		awaitConsole("Command sent: kick @a Host IP changed");
		awaitConsole("Command sent: stop");
		awaitConsole("Server stopped with exit code 0. Attempting to restart...");
		awaitNewServer(server);
		// After the restart, all three hold getIP's value again.
		assertEquals(panel.getIP(), panel.connection);
		assertEquals(" " + panel.getIP(), connectionField.getText());
		assertEquals(panel.getIP(), load("server.properties").getProperty("server-ip"));
	}

	/** Runs main below in a child JVM in the server folder; returns its exit code and output. */
	static String child(String button) throws Exception {
		// A separate JVM runs this class's main, so System.exit there does not end the test run.
		// Its output goes to child.txt in the server folder.
		Process child = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "MinecraftServerControlTest", button)
				.redirectErrorStream(true).redirectOutput(new File("child.txt")).start();
		// A child still running after 30 seconds is killed. The second waitFor then returns its
		// exit code, which starts the result, followed by a newline.
		if (!child.waitFor(30, TimeUnit.SECONDS)) {
			child.destroyForcibly();
		}
		return child.waitFor() + "\n" + Files.readString(Path.of("child.txt"));
	}

	/** Opens the panel, presses the button, then prints the server's pid and exits with 3. */
	public static void main(String[] args) {
		MinecraftServerControl.main(args);
		// Runs in the child JVM. args[0] is the text of the button to press.
		press(args[0]);
		await("the server", () -> server() != null);
		System.out.println("server pid " + server().pid());
		// Exit code 3 shows the child reached this point, as opposed to the panel ending the JVM
		// itself.
		System.exit(3);
	}

	@Test
	void missingJarAnsweredYesClosesPanel() throws Exception {
		Files.writeString(Path.of("nscp/config.properties"), "jar=missing.jar\n");
		String out = child("Yes");
		// Exit 0 with no pid means the panel ended the JVM after Yes, before any server started.
		assertTrue(out.startsWith("0\n"), out);
		assertFalse(out.contains("server pid"));
	}

	@Test
	void exitingPanelStopsServer() throws Exception {
		String out = child(" Start ");
		assertTrue(out.startsWith("3\n"), out);
		// Takes the digits after "server pid" from the child's output. That server must end once
		// the child has exited.
		long serverPid = Long.parseLong(out.replaceAll("(?s).*server pid (\\d+).*", "$1"));
		await("the server's end", () -> ProcessHandle.of(serverPid).filter(ProcessHandle::isAlive).isEmpty());
		String log = logFile();
		// Both lines come from the panel's log, so the panel itself sent stop and saw the
		// shutdown.
		assertTrue(log.contains("cleanup has completed, shutdown complete."));
		assertTrue(log.contains("Command sent: stop"));
	}

	@Test
	void fontFileInServerFolderIsUsed() throws Exception {
		// nscp/minecraft.ttf is where the panel picks up its font. The copy throws if this system
		// font is not installed.
		Files.copy(Path.of("/usr/share/fonts/truetype/dejavu/DejaVuSerif.ttf"), Path.of("nscp/minecraft.ttf"), StandardCopyOption.REPLACE_EXISTING);
		panel = launch();
		await("the console font", () -> consolePane().getFont().getFamily().equals("DejaVu Serif"));
		assertEquals("DejaVu Serif", button(" Start ").getFont().getFamily());
	}
}
