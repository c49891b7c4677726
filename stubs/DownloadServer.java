// Stand-in for the download server (downloads.example) that the panel fetches its plugins and icon from over https.
// Run it as the panel's https proxy: it answers CONNECT, takes the TLS session itself with the key of <keystore>
// (made by keytool when missing, for downloads.example, password changeit, also the panel's trust store),
// and serves the files of a folder by the request's path, 404 when missing.
// Usage: java -cp <classes> DownloadServer <port> <folder> <keystore>
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadServer {
	static String readHead(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException("connection closed in the request head");
			}
			head.append((char) c);
		}
		return head.toString();
	}

	public static void main(String[] args) throws Exception {
		File folder = new File(args[1]);
		File keystore = new File(args[2]);
		char[] password = "changeit".toCharArray();
		if (!keystore.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
					"-storepass", "changeit", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=downloads.example",
					"-ext", "SAN=dns:downloads.example").start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore, password), password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("Serving " + folder + " on 127.0.0.1:" + args[0]);
		while (true) {
			try (Socket socket = proxy.accept()) {
				// The CONNECT target is read and ignored. A real https proxy tunnels to that host,
				// whereas this one answers every host itself.
				readHead(socket.getInputStream());
				socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
				try (Socket session = tls.getSocketFactory().createSocket(socket, null, true)) {
					String path = readHead(session.getInputStream()).split(" ")[1];
					File file = new File(folder, new File(path).getName());
					OutputStream out = session.getOutputStream();
					if (file.isFile()) {
						byte[] body = Files.readAllBytes(file.toPath());
						out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
						out.write(body);
					} else {
						out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
					}
					out.flush();
				}
			} catch (IOException e) {
				System.out.println("Request failed: " + e.getMessage());
			}
		}
	}
}
