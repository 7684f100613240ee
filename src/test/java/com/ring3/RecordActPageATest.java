package com.ring3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = RecordActPageATest.CapturingAudioTrack.class)
public class RecordActPageATest {
	// Robolectric leaves AudioTrack's short[] write unshadowed: this captures what play() writes
	@Implements(AudioTrack.class)
	public static class CapturingAudioTrack extends ShadowAudioTrack {
		static final List<Short> played = new ArrayList<Short>();

		@Implementation
		protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
			for (int i = 0; i < sizeInShorts; i++) {
				played.add(audioData[offsetInShorts + i]);
			}
			return sizeInShorts;
		}
	}

	private final String pkg;
	private int samples = 0;

	public RecordActPageATest(String pkg) {
		this.pkg = pkg;
	}

	@Parameters(name = "{0}")
	public static List<Object[]> packages() {
		return Screens.packages();
	}

	@Test
	public void recordsWithATimerAndPlaysItBackReversed() throws Exception {
		CapturingAudioTrack.played.clear();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				int count = Math.min(8, sizeInShorts);
				for (int i = 0; i < count; i++) {
					audioData[offsetInShorts + i] = (short) samples++;
				}
				return count;
			}
		});
		Activity activity = Robolectric.buildActivity(Screens.screen(pkg, "RecordActPageA")).setup().get();
		activity.findViewById(R.id.btn_start).performClick();
		Thread.sleep(1300);
		activity.findViewById(R.id.btn_stop).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("00:01", ((TextView) activity.findViewById(R.id.tv_timer)).getText().toString());
		File file = new File(Environment.getExternalStorageDirectory(), "test.pcm");
		short[] recorded = new short[(int) (file.length() / 2)];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			for (int i = 0; i < recorded.length; i++) {
				recorded[i] = in.readShort();
			}
		}
		short[] expected = new short[samples];
		short[] reversed = new short[samples];
		for (int i = 0; i < samples; i++) {
			expected[i] = (short) i;
			reversed[i] = (short) (samples - 1 - i);
		}
		assertArrayEquals(expected, recorded);
		short[] played = new short[CapturingAudioTrack.played.size()];
		for (int i = 0; i < played.length; i++) {
			played[i] = CapturingAudioTrack.played.get(i);
		}
		assertArrayEquals(reversed, played);
	}

	@Test
	public void formatDurationGivesHoursOnlyFromAnHourWithZeroPadding() throws Exception {
		Method format = Screens.screen(pkg, "RecordActPageA").getMethod("FormatDuration", int.class);
		assertEquals("00:05", format.invoke(null, 5));
		assertEquals("59:59", format.invoke(null, 3599));
		assertEquals("01:01:01", format.invoke(null, 3661));
	}
}
