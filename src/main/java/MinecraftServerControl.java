/*
 * Runs a game-server jar as a child Java process from a Swing window and shows that process's
 * output in a colored console. The constructor loads configuration and the icon, builds and styles
 * the components, rewrites the property files, then checks for the jar and server.properties.
 * startServer launches the process and hands its merged output to a reader thread, which colors
 * each line by keyword. A monitor thread restarts the server after an exit it did not expect, and
 * a task every two seconds stops the server when the machine's IPv4 address changes. Each console
 * message is also appended to a daily log file under nscp.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class MinecraftServerControl extends JFrame {
	/**
	 * Single-thread scheduler used only by startPeriodicTask to run the address check in loop().
	 */
	private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
	/**
	 * Stays null until the first start, so the address check is scheduled at most once per window
	 * and is never cancelled.
	 */
	private ScheduledFuture<?> periodicTask;
	private JButton startButton;
	private JButton stopButton;
	private JButton restartButton;
	private JTextPane consoleArea;
	/**
	 * The current child process; each start replaces it, and the monitor thread compares against
	 * it to ignore exits of older processes.
	 */
	private Process serverProcess;
	private JTextField commandField;
	private JTextField connectionField;
	/**
	 * Set before a deliberate stop so the monitor thread does not restart the server; startServer
	 * clears it just before launching a new process.
	 */
	boolean stopped = false;
	private InputStream fallback;
	public String version;
	public static Configuration config;
	public String user;
	public BufferedImage img;
	/**
	 * Last IPv4 address seen; loop() compares it with getIP() every two seconds and stores the new
	 * value after a change.
	 */
	public String connection;
	

	/**
	 * Order matters: connection and img must be set before createGUI and setApplicationIcon read
	 * them, and the file checks run last so their dialogs appear once the components exist. Any
	 * exception while building the GUI prints its message and ends the JVM with status 404.
	 */
	public MinecraftServerControl() throws IOException {
		config = new Configuration();
		config.setString("version", "1.6");
		version = config.getString("version", "1.6");
		user = config.getString("user", System.getProperty("user.name"));
		connection = getIP();
		// This runs outside the try below, so a failure to read the icon resource leaves the
		// constructor before any component is built.
		img = ImageIO.read(getClass().getResourceAsStream("/nscp/server-icon.png"));
		// The nscp directory holds the daily log files that toLogFile appends to.
		if(!resources()) {
			new File("nscp").mkdir();
		}
		try {
		createGUI();
		applyFonts();
		addActionEvents();
		setApplicationIcon();
		setProperties();
		stopButton.setVisible(false);
		restartButton.setVisible(false);
		startButton.setVisible(true);
		}catch (Exception e){
			System.out.println("ERROR\n"+e.getMessage()+"\n"+e.getCause());
			System.exit(404);
		}
		checkFilesAndStartServer();
		
	}
	/**
	 * Runs loop() at once and then every two seconds; the null check keeps later starts and
	 * restarts from adding another schedule.
	 */
	private void startPeriodicTask() {
		if (periodicTask == null) {
			periodicTask = executorService.scheduleAtFixedRate(loop(), 0, 2, TimeUnit.SECONDS);
		}
	}
	/**
	 * The jar name comes from the "jar" setting, with server.jar as the default. Either missing
	 * file opens handleMissingFile, which may end the JVM. The one-second sleep at the end blocks
	 * the calling thread, which is the Swing event thread when the constructor is run from main.
	 */
	private void checkFilesAndStartServer() {
	    try {
	    	File jarFile = new File(config.getString("jar", "server.jar"));
	    	File propertiesFile = new File("server.properties");
	        // Check if the jar file exists, if not, display a confirmation dialog
	        if (!jarFile.exists()) {
	            handleMissingFile(String.valueOf(jarFile), jarFile);
	        }
	        // Check if the server.properties file exists, if not, prompt for closing or starting with error
	        if (!propertiesFile.exists()) {
	            handleMissingFile("server.properties", propertiesFile);
	        } else {
	            sendToConsoleAlt2("Running Java version: " + System.getProperty("java.version"));
	        }
	    } catch(Exception e) {
	        JOptionPane.showMessageDialog(this, "Server Control Panel Could not start.\n Error:" +e.getMessage());
	    }
	    // The hook runs on any JVM exit, including closing the window through EXIT_ON_CLOSE or a
	    // System.exit call, and stops the child process through performCleanup.
	    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
	        sendToConsole("Shutdown hook is running!");
	        performCleanup();
	        sendToConsoleAlt2("Cleanup completed successfully.");
	    }));
	    sendToConsole("Quill_42's Server Control Panel is running.");
	    try {
	        Thread.sleep(1000);
	    } catch (InterruptedException e) {
	        sendToConsoleAlt("Thread was interrupted: " + e.getMessage());
	    }
	}
	/**
	 * Yes ends the JVM with status 0. No on the jar just returns. No on server.properties asks a
	 * second time, and a second No starts the server when the jar exists, so that the server can
	 * write a fresh properties file. For example, with both files missing and No chosen each time,
	 * the jar check at 151 fails and only a red message is shown.
	 */
	private void handleMissingFile(String fileName, File file) throws IOException {
	    int response = JOptionPane.showConfirmDialog(this,
	            "Error: The " + fileName + " file does not exist in the directory:\n" + System.getProperty("user.dir") + "/" + file + "\n\nWould you like to close Quills Server Control Panel?",
	            "NSCP Error",
	            JOptionPane.YES_NO_OPTION,
	            JOptionPane.ERROR_MESSAGE);
	    if (response == JOptionPane.YES_OPTION) {
	        System.exit(0);
	    } else {
	        // If the missing file is server.properties, prompt for closing or starting the server to regenerate it
	        if (fileName.equals("server.properties")) {
	            response = JOptionPane.showConfirmDialog(this,
	                    "Error: The server.properties file does not exist in the directory:\n" + System.getProperty("user.dir") + "/" + file + "\n\nWould you like to close Quills Server Control Panel? \n" +
	                            "If NO you may start the server to regenerate a properties file and try again.",
	                    "NSCP Error",
	                    JOptionPane.YES_NO_OPTION,
	                    JOptionPane.ERROR_MESSAGE);
	            if (response == JOptionPane.YES_OPTION) {
	                System.exit(0);
	            } else {
	                sendToConsoleAlt2("Running Java version: " + System.getProperty("java.version"));
	                sendToConsole("Attempting to generate necessary files with server start.");
	                if(new File(config.getString("jar", "server.jar")).exists()) {
	                	startServer();
	                }else {
	                	sendToConsoleAlt("No " + config.getString("jar", "server.jar") + " found...\n referring to fallback 1.20.4-paper not enabled");
	                }
	            }
	        }
	    }
	}


	/**
	 * img is null when ImageIO found no reader for the resource, and then the window keeps its
	 * default icon.
	 */
	private void setApplicationIcon() {
		if (img != null) {
			setIconImage(new ImageIcon(img).getImage());
			revalidate();
			repaint();
			log("Icon successfully set from static source");
			sendToConsoleAlt2("Icon probably unsuccessfully set from static source");
		} else {
			log("Could not read icon image from stream: " + img);
			sendToConsoleAlt("Could not read icon image from stream");
		}
	}

	/**
	 * Builds the window on the Swing event thread; an IOException from the constructor is rethrown
	 * unchecked and the window is not shown.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> {
			MinecraftServerControl control = null;
			try {
				control = new MinecraftServerControl();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			control.setVisible(true);
		});
	}

	private void createGUI() {
		setTitle("Quill_42's Server Control Panel " + version);
		setSize(600, 400);
		setLocationRelativeTo(null);
		// Closing the window exits the JVM, which runs the shutdown hook registered in
		// checkFilesAndStartServer.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout(15, 15));
		// Panel for buttons
		JPanel buttonPanel = new JPanel(new FlowLayout());

		startButton = new JButton(" Start ");
		startButton.setForeground(Color.black);
		startButton.setBackground(Color.GREEN);
		startButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Each setBorder call replaces the previous border, so only the last call on a component
		// counts. That is the two-pixel line border for Start and the bevel border for Stop,
		// Restart and the connection field. setBorderPainted(false) hides the border on the three
		// buttons.
		startButton.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		startButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.BLACK, Color.WHITE));
		startButton.setOpaque(true);
		startButton.setBorderPainted(false);
		startButton.setBorder(BorderFactory.createLineBorder(Color.BLACK, 2));

		stopButton = new JButton(" Stop ");
		stopButton.setForeground(Color.BLACK);
		stopButton.setBackground(Color.RED);
		stopButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		stopButton.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		stopButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.BLACK, Color.WHITE));
		stopButton.setOpaque(true);
		stopButton.setBorderPainted(false);

		restartButton = new JButton(" Restart ");
		restartButton.setForeground(Color.BLACK);
		restartButton.setBackground(Color.CYAN);
		restartButton.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		restartButton.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		restartButton.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.BLACK, Color.WHITE));
		restartButton.setOpaque(true);
		restartButton.setBorderPainted(false);

		// Shows the address found at construction, with a leading space; loop() rewrites it after
		// an address change.
		connectionField = new JTextField(" " + connection);
		connectionField.setForeground(Color.BLACK);
		connectionField.setBackground(Color.PINK);
		connectionField.setEditable(false);
		connectionField.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
		connectionField.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		connectionField.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, Color.BLACK, Color.WHITE));
		connectionField.setOpaque(true);
		// Add buttons to the panel
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(restartButton);
		buttonPanel.add(connectionField);

		consoleArea = new JTextPane();
		consoleArea.setEditable(false);
		consoleArea.setBackground(Color.DARK_GRAY);
		// The round trip through HSB gives the same color as new Color(73, 153, 73).
		float[] hsb = new float[3];
		Color.RGBtoHSB(73, 153, 73, hsb);
		Color customColor = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
		consoleArea.setForeground(customColor);
		consoleArea.setOpaque(true);
		consoleArea.setAutoscrolls(true); // Enable autoscrolling

		add(new JScrollPane(consoleArea), BorderLayout.CENTER);

		commandField = new JTextField();
		// Enter writes the field's text to the server's standard input and clears the field;
		// sendCommand reports the command in red if no server is running.
		commandField.addActionListener(e -> {
			sendCommand(commandField.getText());
			commandField.setText("");
		});
		commandField.setForeground(Color.WHITE);
		commandField.setBackground(Color.GRAY);
		add(commandField, BorderLayout.SOUTH);
		add(consoleArea, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.NORTH);

	}
	/**
	 * True when the font is packaged as a classpath resource under /nscp.
	 */
	public boolean fonts() {
		return getClass().getResourceAsStream("/nscp/minecraft.ttf") != null;
	}
	public void log(String message) {
        // Writes the message to standard output
        System.out.println(message);
    }

	/**
	 * Objects.equals also covers a null field. Because getIP returns "Error" when the interfaces
	 * cannot be listed, such a failure counts as a change unless the stored value is already
	 * "Error".
	 */
	public boolean IPunchanged() {

		return Objects.equals(connection, getIP());
	}
	/**
	 * Queues the restyling on the event thread. The components are hidden, given the terminal font
	 * in bold at 16 or 12 points, then shown again through visibility, which also resets the
	 * buttons to the stopped layout. Each terminalFont call loads and parses the font again.
	 */
	private void applyFonts() {
		if(!resources()) {
			new File("nscp").mkdir();
		}
		if (!fonts()) {
			log("successfully fetched font ttf, setting fonts to buttons, and console");
			SwingUtilities.invokeLater(() -> {
				visibility(false);
				startButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				stopButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				restartButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				consoleArea.setFont(terminalFont().deriveFont(Font.BOLD, 12f));
				commandField.setFont(terminalFont().deriveFont(Font.BOLD, 12f));
				connectionField.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				visibility(true);
			});
		}else {
			log("successfully fetched font ttf, setting fonts to buttons, and console");
			SwingUtilities.invokeLater(() -> {
				visibility(false);
				startButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				stopButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				restartButton.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				consoleArea.setFont(terminalFont().deriveFont(Font.BOLD, 12f));
				commandField.setFont(terminalFont().deriveFont(Font.BOLD, 12f));
				connectionField.setFont(terminalFont().deriveFont(Font.BOLD, 16f));
				visibility(true);
			});
		}
	}

	private void addActionEvents() {
		startButton.addActionListener(e -> startServer());
		stopButton.addActionListener(e -> stopServer());
		restartButton.addActionListener(e -> restartServer());

		// Hide Stop and Restart buttons initially
		stopButton.setVisible(false);
		restartButton.setVisible(false);
		startButton.setVisible(true);
		consoleArea.setVisible(true);
		connectionField.setVisible(true);
		// The banner lines use appendColoredText directly, so, unlike the sendToConsole methods,
		// they are not written to the log file.
		appendColoredText(consoleArea, "                                         ****************************\n", 16,
				Color.CYAN, true, false, false);
		appendColoredText(consoleArea, "                                               Author: Quill_42      \n", 16,
				Color.MAGENTA, true, false, false);
		appendColoredText(consoleArea, "                                         ****************************\n", 16,
				Color.CYAN, true, false, false);
	}

	/**
	 * Runs on the calling thread from the constructor and from each start and restart, so the
	 * downloads below block that thread and are repeated every time. editProperty does nothing
	 * when a file cannot be read, so these calls never create server.properties or eula.txt.
	 */
	private void setProperties() {
		File file = new File("server-icon.png");
		File fileEU = new File("eula.txt");

		// The three plugin downloads share one try, so a failed download skips the downloads after
		// it; each success overwrites its target file.
		if (new File("plugins").exists()) {
			try {
				downloadResource("https://downloads.example/resources/nscp/worldPoints-v1.6.12-2.jar",
						"plugins/Quills-Worldpoints.jar");
				downloadResource("https://downloads.example/resources/nscp/Vault.jar", "plugins/Vault.jar");
				downloadResource("https://downloads.example/resources/nscp/BetterEconomy-2.15.jar",
						"plugins/BetterEco.jar");
			} catch (Exception e) {
				sendToConsoleAlt("failed to get Resources from sources");
			}
		}

		if (!file.exists()) {
			try {
				downloadResource("https://downloads.example/resources/nscp/servericon-scp.png", "server-icon.png");
			} catch (IOException e) {
				sendToConsoleAlt("Error downloading the server icon image: " + e.getMessage());
			}
		}

// Show local IP address
		StringBuilder ipaddress = new StringBuilder();
		try {
			for (NetworkInterface networkInterface : Collections
					.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isLoopback() || !networkInterface.isUp()) {
					continue;
				}
				for (var addr : Collections.list(networkInterface.getInetAddresses())) {
					if (addr.getAddress().length == 4 && ipaddress.length() == 0) {
						ipaddress.append(addr.getHostAddress());
					}
				}
			}
			appendColoredText(consoleArea, " IP: " + ipaddress + "\n", 16, Color.MAGENTA, true, false, true);
		} catch (SocketException e) {
			sendToConsoleAlt("Error getting network interfaces: " + e.getMessage());
		}
		// eula.txt is changed only when it already exists.
		if (fileEU.exists()) {
			editProperty("eula", "true", "eula.txt");
			sendToConsoleAlt2("set eula to true");
		}
		editProperty("max-players", "5", "server.properties");
		editProperty("server-ip", String.valueOf(ipaddress), "server.properties");
		editProperty("motd", "§d§l" + user + "§d's§b Test Server" + "§r" + "\n" + "§aVersion:§e§l Server_Control_Panel"
				+ "-" + version, "server.properties");
	}

	/**
	 * Uses the same selection as setProperties, returning "" when no address qualifies and "Error"
	 * when the interfaces cannot be listed.
	 */
	public String getIP() {
		StringBuilder ipaddress = new StringBuilder();
		try {
			for (NetworkInterface networkInterface : Collections
					.list(NetworkInterface.getNetworkInterfaces())) {
				if (networkInterface.isLoopback() || !networkInterface.isUp()) {
					continue;
				}
				for (var addr : Collections.list(networkInterface.getInetAddresses())) {
					if (addr.getAddress().length == 4 && ipaddress.length() == 0) {
						ipaddress.append(addr.getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			return "Error";
		}
		return String.valueOf(ipaddress);
	}
	/**
	 * The buttons switch to the running layout first and switch back only if the jar is missing,
	 * but the address check is scheduled even then. A missing server.properties only prints a
	 * message, and the launch still goes ahead. The running check comes after setProperties, so
	 * the downloads and property edits happen even when a server is already running.
	 */
	private void startServer() {
		startPeriodicTask();
		startButton.setVisible(false);
	    stopButton.setVisible(true);
	    restartButton.setVisible(true);
	    File jarFile = new File(config.getString("jar", "server.jar"));
	    File propertiesFile = new File("server.properties");
	    // Check if the jar file exists
	    if (!jarFile.exists()) {
	        sendToConsoleAlt("Error: The " + jarFile + " file does not exist in the directory.\n" +
	                System.getProperty("user.dir") + "/" + jarFile);
	        startButton.setVisible(true);
	        stopButton.setVisible(false);
	        restartButton.setVisible(false);
	        return; // Exit the method if the file doesn't exist
	    }

	    // Check if the properties file exists
	    if (!propertiesFile.exists()) {
	        sendToConsoleAlt("Error: The server.properties file does not exist in the directory.\n" +
	                System.getProperty("user.dir") + "/" + propertiesFile);
	    } else {
	        setProperties();
	    }

	    // Check if the server is already running
	    if (serverProcess != null && serverProcess.isAlive()) {
	        sendToConsole("Server is already running!");
	        return;
	    }

	    try {
	        // The java command is resolved through PATH and runs in the panel's working directory
	        // with a fixed 1024 MB heap.
	        ProcessBuilder pb = new ProcessBuilder("java", "-Xmx1024M", "-Xms1024M",
	                "-jar", String.valueOf(jarFile), "nogui");
	        // Merging standard error into standard output lets the one reader thread show both
	        // streams in order.
	        pb.redirectErrorStream(true);
	        // Cleared before start so the new monitor thread does not take the exit for a
	        // deliberate stop.
	        stopped = false;
	        // Refreshing the address here stops loop() from seeing an old value and stopping the
	        // server that was just launched.
	        connection = getIP();
	        serverProcess = pb.start();
	        sendToConsoleAlt2("Server started successfully!");
	        handleServerOutput(serverProcess.getInputStream());
	        monitorServerProcess();

	    } catch (IOException e) {
	        sendToConsoleAlt("Error starting the server: " + e.getMessage());
	    }
	}


	/**
	 * stopped is set before destroy() so the monitor thread skips its restart. When no process is
	 * alive, each sendCommand only prints a red "not running" message. With a live process, the
	 * kick and stop commands are written twice, and destroy() then ends the process without
	 * waiting for it to finish.
	 */
	private void stopServer() {
		sendCommand("kick @a NSCP Panel Host shut down. | NSCP version: " + version + " | Host: " + user);
		startButton.setVisible(true);
		stopButton.setVisible(false);
		restartButton.setVisible(false);
		stopped = true;
		sendCommand("stop");
		log(prefix() + "stopping server");

		if (serverProcess != null) {
			sendCommand("kick @a NSCP Panel Host shut down. | NSCP version: " + version + " | Host: " + user);
			sendCommand("stop");
			serverProcess.destroy();
			log("Server stopped.");
		} else {
			log("Server is not running.");
		}
	}

	

	/**
	 * With a live process this stops it and blocks until it has exited; when called from the
	 * Restart button, that wait is on the Swing event thread. The monitor thread also calls this
	 * method after a crash, and by then the process is dead, so the else branch starts a new one.
	 */
	private void restartServer() {
		startButton.setVisible(false);
		stopButton.setVisible(true);
		restartButton.setVisible(true);

		// Check if the server is running
		if (serverProcess != null && serverProcess.isAlive()) {
			// If running, stop the server and restart
			stopped = true;
			stopServer();
			serverProcess.onExit().join();
			setProperties();
			startServer();
			// startServer has already cleared stopped before launching, so this repeats that
			// state.
			stopped = false;
		} else {
			// If not running, start the server
			sendToConsole("Server is not running. Starting now...");
			startServer();
		}
	}
	public String prefix() {
		return " [NSCP] ";
	}
	
	/**
	 * Each call adds a style named "ColorStyle", replacing the previous style of that name, and
	 * inserts the text at the end of the document. The font family comes from terminalFont, which
	 * loads the font again on each call.
	 */
	private void appendColoredText(JTextPane textPane, String text, int size, Color color, boolean bold,
			boolean italic, boolean underline) {
		StyledDocument doc = textPane.getStyledDocument();

		// Set the color and size of the text
		Style style = textPane.addStyle("ColorStyle", null);
		StyleConstants.setForeground(style, color);
		StyleConstants.setFontFamily(style, terminalFont().getFamily());
		StyleConstants.setFontSize(style, size);
		StyleConstants.setBold(style, bold);
		StyleConstants.setUnderline(style, underline);
		StyleConstants.setItalic(style, italic);

// Insert text into the document with error handling
		try {
			doc.insertString(doc.getLength(), text, style);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}
	}
	/**
	 * One reader thread per process; it ends when readLine returns null after the process closes
	 * its output. The first matching keyword wins, so "Failed to load plugin" contains "plugin"
	 * and is shown orange instead of red. A line containing both WARN and overloaded also takes
	 * the first branch. Each line is handed to the event thread with a leading space.
	 */
	private void handleServerOutput(InputStream inputStream) {
	    // Create a new thread to handle server output
	    new Thread(() -> {
	        // Try-with-resources statement to automatically close the BufferedReader
	        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
	            String line;
	            // Read each line from the server output
	            while ((line = reader.readLine()) != null) {
	                final String message = line;

	                // Check for specific keywords in the message to determine how to handle it
	                if (message.contains("plugin") || message.contains("WARN")) {
	                    SwingUtilities.invokeLater(() -> sendToConsole(" " + message));
	                } else if (message.contains("ERROR") || message.contains("Disabling") || message.contains("Failed")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt(" " + message));
	                } else if (message.contains("Enabling") || message.contains("Enabled") || message.contains("UUID")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt2(" " + message));
	                } else if (message.contains("logged in") || message.contains(" goal")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt3(" " + message));
	                } else if (message.contains(" challenge")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt4(" " + message));
	                } else if (message.contains(" advancement")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt5(" " + message));
	                } else if (message.contains("overloaded")) {
	                    SwingUtilities.invokeLater(() -> sendToConsoleAlt(" " + message));
	                } else {
	                    // If the message doesn't match any specific criteria, log it with the default logging method
	                    SwingUtilities.invokeLater(() -> sendToConsoleLog(" " + message));
	                }
	            }
	        } catch (IOException e) {
	            // If there's an error while reading the server output, append the error message to the console
	            SwingUtilities.invokeLater(() -> sendToConsoleAlt("Error reading server output: " + e.getMessage()));
	        }
	    }).start(); // Start the new thread
	}



	/**
	 * The PrintWriter flushes on each println and is not closed, so the process's standard input
	 * stays open for later commands. The command is echoed in orange only when it was written.
	 */
	private void sendCommand(String command) {
		if (serverProcess != null && serverProcess.isAlive()) {
			PrintWriter writer = new PrintWriter(serverProcess.getOutputStream(), true);
			writer.println(command);
			sendToConsole("Command sent: " + command);
		} else {
			sendToConsoleAlt("Server is not running. Command not sent: " + command);
		}
	}

	/**
	 * Loads, changes and rewrites the whole file. A file that cannot be read is left alone and not
	 * created, and a failed write is ignored. Properties.store drops existing comments, writes a
	 * timestamp comment line and does not keep the original key order.
	 */
	public static void editProperty(String propertyName, String propertyValue, String propertyFile) {
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(propertyFile)) {
			properties.load(in);
		} catch (IOException e) {
			return;
		}

		properties.setProperty(propertyName, propertyValue);

		try (FileOutputStream out = new FileOutputStream(propertyFile)) {
			properties.store(out, null);
		} catch (IOException e) {
		}
	}
	/**
	 * The input stream is opened before the output file, so a failed connection leaves an existing
	 * destination untouched. A failure partway through the copy leaves a partial file, and the
	 * exception goes to the caller. Data is copied in 2 KB chunks.
	 */
	private void downloadResource(String urlString, String destinationPath) throws IOException {
	    URL url = new URL(urlString);
	    URLConnection connection = url.openConnection();

	    log(prefix() + "attempting to download server Resource from " + urlString + "\n");

	    try (InputStream in = connection.getInputStream();
	         FileOutputStream out = new FileOutputStream(destinationPath)) {

	        byte[] buffer = new byte[2048];
	        int bytesRead;
	        while ((bytesRead = in.read(buffer)) != -1) {
	            out.write(buffer, 0, bytesRead);
	        }
	        log("Resource downloaded and saved as " + destinationPath);
	    }
	}

	/**
	 * Runs on the shutdown hook thread during JVM exit, so the console updates here happen off the
	 * event thread.
	 */
	private void performCleanup() {
		startButton.setVisible(false);
		stopButton.setVisible(false);
		restartButton.setVisible(false);

		sendToConsole("Performing cleanup tasks...");
		stopServer();

		sendToConsoleAlt2("cleanup has completed, shutdown complete.");
	}

	/**
	 * The process is copied into a local variable so that this thread keeps waiting on the process
	 * it was started for, even after a later start replaces serverProcess. stopped is checked once
	 * before the wait and again after it.
	 */
	private void monitorServerProcess() {
		Process process = serverProcess;
		new Thread(() -> {
			try {
				if (!stopped) {
					int exitCode = process.waitFor();
					// 143 is the exit code of a process ended by SIGTERM; Stop and Restart end it on purpose
					if (exitCode != 143 && !stopped && process == serverProcess) {
						sendToConsoleAlt("Server stopped with exit code " + exitCode + ". Attempting to restart...");
						// Runs from this background thread; serverProcess is already dead here, so
						// restartServer takes its start branch.
						restartServer();
					}
				}
			} catch (InterruptedException e) {
				sendToConsoleAlt("Server monitoring interrupted: " + e.getMessage());
			}
		}).start();
	}

	/**
	 * The font is looked up first as a classpath resource, then as nscp/minecraft.ttf on disk, and
	 * otherwise as a size-1 SansSerif. A read or format error returns plain 12-point SansSerif and
	 * reports it in the console.
	 */
	private Font terminalFont() {
		try (InputStream fontStream = getClass().getResourceAsStream("/nscp/minecraft.ttf")) {
			Font customFont = null;
			File f = new File("nscp/minecraft.ttf");
			if (fontStream != null) {
				customFont = Font.createFont(Font.TRUETYPE_FONT, fontStream);
			} else if (f.exists()) {
				customFont = Font.createFont(Font.TRUETYPE_FONT, f);
			}else {
				// The font file is not found, set to default font
	            customFont = new Font("SansSerif", Font.PLAIN, 1);
	            log("[ERROR] font file failed to be found!");
			}

			// Sets every source to 12 points, so the size-1 fallback also comes out at 12.
			return customFont.deriveFont(12f);
		}catch (IOException | FontFormatException e) {
			sendToConsole("[ERROR] could not create custom font terminalFont" + "\n     " + e.getMessage());
			return new Font("SansSerif", Font.PLAIN, 12);
		}
	}
	/**
	 * True when the nscp directory exists in the working directory.
	 */
	private boolean resources() {
		return new File("nscp").exists();
	}

	/**
	 * The sendToConsole methods share one format and differ only in color and style. Each writes
	 * the prefixed line to the console and the unprefixed message to the log file. They are called
	 * from the event thread, the reader and monitor threads, the scheduler and the shutdown hook.
	 */
	private void sendToConsole(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.ORANGE, false, false, false);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToConsoleAlt(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.RED, false, true, true);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToConsoleAlt2(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.GREEN, false, false, false);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToConsoleAlt3(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.CYAN, false, false, false);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Runnable loop() {
		return new Runnable() {
			@Override
			public void run() {
				if (!IPunchanged()) {
					sendCommand("kick @a Host IP changed");
					sendCommand("stop");
					connection = getIP();
					connectionField.setText(" "+connection);
					
				}
				
			}
		};
	}
	private void sendToConsoleAlt4(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.MAGENTA, false, false, true);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToConsoleAlt5(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.PINK, false, false, false);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendToConsoleLog(String message) {
		try {
			appendColoredText(consoleArea, prefix() + message + "\n", 14, Color.LIGHT_GRAY, false, true, false);
			toLogFile(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The file name changes each calendar day. The file is opened in append mode and closed for
	 * every message. If the nscp directory is missing, FileWriter throws and only a stack trace is
	 * printed.
	 */
	private void toLogFile(String message) {
		// Define the log file name
		String logFileName = "nscp/log_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt";

		try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFileName, true))) {
			// Append the message to the file
			writer.write(message);
			writer.newLine(); // Add a new line
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Each call wraps the console in a new JScrollPane and adds it at CENTER in place of what was
	 * there. When visible is true, the buttons return to the stopped layout, Start shown and Stop
	 * and Restart hidden, whatever state the server is in.
	 */
	private void visibility(boolean visible) {
		startButton.setVisible(visible);
		stopButton.setVisible(visible);
		restartButton.setVisible(visible);
		consoleArea.setVisible(visible);
		commandField.setVisible(visible);
		consoleArea.setAutoscrolls(true); // Enable autoscrolling
		connectionField.setVisible(visible);
		add(new JScrollPane(consoleArea), BorderLayout.CENTER);

		if (visible) {
			startButton.repaint();
			stopButton.repaint();
			restartButton.repaint();
			consoleArea.repaint();
			commandField.repaint();
			connectionField.repaint();
			
			startButton.revalidate();
			stopButton.revalidate();
			restartButton.revalidate();
			consoleArea.revalidate();
			commandField.revalidate();
			connectionField.revalidate();
			stopButton.setVisible(false);
            restartButton.setVisible(false);
            startButton.setVisible(true);
            // This runs after applyFonts has set the console to bold, so the console ends up in
            // the plain 12-point terminal font.
            consoleArea.setFont(terminalFont().deriveFont(Font.PLAIN, 12f));
		}
	}
}
