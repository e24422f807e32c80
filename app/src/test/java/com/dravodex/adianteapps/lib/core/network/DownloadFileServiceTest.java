/*
 * Downloads files from the in-process backend with DownloadFileService, then checks the result
 * code the receiver gets and what FileStorage holds. URLs are built on the configured server
 * address. Results build up across downloads in call order.
 */
package com.dravodex.adianteapps.lib.core.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Bundle;
import android.os.ResultReceiver;

import com.dravodex.adianteapps.host.Host;
import com.dravodex.adianteapps.host.TestBackend;
import com.dravodex.adianteapps.lib.R;
import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.storagemanager.storage.FileStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileServiceTest {

	private String base;
	private TestBackend backend;
	private Host host;
	/**
	 * Result codes in arrival order, one for each download.
	 */
	private final List<Integer> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		host = new Host();
		// The server address the app is configured with; the files below are paths under it.
		base = Configuration.getString(R.string.conf_lib_server_url);
		backend = new TestBackend().start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	private void download(String url, String fileName) {
		// With a null handler, ResultReceiver calls onReceiveResult on the thread that sends the
		// result.
		DownloadFileService.start(url, fileName, new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				results.add(resultCode);
			}
		});
		host.settle();
	}

	@Test
	public void aFileIsStoredInTheAppsFilesOrTheErrorReported() throws Exception {
		download(base + "/files/apps/garden_icon.png", "garden.png");
		assertEquals(List.of(BaseService.STATUS_OK), results);
		// The stored bytes must equal the backend's copy of the same file.
		assertArrayEquals(Files.readAllBytes(new File(backend.data, "files/apps/garden_icon.png").toPath()), FileStorage.get("garden.png").readAllBytes());

		// A missing file reports STATUS_ERROR and leaves nothing stored under the target name.
		download(base + "/files/apps/none.png", "none.png");
		assertEquals(List.of(BaseService.STATUS_OK, BaseService.STATUS_ERROR), results);
		assertFalse(FileStorage.exists("none.png"));
	}
}
