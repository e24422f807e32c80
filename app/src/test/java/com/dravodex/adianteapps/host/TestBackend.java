package com.dravodex.adianteapps.host;

import com.dravodex.adianteapps.backend.BackendServer;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

/**
 * The backend stand-in, in-process on the port the app is set to, over a copy of stubs/data that a
 * test may change.
 */
public class TestBackend {

	public final File data;
	private BackendServer server;

	public TestBackend() throws IOException {
		data = Files.createTempDirectory("backend-data").toFile();
		Path from = BackendServer.defaultDataDir().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path path : (Iterable<Path>) files::iterator) {
				Path to = data.toPath().resolve(from.relativize(path).toString());
				// Files.walk yields each directory before what it holds, so a directory exists
				// before its files are copied in.
				if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else {
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Starts on the app's port; waits while another run holds it. */
	public TestBackend start() throws IOException {
		// Ten minutes in milliseconds; at one try per 200 ms that is about 3000 tries before the
		// last BindException is rethrown.
		long deadline = System.currentTimeMillis() + 600000;
		while (true) {
			try {
				server = new BackendServer(BackendServer.DEFAULT_PORT, data).start();
				return this;
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Host.sleep(200);
			}
		}
	}

	public void stop() {
		if (server != null) {
			server.stop();
			// Cleared so that a second stop does nothing.
			server = null;
		}
	}

	/** The push registrations the stand-in keeps, by device id. */
	public Map<String, JsonObject> registrations() {
		// Call only between start and stop, while a server is set.
		return server.registrations();
	}

	/** Rewrites a data file. */
	public void edit(String relativePath, UnaryOperator<String> change) throws IOException {
		Path path = new File(data, relativePath).toPath();
		// The file must already exist; it is read and written back as UTF-8.
		Files.write(path, change.apply(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
	}

	/** Writes a data file. */
	public void write(String relativePath, String text) throws IOException {
		Path path = new File(data, relativePath).toPath();
		// Creates missing parent directories, so a test can add files under new folders.
		Files.createDirectories(path.getParent());
		Files.write(path, text.getBytes(StandardCharsets.UTF_8));
	}
}
