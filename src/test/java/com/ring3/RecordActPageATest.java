/*
 * Robolectric tests, run once per package from Screens, of the RecordActPageA screen, which
 * records from the microphone to test.pcm and plays the recording back reversed. setUp installs a
 * fake AudioRecord source that hands out at most 8 shorts per read, counting up from 0 in samples,
 * and throws once samples reaches iFailAt. CapturingAudioTrack keeps what the AudioTrack is given.
 * The tests click the start and stop buttons, wait in real time, then compare the file and the
 * played shorts with sequence(), which is built from the final samples count. The capture fields
 * are static and shared by every test, so setUp clears them first.
 */
package com.ring3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = RecordActPageATest.CapturingAudioTrack.class)
public class RecordActPageATest {
	// Robolectric leaves AudioTrack's short[] write unshadowed: this captures what play() writes, on which thread, in how many channels
	@Implements(AudioTrack.class)
	public static class CapturingAudioTrack extends ShadowAudioTrack {
		/**
		 * Static because Robolectric makes a new shadow for each track, while the test reads one
		 * list after playback.
		 */
		static final List<Short> played = new ArrayList<Short>();
		static volatile Thread writer;
		static volatile int iChannels;
		@RealObject
		AudioTrack track;

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			for (int i = 0; i < sizeInShorts; i++) {
				played.add(audioData[offsetInShorts + i]);
			}
			// Kept so a test can compare the playback channel count with the recorder's.
			iChannels = track.getChannelCount();
			writer = Thread.currentThread();
			return sizeInShorts;
		}
	}

	private final String pkg;
	/**
	 * Concurrent because the source provider is called on the recording thread while the test
	 * thread reads the set.
	 */
	private final Set<AudioRecord> records = ConcurrentHashMap.newKeySet();
	/**
	 * Written by the recording thread and read by the test thread, hence volatile.
	 */
	private volatile int samples = 0;
	/**
	 * -1 never matches, because samples starts at 0 and only grows.
	 */
	private volatile int iFailAt = -1;
	private Activity activity;

	public RecordActPageATest(String pkg) {
		this.pkg = pkg;
	}

	@Parameters(name = "{0}")
	public static List<Object[]> packages() {
		return Screens.packages();
	}

	@Before
	public void setUp() throws Exception {
		CapturingAudioTrack.played.clear();
		CapturingAudioTrack.writer = null;
		ShadowAudioRecord.setSourceProvider(audioRecord -> {
			records.add(audioRecord);
			return new ShadowAudioRecord.AudioRecordSource() {
				public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
					try {
						// The 1 ms pause paces the reads, which bounds how many samples a timed
						// recording produces.
						Thread.sleep(1);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					// Checked before filling: with iFailAt 40, five reads give 0..39, and the
					// sixth throws.
					if (samples == iFailAt) {
						throw new IllegalStateException("the mic went away");
					}
					int count = Math.min(8, sizeInShorts);
					for (int i = 0; i < count; i++) {
						audioData[offsetInShorts + i] = (short) samples++;
					}
					return count;
				}
			};
		});
		activity = Robolectric.buildActivity(Screens.screen(pkg, "RecordActPageA")).setup().get();
	}

	@Test
	public void recordsWithATimerAndPlaysItBackReversed() throws Exception {
		activity.findViewById(R.id.btn_start).performClick();
		// 1300 ms is long enough for the timer to have ticked once, so it shows 00:01.
		Thread.sleep(1300);
		activity.findViewById(R.id.btn_stop).performClick();
		awaitPlayback();

		assertEquals("00:01", ((TextView) activity.findViewById(R.id.tv_timer)).getText().toString());
		assertArrayEquals(sequence(false), recorded());
		assertArrayEquals(sequence(true), played());
		// played off the UI thread, in the channels it was recorded in, after the recorder let the mic go
		assertNotSame(Looper.getMainLooper().getThread(), CapturingAudioTrack.writer);
		AudioRecord audioRecord = records.iterator().next();
		assertEquals(audioRecord.getChannelCount(), CapturingAudioTrack.iChannels);
		// An uninitialized state here means the recorder was released before playback.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, audioRecord.getState());
	}

	@Test
	public void stopBeforeStartAndASecondStartLeaveOneRecording() throws Exception {
		// A stop before any start must do nothing harmful; the pause lets anything it triggered
		// finish before the capture is cleared.
		activity.findViewById(R.id.btn_stop).performClick();
		Thread.sleep(200);
		CapturingAudioTrack.played.clear();
		CapturingAudioTrack.writer = null;
		activity.findViewById(R.id.btn_start).performClick();
		activity.findViewById(R.id.btn_start).performClick();
		Thread.sleep(300);
		activity.findViewById(R.id.btn_stop).performClick();
		awaitPlayback();

		// One AudioRecord after two starts shows that the second start opened no second recorder.
		assertEquals(1, records.size());
		assertArrayEquals(sequence(false), recorded());
	}

	@Test
	public void aFailingRecordingLetsTheMicGoAndKeepsWhatItRead() throws Exception {
		iFailAt = 40;
		activity.findViewById(R.id.btn_start).performClick();
		long lEnd = System.currentTimeMillis() + 3000;
		// Waits up to 3 s for the failed recorder to be released, polling every 20 ms.
		while ((records.isEmpty() || records.iterator().next().getState() != AudioRecord.STATE_UNINITIALIZED)
				&& System.currentTimeMillis() < lEnd) {
			Thread.sleep(20);
		}

		assertEquals(AudioRecord.STATE_UNINITIALIZED, records.iterator().next().getState());
		// The file must still hold the 40 samples read before the throw, 0..39.
		assertArrayEquals(sequence(false), recorded());
	}

	private void awaitPlayback() throws InterruptedException {
		long lEnd = System.currentTimeMillis() + 10000;
		// The first write sets writer; after that, the main looper is drained so UI work posted by
		// playback runs before the asserts.
		while (CapturingAudioTrack.writer == null) {
			assertTrue("timed out", System.currentTimeMillis() < lEnd);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private short[] recorded() throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		// Each short is two bytes, and readShort reads big-endian, so the file is expected in that
		// byte order.
		short[] recorded = new short[(int) (file.length() / 2)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			for (int i = 0; i < recorded.length; i++) {
				recorded[i] = in.readShort();
			}
		}
		return recorded;
	}

	private static short[] played() {
		short[] played = new short[CapturingAudioTrack.played.size()];
		for (int i = 0; i < played.length; i++) {
			played[i] = CapturingAudioTrack.played.get(i);
		}
		return played;
	}

	// 0, 1, 2, ... as the source gave them, or back to front
	private short[] sequence(boolean bReversed) {
		// With samples 3, this gives 0, 1, 2, or 2, 1, 0 when reversed.
		short[] sequence = new short[samples];
		for (int i = 0; i < samples; i++) {
			sequence[i] = (short) (bReversed ? samples - 1 - i : i);
		}
		return sequence;
	}

	@Test
	public void formatDurationGivesHoursOnlyFromAnHourWithZeroPadding() throws Exception {
		// Invoked with a null target, so FormatDuration must be static; the inputs are seconds,
		// shown as mm:ss below an hour and hh:mm:ss from 3600.
		Method format = Screens.screen(pkg, "RecordActPageA").getMethod("FormatDuration", int.class);
		assertEquals("00:05", format.invoke(null, 5));
		assertEquals("59:59", format.invoke(null, 3599));
		assertEquals("01:01:01", format.invoke(null, 3661));
	}
}
