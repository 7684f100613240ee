/*
 * Records microphone audio as raw 16-bit mono PCM at 11025 Hz into test.pcm on external storage,
 * then plays that file back when recording stops. The start button sets isRecording and runs
 * record() on a new thread, and record() keeps reading from the microphone while that flag stays
 * true. The stop button clears the flag, then on another thread joins the recording thread before
 * calling play(), so the file is fully written and closed before it is read. Elapsed time travels
 * from the recording thread to handler as a Message holding a formatted string, so the TextView is
 * only touched on the UI thread.
 */
package com.velriVik;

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

	public TextView tv_time; // 定义tv_time变量

	/**
	 * Written by the UI thread and read by the recording loop; while it is true, further start
	 * clicks are ignored.
	 */
	public Boolean isRecording = false;
	private Thread thread;

	/**
	 * Set when capture begins; record() subtracts it from the current time to get whole elapsed
	 * seconds.
	 */
	private long lStartTime = 0;

	/**
	 * Built in onCreate and fed by record(); handleMessage treats every what value alike and shows
	 * msg.obj as the label text.
	 */
	Handler handler;// 定时器

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recorda);
		mBtnStart = (Button) findViewById(R.id.btn_start);
		mBtnStop = (Button) findViewById(R.id.btn_stop);
		// 与识别码中的btn值一致

		tv_time = (TextView) findViewById(R.id.tv_timer);
		tv_time.setText("test");

		mBtnStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Keeps a second recording thread from opening and writing the same file while one
				// is running.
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
				// 退出计时器
				Log.v("myring", "after 10 seconds ");
				// The recording loop sees this on its next check and exits after its current read;
				// the join below waits for the stop, release and close that follow.
				isRecording = false;
				new Thread(new Runnable() {
					public void run() {
						try {
							// thread is null if stop is pressed before any recording, and play()
							// then reads whatever test.pcm already holds.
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

		// 定时器
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what carries the loop counter, used here only in the log, so every message falls
				// to default.
				switch (msg.what) {
				default:
					Log.v("myring", "msg.what = " + msg.what);
					String strMsg = (String) msg.obj;
					// let the txt_timer show the times
					tv_time.setText(strMsg);
					break;
				}
			}
		};

	}

	public void record() {

		/* 指定采样率 */
		int frequency = 11025;
		/* 指定捕获音频的声道数目。在AudioFormat类中指定用于此的常量 */
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO; // 单声道

		/* 指定音频量化位数 , 在AudioFormaat类中指定了以下各种可能的常量。通常我们选择ENCODING_PCM_16BIT和ENCODING_PCM_8BIT
		 * PCM代表的是脉冲编码调制，它实际上是原始音频样本。
		 * 因此可以设置每个样本的分辨率为16位或者8位，16位将占用更多的空间和处理能力,表示的音频也更加接近真实。
		 */
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		// Same path that play() reads; the file is deleted and recreated so a new take never
		// appends to an old one.
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/test.pcm");

		// Delete any previous recording.
		if (file.exists())
			file.delete();

		// Create the new file.
		try {
			file.createNewFile();
		} catch (IOException e) {
			// This runs on the recording thread and comes before the try below, so the Throwable
			// handler does not catch it.
			throw new IllegalStateException("Failed to create "
					+ file.toString());
		}

		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try {
			/* 构造一个文件输出流 对象，参数是表示目的地文件的路径字符串 */
			OutputStream os = new FileOutputStream(file);
			/* 构造一个BufferedOutputStream对象，参数是已存在的OutputStream对象 */
			BufferedOutputStream bos = new BufferedOutputStream(os);
			/*可以向流中写入基本数据 */
			dos = new DataOutputStream(bos);

			/*
			 * 根据 参数来获得 最小的 录制的 缓冲尺寸，如果该尺寸不再被允许使用。那么调用反复会导致 一个错误。
			 */
			int bufferSize = AudioRecord.getMinBufferSize(
					frequency, channelConfiguration, audioEncoding);
			Log.v("myring", "bufferSize = " + bufferSize);
			audioRecord = new AudioRecord(
					MediaRecorder.AudioSource.MIC, frequency,
					channelConfiguration, audioEncoding, bufferSize);

			short[] buffer = new short[bufferSize];

			Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);
			audioRecord.startRecording();

			Log.v("myring", "isRecording = " + isRecording);
			Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);

			int icount = 0;

			lStartTime = System.currentTimeMillis();

			while (isRecording) {
				Message msg = new Message();

				// Integer division truncates, so 61500 ms gives 61 s.
				int iCurrTime = (int) ((System.currentTimeMillis() - lStartTime) / 1000);

				String strTmp = FormatDuration(iCurrTime);

				msg.what = icount;
				msg.obj = strTmp;
				// One message per loop pass, so the label refreshes once per read rather than
				// exactly once per second.
				handler.sendMessage(msg);

				Log.v("myring", "icount = " + icount++);
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);

				// Only the count read is written, and a negative error code writes nothing;
				// writeShort stores each sample high byte first, matching readShort in play().
				for (int i = 0; i < bufferReadResult; i++) {
					dos.writeShort(buffer[i]);
				}
			}
			Log.v("myring", "bufferSize2 = " + bufferSize);

			// Reached only when the loop ends because isRecording went false.
			audioRecord.stop();
			audioRecord.release();
			dos.close();
		} catch (Throwable t) {
			// On any failure the recorder and stream are still freed; the error itself is only
			// logged.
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
		// test.pcm是录制音频的来源文件
		File file = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/test.pcm");

		// Two bytes per 16-bit sample: a 22050-byte file gives 11025 samples, one second at 11025
		// Hz.
		int musicLength = (int) (file.length() / 2);

		short[] music = new short[musicLength];

		try {

			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);

			DataInputStream dis = new DataInputStream(bis);

			int i = 0;

			/*
			 * public abstract int available() throws IOException 剩余可读数据的个数
			 */

			// samples are stored back to front, so playback is reversed
			while (dis.available() > 0) {
				music[musicLength - 1 - i] = dis.readShort();
				i++;
			}

			dis.close();

			// Rate, channel and encoding match record(), so samples play at the speed they were
			// captured.
			AudioTrack audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, musicLength,
					AudioTrack.MODE_STREAM);

			audioTrack.play();

			// public int write(short[] audioData, int offsetInShorts, int
			// sizeInShorts)
			audioTrack.write(music, 0, musicLength);

		} catch (Throwable t) {
			Log.e("AudioTrack", "Playback Failed");
		}
	}

	/**
	 * Returns MM:SS, or HH:MM:SS once an hour is reached; for 3725 s, hours are 1, the remainder
	 * 125 gives 2 minutes, and 3725 % 60 gives 5, so "01:02:05".
	 */
	public static String FormatDuration(int iDuration) {
		String strDuration;
		int iHour;
		int iMinute;
		int iSecond;

		iHour = iDuration / 3600;
		int iTmp = iDuration % 3600;

		iMinute = iTmp / 60;

		// Same result as iTmp % 60, because 3600 is a multiple of 60.
		iSecond = iDuration % 60;

		if (iHour > 0)
			strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute)
					+ ":" + GetFormatted(iSecond);
		else
			strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);

		return strDuration;
	}

	/**
	 * Pads values below ten with a leading zero: 7 gives "07", while 42 and 125 are left as they
	 * are.
	 */
	public static String GetFormatted(int i) {
		String strTmp = "" + i;
		if (i < 10)
			strTmp = "0" + strTmp;

		return strTmp;
	}

}
