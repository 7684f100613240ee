/*
 * Shows a remote ringtone library in a WebView under an ad banner and lets the page preview or
 * download audio through a JavaScript bridge registered as "apkshare". audit streams a URL into a
 * MediaPlayer on a background thread behind a cancellable progress dialog; download derives a
 * local file name and, unless that file exists, starts a QueryImgTask that runs a MultiDownloadNew
 * and polls its percentage. Progress and completion travel back as messages to MyHandler, which
 * updates the shared dialog and asks the media scanner to index the finished file. The bIndownload
 * flag ties the cancel button, the polling thread and the handler together.
 */
package com.veldeRo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ring3.util.MultiDownloadNew;
import com.ring3.util.RingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class RingResource extends Activity {

    private WebView mWebView;

    private String strMP3File;

    private ProgressDialog webloaddlg;

    private ProgressDialog dialog;

    /**
     * Holds the download threads started by doInBackground so the dialog's cancel button can stop
     * them through stopAllThreads.
     */
    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();

    /**
     * Set by doInBackground and cleared by cancel; once false the polling loop ends and the dialog
     * stops updating.
     */
    private boolean bIndownload = false;

    private int miSetType =0;

    private boolean bSearch = false;

    private String mStrPath = RingUtil.getSubFolder();

    private AdView adView;

    private ProgressDialog mStreamingProgressDlg;

    private ProgressDialog mStreamingProgressDlgPrev;

    // mp3 preview player
    private MediaPlayer previewPlayer = new MediaPlayer();

    private MediaPlayer previewPlayerPrev = new MediaPlayer();

    /**
     * Built while the activity is constructed on the main thread, so its messages are handled on
     * the UI thread.
     */
    private MyHandler myHandler = new MyHandler();

    // mp3前台试听组件--结束

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.ringresource);

        dialog = new ProgressDialog(this);
        // Cancelling clears the flag first, so the polling thread leaves its loop and reports
        // failure (-2) instead of completion.
        dialog.setButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        bIndownload = false;
                        stopAllThreads();

                    }
                });

        String strAds = "YOUR_ADMOB_PUBLISHER_ID";
        // 创建要使用的广告视图：
        adView = new AdView(this, AdSize.SMART_BANNER, strAds);
        // 在布局中查找 LinearLayout：
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        // 将 AdView 添加到 LinearLayout：
        layout.addView(adView);
        // 发起常规请求：
        adView.loadAd(new AdRequest());

        Intent intent = getIntent();

        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            intent.getStringExtra(SearchManager.QUERY);
        }

        webloaddlg = new ProgressDialog(this);

        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to call the apkshare bridge; saved passwords and form
        // data are turned off.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);

        webloaddlg.setMessage("web loading...");

        webloaddlg.show();

        mWebView.loadUrl(this.getResources().getString(R.string.recource_location));

        mWebView.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Links outside the configured domain open in an external app through ACTION_VIEW,
                // links inside it load in this WebView; returning true in both cases skips the
                // WebView's default handling.
                if (!url.startsWith(getString(R.string.txt_domain))) {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    System.out.println(url);
                    view.loadUrl(url);
                }

                // 返回true表示由应用程序自己处理这个Url链接
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                webloaddlg.dismiss();
                super.onPageFinished(view, url);
            }
        });

        // WebView添加JAVA对象////////////////////////////
        DemoJSInterface jsInterface = new DemoJSInterface();
        mWebView.addJavascriptInterface(jsInterface, "apkshare");

    }

    class DemoJSInterface {

        @JavascriptInterface
        public void audit(String strParam) {
            // the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Re-enters audit on the UI thread and returns, so the rest of the method runs
                // only there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        audit(strParam);
                    }
                });
                return;
            }
            System.out.println("-----audit----------------------");
            System.out.println(strParam);
            System.out.println("-----audit----------------------");

            // 试听方法：strParam 文件http路径
            strMP3File = strParam;
            // Built once and reused; its stop button halts and resets the shared preview player.
            if (mStreamingProgressDlg == null) {
                mStreamingProgressDlg = new ProgressDialog(RingResource.this);
                mStreamingProgressDlg
                        .setMessage(getString(R.string.mStreaming_message));
                mStreamingProgressDlg.setIndeterminate(true);
                mStreamingProgressDlg.setCancelable(true);
                mStreamingProgressDlg.setButton(getString(R.string.stop),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                previewPlayer.stop();
                                previewPlayer.reset();
                            }
                        });
            }

            // The title is the last path segment, so ".../tones/bell.mp3" gives "bell.mp3".
            String strFileName = strParam.substring(strParam.lastIndexOf('/')+1);
            mStreamingProgressDlg.setTitle(strFileName);
            
            mStreamingProgressDlg.show();
            new Thread(new Runnable() {

                public void run() {
                    try {
                        // prepare() on a network source blocks until enough is buffered, which is
                        // why this runs on its own thread; reset() first lets a new preview
                        // replace one still playing.
                        previewPlayer.reset();
                        previewPlayer.setDataSource(strMP3File);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            public void onCompletion(MediaPlayer arg0) {
                                try {
                                    mStreamingProgressDlg.dismiss();
                                    previewPlayer.reset();
                                } catch (Exception e) {

                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        mStreamingProgressDlg.dismiss();
                    }

                }

            }).start();

        }

        // strParam 文件http路径

        @JavascriptInterface
        public void download(String strParam) {
            // the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Same hop to the UI thread as in audit, since AsyncTask.execute must be called
                // there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        download(strParam);
                    }
                });
                return;
            }
            QueryImgTask task = new QueryImgTask();
            Object[] arrObjects = new Object[3];
            arrObjects[0] = strParam; // Download URL;
            String strMP3Local = RingUtil.getSubFolder()+"/";
            String strFirstHalf = strParam.substring(0,strParam.lastIndexOf('/'));
            String strSecondHalf = strParam.substring(strParam.lastIndexOf('/')+1);
            String strTmpName = strSecondHalf.replace(".","_"+strFirstHalf.hashCode()+".");
            strMP3Local=strMP3Local+strTmpName;
            strMP3File=strMP3Local;
            // A file already downloaded is only announced to the media scanner again; nothing is
            // fetched.
            if ( RingUtil.fileExist(strMP3File) ) {
                DownloadFinished();
            }
            else {
                arrObjects[1] = strMP3Local; // Download Local Save Path
                int iThreadnum = 3;
                // The thread count travels as a string and is parsed back in doInBackground.
                arrObjects[2] = String.valueOf(iThreadnum); // Thread
                {
                    // SHOW_DIALOG shows the dialog only while bIndownload is true, which
                    // doInBackground sets; doInBackground also sends its own SHOW_DIALOG once the
                    // download has started.
                    Message m = new Message();
                    m.what = MyHandler.SHOW_DIALOG;
                    m.obj = "0%";
                    myHandler.sendMessageDelayed(m, 0);
                }
                task.execute(arrObjects);
            }
            
        }

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Finishes the activity, then still passes the key on to the default handling.
            quitSystem();
        }
        return super.onKeyDown(keyCode, event);
    }

    /* 退出程序的方法 */
    public void quitSystem() {

        finish();

    }

    public boolean removeThread(Thread curThread) {

        return false;
    }

    public void stopAllThreads() {

        for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
            Thread curThread = mThreadsList.get(iIndex);
            // Every entry is a MultiDownloadNew added in doInBackground, which makes the cast
            // hold; threads that have already ended are skipped.
            if (curThread != null && curThread.isAlive()) {
                ((MultiDownloadNew) curThread).stopRun();
            }
        }
        // Cleared after stopping, so a later download starts with an empty list.
        mThreadsList.clear();

    }

    @Override
    protected void onDestroy() {
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }

    // 下载完成技术类能，完成后做的工作
    public void DownloadFinished() {
        // Asks the media scanner to index strMP3File so the file is added to the media store.
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));

    }

    class MyHandler extends Handler {
        private static final int NOTIFY_DATA = 1;

        private static final int SHOW_PROGRESSBAR = 2;

        private static final int DISMISS_PROGRESSBAR = 3;

        private static final int SHOW_DOWNLOAD_PERCENT = 4;

        private static final int SHOW_DIALOG = 6;

        private static final int DISMISS_DIALOG = 7;

        private static final int SHOW_MSG = 8;

        private static final String INFO = "info";

        private void notifyDataSetChanged() {

            Message message = new Message();

            message.what = NOTIFY_DATA;

            this.sendMessage(message);

        }

        private void dismissMyDialog() {

            this.sendEmptyMessage(DISMISS_DIALOG);

        }

        private void showMyDialog() {

            this.sendEmptyMessage(SHOW_DIALOG);

        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            case NOTIFY_DATA:
                // On completion: closes the progress dialog, shows a toast and triggers the media
                // scan of strMP3File.
                if (dialog != null) {
                    dialog.dismiss();
                    Toast toast = Toast.makeText(RingResource.this,
                            R.string.tip_download_end, 2000);
                    toast.setGravity(Gravity.BOTTOM, 0, 0);
                    toast.show();
                    DownloadFinished();
                }
                break;

            case SHOW_DIALOG:
                // Falls back to "0%" when the message carries no string, as with the empty message
                // sent from doInBackground.
                if (dialog != null && bIndownload) {
                    String strMsg = (String) msg.obj;
                    if (strMsg == null) {
                        strMsg = "0%";
                    }
                    dialog.setMessage("Loading " + strMsg);
                    dialog.show();
                }
                break;

            case DISMISS_DIALOG:
                if (dialog != null) {
                    dialog.dismiss();
                }
                break;

            // Sent by the polling thread when the download ends below 100% or was cancelled.
            case -2: // 失败取消必须取消掉ProgressDialog
                dialog.dismiss();
                break;
            case 20:
                // 下载完成后扫描文件
                DownloadFinished();
                break;
             
            // Other codes, including -1 from an interrupted poll, are ignored.
            default:
                break;

            }

            super.handleMessage(msg);

        }

    }

    // mp3播放下载类--开始

    class QueryImgTask extends AsyncTask {

        /**
         * Called directly by the polling thread rather than through publishProgress, so it runs on
         * that thread and passes the percentage to myHandler; 42 is shown as "Loading 42%".
         */
        protected void onProgressUpdate(int iPercent) {
            if (!bIndownload) {
                dialog.dismiss();
            } else {
                Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = iPercent + "%";
                myHandler.sendMessageDelayed(m, 0);
            }
        }

        protected Object doInBackground(Object[] params) {

            bIndownload = true;

            String strTempFolder = RingUtil.getTempFolder() + "/";

            // 先清空临时目录
            try {
                // The temp folder is emptied before each download; a failure there is only printed
                // and the download goes ahead.
                RingUtil.delAllFile(strTempFolder);
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            int startThread = Integer.parseInt((String) params[2]);

            System.out.println((String) params[0]);
            System.out.println((String) params[1]);

            System.out.println(strTempFolder);

            final String strObj = (String)params[1];

            // Constructor arguments: thread count, source URL, local save path and temp folder.
            final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
                    (String) params[0], (String) params[1], strTempFolder);

            mThreadsList.add(multiDownload);

            multiDownload.start();

            myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

            // Polls every 200 ms until the percentage reaches 100 or the flag is cleared, so
            // doInBackground returns at once while the download keeps running.
            Thread tdDownload = new Thread(new Runnable() {

                public void run() {


                    while ((multiDownload.getPercntInt() < 100) && bIndownload) {

                        try {

                            Thread.sleep(200);

                            onProgressUpdate(multiDownload.getPercntInt());

                        } catch (InterruptedException e) {

                            Message m = new Message();

                            m.what = -1;

                            myHandler.sendMessage(m);

                        }

                    }

                    Message m = new Message();

                    // Success needs both 100% and the flag still set; a download cancelled after
                    // reaching 100% is reported as -2.
                    if (multiDownload.getPercntInt() == 100 && bIndownload) {

                        m.what= MyHandler.NOTIFY_DATA;
                        m.obj= strObj;

                    } else {

                        m.what = -2;

                        dialog.dismiss();

                    }

                    myHandler.sendMessage(m);

                }

            });

            tdDownload.start();

            return true;

        }

    }

    // mp3播放下载类-- 结束
}
