/*
 * Records mono 16-bit PCM from the microphone into test.pcm on external storage, then plays it
 * back. The start button sets isRecording and runs record() on a new thread. That thread loops
 * reading AudioRecord buffers into the file and posts the elapsed time, formatted by
 * FormatDuration, to the handler that updates tv_time. The stop button clears isRecording, then on
 * another thread joins the recording thread before calling play(), so playback waits for record()
 * to return and close its stream. play() loads the whole file into memory in reverse sample order
 * and writes it to an AudioTrack at the same 11025 Hz rate.
 */
package com.torleNia;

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

/*
* 录音和回放的客户端
*/

public class RecordActPageA extends Activity {

    /**
     * Shared between the UI thread, which sets and clears it, and the recording thread, whose loop
     * runs while it is true; it also turns a second start click into a no-op while recording.
     */
    public Boolean isRecording = false;

    // 实例化录音按钮控件与录音时间控件
    private Button mBtnStart, mBtnStop;
    public TextView tv_time;
    /**
     * Wall-clock time when the current recording loop began; record() subtracts it from the
     * current time to get the elapsed seconds shown in tv_time.
     */
    private long lStartTime = 0;

    // 辅助线程
    private Thread thread;

    // 辅助handler
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recorda);

        // 实例化按钮
        mBtnStart = (Button) this.findViewById(R.id.btn_start);
        mBtnStop = (Button) this.findViewById(R.id.btn_stop);

        // 实例化录音时长控件
        tv_time = (TextView) this.findViewById(R.id.tv_timer);
        tv_time.setText("test"); // init test.

        // 启动录音
        mBtnStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Ignore repeated start clicks; otherwise a second thread would delete, recreate
                // and write the same file at the same time.
                if (isRecording) {
                    return;
                }
                isRecording = true;

                // Recording blocks in AudioRecord.read, so it runs off the UI thread; the
                // reference is kept so the stop handler can join it.
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        record(); // 调用录音方法
                    }
                });
                thread.start();

            }
        });

        // 停止录音
        mBtnStop.setOnClickListener(new View.OnClickListener() {

            @Override
            // 单击停止录音
            public void onClick(View v) {
                final int delay = 10;
                Log.v("myring", "after " + delay + " seconds ");
                isRecording = false; // 设置录音停止，录音线程判断状态为停止后会跳出循环
                // The join and playback run on a new thread so the click handler returns at once;
                // play() itself blocks while the streaming track takes the samples.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // If stop is pressed before any start, thread is null and play() runs
                            // at once on whatever test.pcm already exists.
                            if (thread != null)
                                thread.join(); // 等待还在录音中的线程完毕。
                        } catch (InterruptedException e) {
                        }
                        Log.v("myring", "start play");
                        play(); // 播放录制的文件
                        Log.v("myring", "finished play");
                    }
                }).start();
            }
        });

        // 初始化handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The handler is created on the UI thread in onCreate, so this runs there and may
                // touch tv_time; record() posts the formatted time in obj and its loop counter in
                // what.
                Log.v("myring", "msg.what = " + msg.what);
                String strMsg = (String) msg.obj;
                tv_time.setText(strMsg);
            }
        };
    }

    // 开始录音
    public void record() {
        // 得到录音文件的存储路径
        String strAudioFilePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/test.pcm";
        // 指定PCM的频率
        int frequency = 11025;
        // 指定PCM的声道配置
        int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
        // AudioFormat类的一个常量，用以指定音频的格式。每个样本的比特数目。
        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT; // 每个数据16bit

        // 若file已经存在，删掉
        File fileAudio = new File(strAudioFilePath);
        // Deleting and recreating ensures the file exists and is empty before the output stream
        // opens.
        if (fileAudio.exists()) {
            fileAudio.delete();
        }

        // 创建文件
        try {
            fileAudio.createNewFile();
        } catch (IOException e) {
            // Thrown outside the try below, so it propagates out of record() and ends the
            // recording thread.
            throw new IllegalStateException("Failed to create "
                    + fileAudio.toString());
        }

        // 创建文件输出流
        OutputStream os;
        // Declared outside the try so the catch can release the recorder and close the stream when
        // any later step fails.
        AudioRecord audioRecord = null;
        DataOutputStream dos = null;
        try {
            os = new FileOutputStream(fileAudio);
            // 用缓冲区来提高效率
            BufferedOutputStream bos = new BufferedOutputStream(os);
            // 用于将基本数据类型写入字节输出流
            dos = new DataOutputStream(bos);

            // 获取缓冲区大小
            int bufferSize = AudioRecord.getMinBufferSize(frequency,
                    channelConfiguration, audioEncoding);
            Log.v("myring", "bufferSize = " + bufferSize);

            // 实例化AudioRecord对象
            // 第一个参数为音源,录音机一般为AudioSource.MIC,还有优先的MediaRecorder类也有AudioSource属性.
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, frequency,
                    channelConfiguration, audioEncoding, bufferSize);

            // 用于读取的 buffer
            short[] buffer = new short[bufferSize];

            Log.v("myring", "startRecording 1 bufferSize = " + bufferSize);

            audioRecord.startRecording(); // 开始录音

            Log.v("myring", "isRecording = " + isRecording);

            // read returns how many shorts were actually filled, which can be fewer than requested
            // or negative on error; the write loop uses it, so only real samples reach the file
            // and a negative value writes nothing.
            int audioRecordedLen = 0;
            Log.v("myring", "startRecording 2 bufferSize1 = " + bufferSize);

            int icount = 0;

            lStartTime = System.currentTimeMillis();

            Long tsLong = 0L;

            // 录音状态
            while (isRecording) {

                // One message per read: the label updates about once per buffer, and the elapsed
                // time is truncated to whole seconds, e.g. 65,400 ms gives 65 s, shown as 01:05.
                Message msg = new Message();
                tsLong = System.currentTimeMillis() - lStartTime;
                int iCurrTime = (int) (tsLong / 1000);
                String strTmp = FormatDuration(iCurrTime);
                msg.what = icount;
                msg.obj = strTmp;
                handler.sendMessage(msg);
                Log.v("myring", "icount = " + icount++);

                // 把buffer里的内容写入输出流，这样文件就有了PCM的内容
                // AudioRecord.read(buffer, 读取开始位置, 读取长度);
                audioRecordedLen = audioRecord.read(buffer, 0, bufferSize);
                for (int i = 0; i < audioRecordedLen; i++) {
                    // writeShort stores each sample as two bytes, high byte first, which is the
                    // order readShort in play() expects.
                    dos.writeShort(buffer[i]);
                }
            }

            Log.v("myring", "bufferSize2 = " + bufferSize);
            // 录音结束
            audioRecord.stop();
            // Releasing frees the native recorder; closing dos flushes the buffered stream and
            // closes the file, so the length play() reads covers all written samples.
            audioRecord.release();
            dos.close();

        } catch (Throwable t) {
            // On any failure the recorder and stream are freed and the error is only logged.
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

    // 播放录制的音频文件
    public void play() {
        // 得到录音文件
        String strAudioFilePath2 = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/test.pcm";
        File file = new File(strAudioFilePath2);
        // 实例化Stream
        long length = file.length();
        // Two bytes per 16-bit sample, so a 22,050-byte file holds 11,025 samples, one second at
        // 11025 Hz.
        int musicLength = (int) (length / 2);
        short[] music = new short[musicLength];
        try {
            InputStream is = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(is);
            DataInputStream dis = new DataInputStream(bis);
            int i = 0;

            // 输入stream -> 输出stream
            // dis.available() 返回流中剩余可读的字节数
            while (dis.available() > 0) {
                // With i starting at 0, the first sample read goes to index musicLength-1 and the
                // last to index 0, so the track plays the recording backwards.
                music[musicLength - 1 - i] = dis.readShort();// 从文件流中倒序读取音频数据到short[]数组里
                i++;
            }
            dis.close();
            // 实例AudioTrack
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    11025, AudioFormat.CHANNEL_CONFIGURATION_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, music.length, AudioTrack.MODE_STREAM);
            // 开始播放
            audioTrack.play();

            // 用audioTrack.write(short[] audioData, int offsetInShorts, int
            // sizeInShorts)往声卡中写数据作为播放数据
            // 播放数据源
            audioTrack.write(music, 0, music.length);
        } catch (Throwable t) {
            // Any error, such as FileInputStream failing on a missing file, is only logged and
            // nothing is played.
            Log.e("AudioTrack", "Playback Failed");
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, showing hours only when nonzero, e.g. 3725
     * gives 01:02:05 while 125 gives 02:05.
     */
    public static String FormatDuration(int iDuration) {
        // duration : second
        int iHour;
        int iMinute;
        int iSecond;

        iHour = iDuration / 3600;
        iMinute = (iDuration % 3600) / 60;
        iSecond = iDuration % 60;

        String strDuration;
        if (iHour > 0) {
            strDuration = GetFormatted(iHour) + ":" + GetFormatted(iMinute)
                    + ":" + GetFormatted(iSecond);
        } else {
            strDuration = GetFormatted(iMinute) + ":" + GetFormatted(iSecond);
        }
        return strDuration;
    }

    public static String GetFormatted(int i) {
        String strTmp = "" + i;

        // Pads values below 10 with a leading zero, e.g. 7 gives 07 while 42 stays 42.
        if (i < 10) {
            strTmp = "0" + strTmp;
        }
        return strTmp;
    }
}
