/*
 * Downloads a URL in parallel byte ranges and joins them into one local file. run() asks for the
 * length with a HEAD request and splits it into up to miThreadNum near-equal ranges. It starts one
 * PartThread per range, each writing a part file in the temp folder, then waits for them in order
 * and appends each part to the local file, deleting it afterwards. The part threads share mbStop
 * and mlReceived, which copy() checks and adds to on every read. stopRun() sets mbStop and
 * disconnects each started part's connection, and getPercntInt() reads the volatile counters from
 * any thread.
 */
package com.ring3.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

// Fetches a file with several byte ranges at once into part files, then joins them in order.
public class MultiDownloadNew extends Thread {
	private int miThreadNum;
	private String mStrUrl;
	private String mStrLocalFile;
	private String mStrTempFolder;
	/**
	 * Stays -1 until the HEAD answer arrives; getContentLengthLong also gives -1 when the server
	 * tells no length.
	 */
	private volatile long mlLength = -1;
	private volatile long mlReceived = 0;
	private volatile boolean mbStop = false;
	private volatile boolean mbFinished = false;
	private ArrayList<PartThread> mParts = new ArrayList<PartThread>();

	public MultiDownloadNew(int iThreadNum, String strUrl, String strLocalFile, String strTempFolder) {
		miThreadNum = iThreadNum;
		mStrUrl = strUrl;
		mStrLocalFile = strLocalFile;
		mStrTempFolder = strTempFolder;
	}

	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mStrUrl).openConnection();
			conn.setRequestMethod("HEAD");
			mlLength = conn.getContentLengthLong();
			conn.disconnect();
			// a length that is not known is fetched whole, in one part
			int iParts = mlLength > 0 ? (int) Math.max(1, Math.min(miThreadNum, mlLength)) : 1;
			String strName = new File(mStrLocalFile).getName();
			// Holding the lock while parts are added keeps stopRun from iterating the list
			// mid-add, and the mbStop test stops creating parts once a stop has been asked.
			synchronized (mParts) {
				for (int i = 0; i < iParts && !mbStop; i++) {
					// Integer division keeps the ranges contiguous and makes the last end
					// length-1. With length 10007 and 3 parts, the ranges are 0..3334, 3335..6670
					// and 6671..10006.
					long lStart = mlLength > 0 ? mlLength * i / iParts : 0;
					long lEnd = mlLength > 0 ? mlLength * (i + 1) / iParts - 1 : -1;
					PartThread part = new PartThread(new File(mStrTempFolder, strName + ".part" + i), lStart, lEnd);
					mParts.add(part);
					part.start();
				}
			}
			// Parts are awaited in range order; a part that stopped or failed makes run return
			// before the local file is written, so mbFinished stays false.
			for (PartThread part : mParts) {
				part.join();
				if (!part.mbDone) {
					return;
				}
			}
			// Also catches a stop requested before any part was created, when the list is empty.
			if (mbStop) {
				return;
			}
			// Appending in list order is what puts the ranges back in byte order; bPart false
			// makes the join ignore mbStop and leaves mlReceived unchanged.
			OutputStream out = new FileOutputStream(mStrLocalFile);
			try {
				for (PartThread part : mParts) {
					copy(new FileInputStream(part.mFile), out, false);
					part.mFile.delete();
				}
			} finally {
				out.close();
			}
			mbFinished = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 0..100 from the bytes received; 100 only once the local file is whole
	public int getPercntInt() {
		if (mbFinished) {
			return 100;
		}
		if (mlLength <= 0) {
			return 0;
		}
		// Example: 5000 of 10007 bytes gives 49. The cap keeps a download whose bytes all arrived
		// but whose file was never joined at 99.
		return (int) Math.min(99, mlReceived * 100 / mlLength);
	}

	public void stopRun() {
		mbStop = true;
		synchronized (mParts) {
			for (PartThread part : mParts) {
				HttpURLConnection conn = part.mConn;
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	/**
	 * Several part threads add at once, and += on a volatile field is not atomic, so the lock is
	 * what keeps the total exact.
	 */
	private synchronized void addReceived(int iCount) {
		mlReceived += iCount;
	}

	// copies until the end, or for a part until a stop; true when it reached the end
	private boolean copy(InputStream in, OutputStream out, boolean bPart) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int iRead;
			while ((iRead = in.read(buffer)) != -1) {
				// Tested after a read and before the write, so the chunk read after a stop is
				// dropped and the part reports false.
				if (bPart && mbStop) {
					return false;
				}
				out.write(buffer, 0, iRead);
				if (bPart) {
					addReceived(iRead);
				}
			}
			return true;
		} finally {
			in.close();
		}
	}

	private class PartThread extends Thread {
		private File mFile;
		private long mlStart;
		private long mlEnd;
		private volatile boolean mbDone = false;
		/**
		 * Volatile so that stopRun, on another thread, sees the connection once the part has
		 * opened it.
		 */
		private volatile HttpURLConnection mConn;

		PartThread(File file, long lStart, long lEnd) {
			mFile = file;
			mlStart = lStart;
			mlEnd = lEnd;
		}

		public void run() {
			try {
				mConn = (HttpURLConnection) new URL(mStrUrl).openConnection();
				// An end of -1 means the whole file, sent without a Range header; otherwise the
				// range is inclusive, e.g. "bytes=0-3334".
				if (mlEnd >= 0) {
					mConn.setRequestProperty("Range", "bytes=" + mlStart + "-" + mlEnd);
				}
				OutputStream out = new FileOutputStream(mFile);
				try {
					mbDone = copy(mConn.getInputStream(), out, true);
				} finally {
					out.close();
					mConn.disconnect();
				}
			} catch (IOException e) {
				if (!mbStop) {
					e.printStackTrace();
				}
			}
		}
	}
}
