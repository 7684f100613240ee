/*
 * Records microphone audio into a raw PCM file and then plays that file back. The start button
 * sets isRecording and runs record() on a worker thread. That loop writes 16-bit mono samples at
 * 11025 Hz to test.pcm on external storage, and it posts the elapsed time to handler, which
 * updates tv_time on the main thread. The stop button clears isRecording, waits on a second thread
 * for the recording thread to end, and then calls play(). Waiting first means play() reads the
 * file only after the recorder has closed it.
 */
package com.melneTo;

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

public class RecordActPageA extends Activity
{
	private Button mBtnStart;
	private Button mBtnStop;
	public TextView tv_time;
	/**
	 * Flag shared by the main thread and the recording thread: start sets it, stop clears it, and
	 * record() keeps reading only while it is true.
	 */
	public Boolean isRecording = false;
	/**
	 * Most recent recording thread; the stop handler joins it so that play() runs only after
	 * record() has closed the file.
	 */
	private Thread thread;
	Handler handler;
	/**
	 * Wall-clock time at which the capture loop began; each elapsed-time update is measured from
	 * it.
	 */
	private long lStartTime = 0;
	 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recorda);

		mBtnStart = (Button) findViewById(R.id.btn_start);

		mBtnStop = (Button) findViewById(R.id.btn_stop);

		tv_time = (TextView) findViewById(R.id.tv_timer);
		
		tv_time.setText("test");

		 
 	
		mBtnStart.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
 				
				// A second tap while a recording runs is ignored, so only one thread writes
				// test.pcm at a time.
				if (isRecording) {
					return;
				}
				isRecording = true;
				thread = new Thread(new Runnable()
				{
					public void run()
					{ 
					    record();
					}
				});
				thread.start();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Log.v("myring", "after 10 seconds ");
				isRecording = false;
				// The join happens on its own thread, so the stop tap does not block the main
				// thread while the recorder finishes its last blocking read.
				new Thread(new Runnable() {
					public void run() {
						try
						{
							// If start was never pressed, thread is null and play() reads whatever
							// test.pcm already holds.
							if (thread != null)
								thread.join();
						} catch (InterruptedException e)
						{
						}
						Log.v("myring", "start play");
						play();
						Log.v("myring", "finished play");
					}
				}).start();

			}
		});
		
		
        // The handler is built on the main thread, so handleMessage runs there. Only that thread
        // may touch tv_time. msg.obj carries the formatted time.
        handler = new Handler() { @Override 
        	public void handleMessage(Message msg) { 
        		Log.v("myring", "msg.what = " +  msg.what);
        		
        		String strMsg = (String)msg.obj; 
 			 	tv_time.setText(strMsg); 
          		 
     	}};
	}

	public void record()
	{ 
		  
		// play() uses the same rate, channel count and sample size, so the headerless file plays
		// at its recorded speed.
		int frequency = 11025;

		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;

		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
 
		File file  = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"test.pcm");
 		// Deleting and recreating the file drops any earlier recording instead of appending to it.
 		if (file.exists())
		{
			file.delete();
		}
		try
		{
			file.createNewFile();
		} catch (IOException e)
		{
			throw new IllegalStateException("Failed to create " + file.toString());
		}
		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try
		{
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);
			// The minimum is given in bytes; the same number is used as the short-array length and
			// as the sample count of each read.
			int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding);
 
			Log.v("myring", "bufferSize = " + bufferSize);
									
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency, channelConfiguration,
					audioEncoding, bufferSize); 
 
			short[] buffer = new short[bufferSize];
			Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);
			audioRecord.startRecording();
 	 
			Log.v("myring", "isRecording = " + isRecording);
 
			Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);
			int bufferReadResult;
			int icount=0;
			lStartTime = System.currentTimeMillis();  
			// The flag is checked once per pass, and read() blocks until samples arrive, so a stop
			// takes effect after the current read. For example, 75 s in, the posted text is
			// "01:15".
			while (isRecording)
			{
				Message msg = new Message();
				int iCurrTime = (int)((System.currentTimeMillis()-lStartTime)/1000);
				String strTmp = FormatDuration(iCurrTime); 
				msg.what = icount;
			  msg.obj = strTmp;			//传数据
			  handler.sendMessage(msg);//告诉主线程去更新ui
				Log.v("myring", "icount = " + icount++);
				 
				// read() returns the number of shorts it filled, or a negative error code; with a
				// negative code the copy loop below does not run.
				bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
				for (int i = 0; i < bufferReadResult; i++)
				{
					// writeShort stores each sample as two big-endian bytes, and play() reads them
					// back with readShort in the same order.
					dos.writeShort(buffer[i]);
				}
				
				
			}
			Log.v("myring", "bufferSize2 = " + bufferSize);
			audioRecord.stop();
			audioRecord.release();
			// Closing the DataOutputStream flushes the buffered bytes; without it the tail of the
			// recording would be missing from the file.
			dos.close();
		} catch (Throwable t)
		{
			// Any failure releases the recorder and closes the stream, and is then only logged,
			// not rethrown.
			if (audioRecord != null)
				audioRecord.release();
			try
			{
				if (dos != null)
					dos.close();
			}
			catch (IOException e)
			{
			}
			Log.e("AudioRecord", "Recording Failed");
		}
	}
	

 	
  	public void play()
	{
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"+"test.pcm");
 		// Two bytes per sample: a 22050-byte file gives 11025 samples, one second at 11025 Hz.
 		int musicLength = (int) (file.length() / 2);
		short[] music = new short[musicLength];
		try
		{
			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;
			// samples are stored back to front, so playback runs reversed
			while (dis.available() > 0)
			{
				music[musicLength - 1 - i] = dis.readShort();
				i++;
			}
			dis.close();
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 11025,
					AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, musicLength,
					AudioTrack.MODE_STREAM);
			// In stream mode, write() blocks until the whole array has been queued to the track.
			audioTrack.play();
			audioTrack.write(music, 0, musicLength);
		
		} catch (Throwable t)
		{
			Log.e("AudioTrack", "Playback Failed");
		}
	}
  	/**
  	 * Splits a second count into hours, minutes and seconds: 3725 gives "01:02:05", and 75 gives
  	 * "01:15" because a zero hour is left out.
  	 */
  	static public String FormatDuration(int iDuration) {
  	    int iHour = (int) (iDuration / (60L * 60L));
  	    int iMinute = (int) ((iDuration / 60L) % 60);
  	    int iSecond = iDuration % 60;

  	    String strDuration;
  	    if(iHour > 0) {
  	        strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
  	    } else {
  	        strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
  	    }
  	    return strDuration;
  	}
  	
  	/**
  	 * Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12".
  	 */
  	static public String GetFormatted(int i) {
  	    String strTmp = "" + i;
  	    if(i < 10) {
  	        strTmp = "0" + strTmp;
  	    }
  	    return strTmp;
  	}
	 
}
