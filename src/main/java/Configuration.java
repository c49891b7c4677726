/*
 * Keeps key-value settings in nscp/config.properties, relative to the working directory. The
 * constructor loads the file once if it exists, getString reads only from memory, and each
 * setString rewrites the whole file.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Configuration {
	private final File file = new File("nscp/config.properties");
	private final Properties properties = new Properties();

	public Configuration() {
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.out.println("Could not read " + file + ": " + e.getMessage());
			}
		}
	}

	public String getString(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setString(String key, String value) {
		properties.setProperty(key, value);
		// Creates the nscp folder first, because FileOutputStream fails when the parent is
		// missing; the value stays in memory even when writing fails.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			properties.store(out, null);
		} catch (IOException e) {
			System.out.println("Could not write " + file + ": " + e.getMessage());
		}
	}
}
