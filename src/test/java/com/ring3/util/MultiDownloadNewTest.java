/*
 * Tests MultiDownloadNew against a RangeServer on loopback: a file fetched in ranges and joined, a
 * file fetched whole, what percent reports, and a stop. fetch() starts a download into a new
 * temporary "tmp" folder and waits up to 10 s for it. The tests then compare the local file with
 * the served bytes, and read server.gets to count range requests.
 */
package com.ring3.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ring3.RangeServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultiDownloadNewTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private RangeServer server;

	@Before
	public void setUp() throws Exception {
		server = new RangeServer();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void joinsTheRangesInOrderByteForByte() throws Exception {
		byte[] data = RangeServer.bytes(10007);
		File local = new File(folder.getRoot(), "ring.mp3");
		MultiDownloadNew download = fetch(3, data, local);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		assertEquals(100, download.getPercntInt());
		// One GET per range; the HEAD request is not counted.
		assertEquals(3, server.gets.get());
	}

	@Test
	public void fetchesAFileOfUnknownLengthWhole() throws Exception {
		// Without a length, HEAD gives -1, so the download uses one part with no Range header.
		server.lengthKnown = false;
		byte[] data = RangeServer.bytes(5000);
		File local = new File(folder.getRoot(), "ring.mp3");
		MultiDownloadNew download = fetch(3, data, local);
		assertArrayEquals(data, Files.readAllBytes(local.toPath()));
		assertEquals(100, download.getPercntInt());
	}

	@Test
	public void percentStaysUnder100WhenTheFileIsNotWhole() throws Exception {
		// The parent folder does not exist, so writing the local file fails after every byte has
		// arrived; mlReceived then equals the length and percent stops at the 99 cap.
		File local = new File(folder.getRoot(), "missing/ring.mp3");
		MultiDownloadNew download = fetch(2, RangeServer.bytes(5000), local);
		assertFalse(local.exists());
		assertEquals(99, download.getPercntInt());
	}

	@Test(timeout = 20000)
	public void stopRunStopsARunningDownload() throws Exception {
		// 600000 bytes need about 586 writes at 50 ms each, far longer than the test waits after
		// the stop.
		server.chunkDelayMs = 50;
		File local = new File(folder.getRoot(), "ring.mp3");
		MultiDownloadNew download = new MultiDownloadNew(3, server.serve("/ring.mp3", RangeServer.bytes(600000)), local.getPath(), folder.newFolder("tmp").getPath());
		download.start();
		// Percent first leaves 0 at 6000 bytes of 600000, so the parts are already reading when
		// stopRun is called.
		while (download.getPercntInt() == 0) {
			Thread.sleep(10);
		}
		download.stopRun();
		download.join(5000);
		// Not alive after the 5 s join shows that run() returned once stopped.
		assertFalse(download.isAlive());
		assertFalse(local.exists());
		assertTrue(download.getPercntInt() < 100);
	}

	private MultiDownloadNew fetch(int iThreads, byte[] data, File local) throws Exception {
		// newFolder fails if "tmp" already exists, so each test calls fetch at most once.
		MultiDownloadNew download = new MultiDownloadNew(iThreads, server.serve("/a/ring.mp3", data), local.getPath(), folder.newFolder("tmp").getPath());
		download.start();
		// The 10 s cap keeps a hung download from blocking the test; the asserts then see whatever
		// state it reached.
		download.join(10000);
		return download;
	}
}
