/*
 * Keeps the gateway's settings as a properties file and its audit log as a JSON-lines file in one
 * data folder. Every settings read loads the whole file again, and every update reads it, changes
 * one key and writes all of it back. All public methods lock on the class, so these steps never
 * interleave within one JVM. I/O errors are logged and not thrown, so reads return null or an
 * empty list.
 */
package com.calsator.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * The gateway's settings and audit log, kept as files in the data folder that the system property
 * "gateway.data.dir" names. The settings file starts as a copy of the shipped gateway.properties.
 */
public class PropertiesRegistry {

	static final Logger LOGGER = LogManager.getLogger(PropertiesRegistry.class);

	private static Path getDataFolder() throws IOException {
		// Without the "gateway.data.dir" system property, the folder is ".ldap-gateway" in the
		// user's home directory.
		Path folder = Paths.get(System.getProperty("gateway.data.dir", System.getProperty("user.home") + "/.ldap-gateway"));
		// createDirectories does nothing if the folder already exists.
		Files.createDirectories(folder);
		return folder;
	}

	private static Path getPropertiesFile() throws IOException {
		Path file = getDataFolder().resolve("gateway.properties");
		if (Files.notExists(file)) {
			// The shipped defaults are copied only when no settings file exists yet. Later changes
			// live only in the copy.
			try (InputStream defaults = PropertiesRegistry.class.getResourceAsStream("/gateway.properties")) {
				Files.copy(defaults, file);
			}
		}
		return file;
	}

	private static Path getLogFile() throws IOException {
		return getDataFolder().resolve("gateway-logs.json");
	}

	private static Properties loadProperties() throws IOException {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(getPropertiesFile(), StandardCharsets.UTF_8)) {
			// The file is read again on each call, so a change made to it by hand shows up on the
			// next read.
			properties.load(reader);
		}
		return properties;
	}

	public static synchronized String getPropertyForKey(String key) {
		try {
			return loadProperties().getProperty(key);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			// Callers cannot tell a read failure from a missing key, since both give null.
			return null;
		}
	}

	public static synchronized void updateProperty(String key, String value) {
		try {
			Properties properties = loadProperties();
			// Properties.setProperty rejects a null value, which is why saveConfiguration writes
			// "" for values it clears.
			properties.setProperty(key, value);
			try (Writer writer = Files.newBufferedWriter(getPropertiesFile(), StandardCharsets.UTF_8)) {
				properties.store(writer, null);
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	/**
	 * The audit log holds one JSON object a line, oldest first.
	 */
	public static synchronized void addEntryToLogFile(HashMap<String, String> entry) {
		try {
			// CREATE with APPEND makes the file on first use and adds exactly one line per entry.
			Files.write(getLogFile(), (new JSONObject(entry).toString() + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}

	public static synchronized ArrayList<HashMap<String, String>> getAllEntriesFromLogFile() {
		ArrayList<HashMap<String, String>> entries = new ArrayList<>();
		try {
			Path file = getLogFile();
			// A missing log file gives an empty list.
			List<String> lines = Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
			for (String line : lines) {
				// Blank lines, such as a trailing one, are skipped.
				if (line.isBlank()) {
					continue;
				}
				JSONObject json = new JSONObject(line);
				HashMap<String, String> entry = new HashMap<>();
				for (String key : json.keySet()) {
					entry.put(key, json.getString(key));
				}
				entries.add(entry);
			}
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return entries;
	}

	public static synchronized void deleteAllEntriesFromLogFile() {
		try {
			// Deleting the file clears the log, and the next entry creates it again.
			Files.deleteIfExists(getLogFile());
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
	}
}
