/*
 * Records mono 16-bit microphone audio at 11025 Hz into test.pcm on external storage on a worker
 * thread, shows the elapsed time while it records, and plays the file back once stopped. The
 * isRecording flag links the steps: the start button sets it and spawns a thread running record(),
 * which loops while the flag holds and posts the formatted time through handler to tv_time. The
 * stop button clears the flag, then a second thread joins the recording thread before calling
 * play(), so the file is complete and closed before it is read back.
 */
package com.velleTec;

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
	/**
	 * Read by record() on its worker thread before each buffer read, so clearing it ends recording
	 * after the read in progress returns.
	 */
	public Boolean isRecording = false;
	private Thread thread;
	
	private long lStartTime = 0;
	public TextView tv_time;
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
			public void onClick(View arg0) {
				// A second click while recording is ignored, so only one thread writes the file at
				// a time.
				if (isRecording) {
					return;
				}
				isRecording = true;
				//开启另一线程实现录音操作
				thread = new Thread(new Runnable() {
					public void run() {
						record();
					}
				});
				thread.start();
			}
		});

		mBtnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				Log.v("myring", "after 10 seconds ");
				isRecording = false;//改变条件使线程结束(即结束录音操作)
				new Thread(new Runnable() {
					public void run() {
						try {
							//等待录音线程结束
							if (thread != null) {
								// Waiting here lets record() leave its loop and close the stream
								// first; without it play() could read a partly written file.
								thread.join();
							}
						} catch (InterruptedException e) {
						}
						// 开始结束后读出文件内容
						Log.v("myring", "start play");
						play();
						Log.v("myring", "finished play");
					}
				}).start();
			}
		});
		
		// Built on the UI thread, so text posted by the recording thread is applied on the UI
		// thread.
		handler = new Handler() {
	        public void handleMessage(Message msg) { 
	        	Log.v("myring", "msg.what = "+msg.what);
	            String strMsg = (String)msg.obj;  
	            tv_time.setText(strMsg);  
	        }
	    };
	}

	/**
	 * 录音实现
	 */
	public void record() 
	{
		int frequency = 11025;
		int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
		int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

		// 本地保存
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+"test" + ".pcm");
		// 如果输出文件已存在的话，先删除
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();// 如果文件不存在则创建
		} catch (IOException e) {
			// 创建文件失败，抛出异常
			throw new IllegalStateException("Failed to create " + file.toString());
		}

		AudioRecord audioRecord = null;
		DataOutputStream dos = null;
		try {
			OutputStream os = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(os);
			dos = new DataOutputStream(bos);

			// 计算最小的缓冲区大小
			int bufferSize = AudioRecord.getMinBufferSize(frequency,channelConfiguration, audioEncoding);
			Log.v("myring", "bufferSize = " + bufferSize);

			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,channelConfiguration, audioEncoding,bufferSize);
			short[] buffer = new short[bufferSize];// 创建缓冲区buffer
			
			Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);
			
			audioRecord.startRecording();
			Log.v("myring", "isRecording = " + isRecording);
			Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);

			int icount = 0;
			int iCurrTime = 0;
			lStartTime = System.currentTimeMillis();

			// Each pass posts the time and then blocks in read until the buffer fills, so the
			// timer refreshes once per buffer.
			while (isRecording) 
			{
				Message msg = new Message();

				// 已录音的秒数
				iCurrTime = (int) ((System.currentTimeMillis() - lStartTime)/1000);
				
				String strTmp = FormatDuration(iCurrTime);
				msg.what = icount;
				msg.obj = strTmp;
				
				handler.sendMessage(msg);
				Log.v("myring", "icount = " + icount++);
				
				// A negative error code from read makes the copy loop below do nothing for that
				// pass.
				int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);//读取到buffer中，返回读取的short个数
				for (int i = 0; i < bufferReadResult; i++) {
					
					// DataOutputStream writes each sample as two big-endian bytes, the order
					// readShort in play() expects.
					dos.writeShort(buffer[i]);
				}
			
			}
			Log.v("myring", "bufferSize2 = " + bufferSize);
			
			audioRecord.stop();
			audioRecord.release();
			dos.close();
		} catch (Throwable t) {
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

	/**
	 * 播放录音
	 */
	public void play() {
		File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +"/"+"test" + ".pcm");
		// Two bytes per sample, so a 22050-byte file gives 11025 samples, one second at this rate.
		int musicLength = (int) (file.length()/2);
		short[] music = new short[musicLength];// 创建存放音频内容的数组

		try {
			InputStream is = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(is);
			DataInputStream dis = new DataInputStream(bis);
			int i = 0;
			while (dis.available() > 0) {
				// 倒序存放
				music[musicLength-1-i]=dis.readShort(); 
				i++;
			}

			dis.close();// 关闭数据输入流
			// 实例AudioTrack
			AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
					11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, musicLength, AudioTrack.MODE_STREAM);
			audioTrack.play();// 开始播放
			// 写入到AudioTrack中，会自动播放出来
			audioTrack.write(music, 0, musicLength);

		} catch (Throwable t) {
			Log.e("AudioTrack", "Playback Failed");
		}
	}
	
	
	/**
	 * Splits seconds into h/m/s: 3725 gives 1, 2, 5 and "01:02:05"; below an hour only minutes and
	 * seconds appear, e.g. 75 gives "01:15".
	 */
	public static String FormatDuration(int iDuration)
	{
		int iHour = iDuration/3600;
		int iMinute = (iDuration%3600)/60;
		int iSecond = iDuration%60;

		String strDuration = "";
		if (iHour > 0)
		{
			strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
		}
		else
		{
			strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
		}
		
		return strDuration;
	}
	
	/**
	 * Any value below 10 gets a leading "0": 7 gives "07", 12 stays "12".
	 */
	public static String GetFormatted(int i)
	{
		String strTmp = "" + i;
		if (i < 10)
		{
			strTmp = "0" + strTmp;
		}
		return strTmp;
	}
	
}
