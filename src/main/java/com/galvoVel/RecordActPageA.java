/*
 * Records 16-bit mono microphone audio at 11025 Hz into a raw PCM file on external storage, then
 * plays it back. The start button sets the shared isRecording flag and runs record() on a worker
 * thread. That thread loops reading buffers, writing samples and posting elapsed-time strings
 * through the handler to the timer label. The stop button clears the flag and, on another thread,
 * joins the recorder thread before calling play(), so the file is closed before it is read.
 * FormatDuration and GetFormatted turn elapsed seconds into mm:ss or hh:mm:ss text.
 */
package com.galvoVel;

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

	/**
	 * Written by the UI thread's click handlers and polled by the recorder thread as its loop
	 * condition.
	 */
	public Boolean isRecording = false;
	private Button mBtnStart, mBtnStop;
	private Thread thread;
	/**
	 * Wall-clock milliseconds taken just before the record loop; elapsed seconds are measured from
	 * it.
	 */
	private long lStartTime = 0;
	public TextView tv_time;
	/**
	 * Created in onCreate on the UI thread, so messages that record() posts from the worker thread
	 * are handled where the label may be changed.
	 */
	Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorda);

		// setup the button
		mBtnStart = (Button) this.findViewById(R.id.btn_start);
		mBtnStop = (Button) this.findViewById(R.id.btn_stop);
		tv_time = (TextView) this.findViewById(R.id.tv_timer);

		tv_time.setText("test");

		// set the listeners
		mBtnStart.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// run an anonymous thread to invoke the recorder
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

			public void onClick(View v) {
				Log.v("myring", "after 10 seconds ");
				// stop recording
				isRecording = false;
				new Thread(new Runnable() {
					public void run() {
						try {
							// Joining the recorder thread lets play() measure and read a fully
							// written file; if start was never pressed, thread is null and
							// playback begins at once.
							if (thread != null)
								thread.join();
						} catch (InterruptedException e) {
						}
						Log.v("myring", "start play");
						// play recording
						play();
						Log.v("myring", "finished play");
					}
				}).start();

			}
		});

		// 处理显示时间的handler
		handler = new Handler() {
			public void handleMessage(Message msg) {
				Log.v("myring", "msg.what = " + msg.what);
				// obj holds the time text built in record(); what only carries the loop counter
				// used in the log line.
				String strMsg = (String) msg.obj;
				tv_time.setText(strMsg);
			}
		};

	}

	// //////////////////////////////////////////////////
	// Recording method
	// call this method in a thread
	// //////////////////////////////////////////////////

	public void record() {

		// the file path to store the pcm
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/test.pcm");

		// delete if already exists
		if (file.exists()) {
			file.delete();
		}

		// create, no impact if already exits
		try {
			// A failure here throws outside the try below, so it ends the recorder thread's run()
			// instead of being logged as a recording failure.
			file.createNewFile();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to create "
					+ file.toString());
		}

		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try {
			// get the output stream
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);

			int frequency = 11025;
			int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

			// get the buffer size to use with this audio record
			int bufferSize = AudioRecord.getMinBufferSize(frequency,
					channelConfiguration, audioEncoding);

			// getMinBufferSize gives bytes, but the same number sizes the short array and each
			// read, so a read asks for up to that many samples; a negative error code makes the
			// array allocation throw, which the catch block logs.
			Log.v("myring", "bufferSize = " + bufferSize);
			// create an audio record object
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, frequency,
					channelConfiguration, audioEncoding, bufferSize);

			// create a buffer for the recording data
			short[] buffer = new short[bufferSize];

			// start recording
			Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);
			audioRecord.startRecording();
			Log.v("myring", "isRecording = " + isRecording);
			Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);
			int icount = 0;
			// Reset for each recording so the timer starts from 00:00.
			lStartTime = System.currentTimeMillis();
			// loop while recording is true
			while (isRecording) {
				Message msg = new Message();
				
				// Example: 75,400 ms after start gives 75 s, shown as "01:15".
				int iCurrTime = (int) ((System.currentTimeMillis() - lStartTime) / 1000);
				
				String obj = FormatDuration(iCurrTime); // 已录音的时长
				msg.what = icount;
				msg.obj = obj;
				// Sent once per loop pass, that is once per buffer read, not once per second.
				handler.sendMessage(msg); // 通知UI主线程更新UI
				Log.v("myring", "icount = " + icount++);
				// read to buffer
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

				// write the buffered samples to storage
				for (int i = 0; i < bufferReadResult; i++) {
					// Only the count actually read is written; a negative result writes nothing.
					// writeShort stores two big-endian bytes per sample, matching readShort in
					// play().
					dos.writeShort(buffer[i]);
				}
			}

			Log.v("myring", "bufferSize2 = " + bufferSize);

			// stop audio recording
			audioRecord.stop();
			audioRecord.release();

			// Closing flushes the buffered stream so every sample reaches the file.
			dos.close();
		}

		catch (Throwable t) {
			// Any failure from creating, starting or reading the recorder, or from writing, ends
			// up here; whatever was opened is released.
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

	// //////////////////////////////////////////////
	// Play the stored file with Activity's process
	// //////////////////////////////////////////////

	public void play() {

		// the file path to play from
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/test.pcm");

		// load the pcm into a short buffer
		int musicLength = (int) (file.length() / 2);
		// Two bytes per sample: for example 22,050 bytes give 11,025 samples, one second at 11025
		// Hz.
		short[] music = new short[musicLength];

		try {
			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;
			// samples are stored back to front, so playback is reversed
			while (dis.available() > 0) {
				// The first sample read (i = 0) lands in the last slot; the loop relies on
				// available() reporting the bytes left in the local file.
				music[music.length - 1 - i] = dis.readShort();
				i++;
			}
			dis.close();

			// Rate, channel and encoding match what record() used, so samples play at the recorded
			// pitch.
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, musicLength,
					AudioTrack.MODE_STREAM);

			audioTrack.play();
			audioTrack.write(music, 0, musicLength);

		}

		catch (Throwable t) {
			Log.e("AudioTrack", "Playback Failed");
		}
	}

	public static String FormatDuration(int iDuration) {
		String strDuration = "";
		// Example: 3725 s gives 1 h, 125 % 60... i.e. 2 min and 5 s, so "01:02:05"; 125 s has no
		// hours and gives "02:05".
		int iHour = iDuration / 3600;
		int iMinute = (iDuration % 3600) / 60;
		int iSecond = iDuration % 60;

		if (iHour > 0) {
			strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute)
					+ ":" + GetFormatted(iSecond);
		} else {
			strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
		}
		return strDuration;
	}

	public static String GetFormatted(int i) {
		String strTmp = i + "";
		// Single digits get a leading zero; values of 10 or more are left as they are.
		if (i < 10)
			strTmp = '0' + strTmp;
		return strTmp;
	}

}
