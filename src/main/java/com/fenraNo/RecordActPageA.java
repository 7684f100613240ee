/*
 * Records mono 16-bit PCM audio at 11025 Hz from the microphone into test.pcm on external storage,
 * then plays the file back with its samples in reverse order. The start button launches record()
 * on a worker thread, which loops while isRecording is true and posts the elapsed time to handler,
 * which updates tv_time on the UI thread. The stop button clears isRecording, then on another
 * thread waits for the recording thread to finish before calling play(), so playback reads a
 * closed file.
 */
package com.fenraNo;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RecordActPageA extends Activity {

	private Button mBtnStart;
	private Button mBtnStop;
	public TextView tv_time;

	private Thread thread;
	/**
	 * Shared between the UI listeners and the recording thread: start sets it true, stop sets it
	 * false, and the loop in record() polls it.
	 */
	public Boolean isRecording = false;
	private long lStartTime = 0;

	/**
	 * Created at the end of onCreate, before any click can start record(), which posts
	 * elapsed-time messages to it from the worker thread.
	 */
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recorda);

		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStop = (Button) findViewById(R.id.btn_stop);
		tv_time = (TextView) findViewById(R.id.tv_timer);
		tv_time.setText("test");

		mBtnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argView) {
				// Stops a second tap from starting a second recording thread while one is running.
				if (isRecording) {
					return;
				}
				isRecording = true;

				thread = new Thread(new Runnable() {
					public void run() {
						record();
					}
				});

				thread.start();
			}
		});
		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View argView) {
				Log.v("myring", "after 10 seconds ");
				// The recording loop only sees this after its current read() returns, so up to one
				// buffer more may be written.
				isRecording = false;
				new Thread(new Runnable() {
					public void run() {
						// used for stop recording;
						try {
							// join() makes play() wait until record() has closed the file; if
							// start was never pressed, play() reads whatever test.pcm already
							// exists.
							if (thread != null)
								thread.join();
						} catch (InterruptedException e) {

						}

						Log.v("myring", "start play");
						play();
						Log.v("myring", "finished play");
					}
				}).start();
			}
		});

		// Built on the UI thread, so handleMessage runs there, where setText is allowed even
		// though the messages come from the recording thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Log.v("myring", "msg.what = " + msg.what);
				// msg.obj carries the formatted elapsed time
				String strMsg = (String) msg.obj;
				tv_time.setText(strMsg);

			}
		};
	}

	public void record() {
		// Audio configuration.
		int sampleRates = 11025;
		int channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;// 单声道
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;// 16 bits per sample
		String sdCardDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		// Same fixed path that play() reads from.
		File file = new File(sdCardDir + "/test.pcm");
		// Delete any previous recording.
		if (file.exists())
			file.delete();
		// Create the new file.
		try {
			// This exception is thrown outside the try below, so it leaves record() and ends the
			// worker thread.
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create "
					+ file.toString());
		}

		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try {
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);

			// Get the minimum buffer size required for the successful creation
			// of
			// an AudioRecord object.
			int bufferSize = AudioRecord.getMinBufferSize(sampleRates,
					channels, audioEncoding);
			Log.v("myring", "bufferSize = " + bufferSize);

			// getMinBufferSize returns a byte count, and the same number sizes the short array, so
			// each read() asks for up to bufferSize samples, twice that many bytes.
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, sampleRates, channels,
					audioEncoding, bufferSize);

			// Create a short array to store the recorded audio.
			short[] buffer = new short[bufferSize];
			// Start recording
			Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);

			audioRecord.startRecording();
			Log.v("myring", "isRecording = " + isRecording);

			Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);

			int bufferReadResult;
			int icount = 0;
			lStartTime = System.currentTimeMillis();
			while (isRecording) {

				Message msg = new Message();

				// Whole seconds since the loop began, e.g. 75300 ms gives 75, which FormatDuration
				// turns into "01:15".
				int iCurrTime = (int) ((System.currentTimeMillis() - lStartTime) / 1000);

				String strTmp = FormatDuration(iCurrTime);

				// what carries only the loop counter, which handleMessage just logs.
				msg.what = icount;
				msg.obj = strTmp;
				handler.sendMessage(msg);
				Log.v("myring", "icount = " + icount++);

				// Read the data into the buffer
				bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
				// read() may return fewer samples than requested, or a negative error code, which
				// skips this loop; writeShort stores each sample as two big-endian bytes, the
				// order readShort in play() expects.
				for (int i = 0; i < bufferReadResult; i++) {
					dos.writeShort(buffer[i]);

				}
			}

			Log.v("myring", "bufferSize2 = " + bufferSize);
			// Closing the stream flushes the buffered bytes to the file.
			audioRecord.stop();
			audioRecord.release();
			dos.close();
		} catch (Throwable t) {
			// Any failure releases the recorder and closes the stream without rethrowing, so
			// play() still reads whatever reached the file.
			if (audioRecord != null)
				audioRecord.release();
			try {
				if (dos != null)
					dos.close();
			} catch (IOException e) {
			}
			Log.e("AudioRecord", "Recording Failed");
		}
	}
	
	public void play() {
		String sdCardDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath();
		File audioFile = new File(sdCardDir + "/test.pcm");
		// Get the length of the audio stored in the file (16 bit so 2 bytes per
		// short)
		// and create a short array to store the recorded audio.
		int musicLength = (int) (audioFile.length() / 2);
		// One element per 16-bit sample, e.g. a 22050-byte file gives 11025 samples, one second at
		// 11025 Hz.
		short[] music = new short[musicLength];

		try {
			// Create a DataInputStream to read the audio data back from the
			// saved file.
			InputStream is = new FileInputStream(audioFile);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;

			// Read the file into the music array, in reverse order.
			while (dis.available() > 0) {
				// The first sample read lands at the last index, so the array holds the recording
				// back to front.
				music[musicLength - 1 - i] = dis.readShort();
				i++;
			}
			// Close the input streams.
			dis.close();

			// musicLength is a sample count passed as the buffer size in bytes; in stream mode
			// write() blocks until the data is queued, which is why play() runs on a background
			// thread.
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, musicLength,
					AudioTrack.MODE_STREAM);
			// Start playback
			audioTrack.play();
			// Write the music buffer to the AudioTrack object
			audioTrack.write(music, 0, musicLength);
		} catch (Throwable t) {
			// Failures are only logged; nothing is played.
			Log.e("AudioTrack", "Playback Failed");
		}
	}

	// 格式化显示时间
	static public String FormatDuration(int iTime) {
		String strDuration;

		// E.g. 3725 s gives 1 hour, 2 minutes and 5 seconds.
		int iHour = iTime / 3600;

		int iMinute = iTime % 3600 / 60;

		int iSecond = iTime % 60;

		// The hour field appears only from one hour up: 3725 gives "01:02:05", while 125 gives
		// "02:05".
		if (iHour > 0) {
			strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute)
					+ ":" + GetFormatted(iSecond);
		} else {
			strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
		}

		return strDuration;
	}

	static public String GetFormatted(int iNum) {
		String strTmp = "" + iNum;
		// Single digits get a leading zero; 10 and above are returned unchanged, so 100 hours
		// shows as "100".
		if (iNum < 10) {
			strTmp = "0" + strTmp;
		}
		return strTmp;
	}
}
