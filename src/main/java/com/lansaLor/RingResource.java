package com.lansaLor;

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

public class RingResource extends Activity{

    private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
    private boolean bIndownload = false;
    private ProgressDialog dialog;
    private int miSetType = 0;

    private boolean bSearch = false;
    private ProgressDialog mStreamingProgressDlgPrev;
    private ProgressDialog mStreamingProgressDlg;
    private MediaPlayer previewPlayerPrev = new MediaPlayer();
    private MediaPlayer previewPlayer = new MediaPlayer();
    private String strMP3File;
    private String mStrPath = RingUtil.getSubFolder();
    private WebView mWebView;
    private AdView adView;


    private MyHandler myHandler = new MyHandler();
    private ProgressDialog webloaddlg;

    @Override
     public void onCreate(Bundle paramBundle){
        super.onCreate(paramBundle);
        setContentView(R.layout.ringresource);

        dialog = new ProgressDialog(this);
        dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface arg0, int arg1)
            {
                bIndownload = false;
                stopAllThreads();
            }
        });

        // Create the adView
        String strAdUnitId = "YOUR_AD_UNIT_ID";
        String strAds = strAdUnitId;

        adView = new AdView(this, AdSize.SMART_BANNER, strAds);


        // Lookup the LinearLayout that holds the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());

        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
            intent.getStringExtra(SearchManager.QUERY);
        }

        webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);

        WebSettings localWebSettings = mWebView.getSettings();
        localWebSettings.setJavaScriptEnabled(true);

        localWebSettings.setSavePassword(false);
        localWebSettings.setSaveFormData(false);
        localWebSettings.setSupportZoom(true);

        webloaddlg.setMessage("web loading...");

        webloaddlg.show();
        mWebView.loadUrl(getResources().getString(R.string.recource_location));

        mWebView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,String url){
                if(!url.startsWith(getString(R.string.txt_domain))){
                    Uri uri =Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }else{
                    System.out.println(url);

                        view.loadUrl(url);

                }
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                webloaddlg.dismiss();
                super.onPageFinished(view, url);
            }
        });


        DemoJSInterface localDemoJavaScriptInterface = new DemoJSInterface();
        mWebView.addJavascriptInterface(localDemoJavaScriptInterface, "apkshare");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quitSystem();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void quitSystem() {
        finish();
    }



    public boolean removeThread(Thread paramThread)
    {

        return false;
    }

    public void stopAllThreads()
    {
        for (int iIndex = 0;iIndex <  mThreadsList.size(); iIndex++ )      {
            MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
            if((curThread != null ) &&(curThread.isAlive())) {
                curThread.stopRun();
            }
        }
        mThreadsList.clear();
    }



    class MyHandler extends Handler
    {
        private static final String INFO = "info";
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_MSG = 8;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;

        private void dismissMyDialog()
        {
            sendEmptyMessage(DISMISS_DIALOG);
        }

        private void notifyDataSetChanged()
        {
            Message localMessage = new Message();
            localMessage.what = NOTIFY_DATA;
            sendMessage(localMessage);
        }

        private void showMyDialog()
        {
            sendEmptyMessage(SHOW_DIALOG);
        }

        public void handleMessage(Message paramMessage)
        {
            switch (paramMessage.what)
            {
                case -2:
                    dialog.dismiss();
                    break;

                case NOTIFY_DATA:
                    if(dialog != null)
                    {
                        dialog.dismiss();
                        Toast localToast = Toast.makeText(RingResource.this, R.string.tip_download_end, 2000);
                        localToast.setGravity(Gravity.BOTTOM, 0, 0);
                        localToast.show();
                        DownloadFinished();
                    }
                    break;
                case 20:
                    DownloadFinished();
                    break;


                case SHOW_DIALOG:
                    if(dialog != null)
                    {
                        if(bIndownload)
                        {
                            String strShowPrecent = (String)paramMessage.obj;
                            if(strShowPrecent == null)
                                strShowPrecent = "0%";

                            dialog.setMessage("Loading " + strShowPrecent);
                            dialog.show();
                        }
                    }
                    break;
                case DISMISS_DIALOG:
                    if(dialog != null )
                        dialog.dismiss();
                    break;
            }

            super.handleMessage(paramMessage);
        }
    }

    @Override
    protected void onDestroy() {
        previewPlayer.release();
        previewPlayerPrev.release();
        super.onDestroy();
    }

    public void DownloadFinished()
    {
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
    }

    class DemoJSInterface {
        @JavascriptInterface
        public void audit(final String paramString) {
                // the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            audit(paramString);
                        }
                    });
                    return;
                }
                System.out.println("-----audit----------------------");
            System.out.println(paramString);
                System.out.println("-----audit----------------------");
            strMP3File = paramString;

            if (mStreamingProgressDlg == null) {
                mStreamingProgressDlg = new ProgressDialog(RingResource.this);
                mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
                mStreamingProgressDlg.setIndeterminate(true);
                mStreamingProgressDlg.setCancelable(true);
                mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDlgInterface, int paramInt) {

                        previewPlayer.stop();
                        previewPlayer.reset();

                    }
                });
            }
            String strTitle = paramString.substring(paramString.lastIndexOf('/') + 1);
            mStreamingProgressDlg.setTitle(strTitle);
            mStreamingProgressDlg.show();
            Thread thread = new Thread(new Runnable()
            {

                public void run()
                {
                    try
                    {
                        previewPlayer.reset();
                        previewPlayer.setDataSource(strMP3File);
                        previewPlayer.prepare();
                        previewPlayer.start();
                        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            public void onCompletion(MediaPlayer paramMediaPlayer)
                            {
                                 try
                                 {
                                    mStreamingProgressDlg.dismiss();
                                     previewPlayer.reset();
                                 }
                                 catch (Exception e)      {
                                 }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                        mStreamingProgressDlg.dismiss();
                    }
                }
            });
            thread.start();
        }

        @JavascriptInterface
        public void download(String paramString)
        {
            // the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
            if (Looper.myLooper() != Looper.getMainLooper()) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        download(paramString);
                    }
                });
                return;
            }

            QueryImgTask task = new QueryImgTask();
            final Object[] arrayOfObject = new Object[3];


            arrayOfObject[0] = paramString;
            String strTmpLocal = RingUtil.getSubFolder()+ "/";

            // Local name gets the hash of the remote folder to keep files apart
            String strFirst = paramString.substring(0, paramString.lastIndexOf('/'));
            String strLast = paramString.substring(paramString.lastIndexOf('/') + 1);
            strLast  = strLast.replace(".", "_" + strFirst.hashCode() + ".");
            strTmpLocal +=strLast;


            strMP3File  = strTmpLocal;
            if (RingUtil.fileExist(strMP3File))
            {
                DownloadFinished();
            }
            else
            {
                arrayOfObject[1] = strTmpLocal;
                Integer iThreadnum = 3;
                arrayOfObject[2] = String.valueOf(iThreadnum);

                Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = "0%";
                myHandler.sendMessageDelayed(m, 0);

                task.execute(arrayOfObject);
            }
        }
    }

    class QueryImgTask extends AsyncTask
    {
        protected void onProgressUpdate(final int iPercent)
        {
            if (!bIndownload)
                dialog.dismiss();
            else
            {
                Message m = new Message();
                m.what = MyHandler.SHOW_DIALOG;
                m.obj = iPercent + "%";
                myHandler.sendMessageDelayed(m, 0);
            }
        }

        protected Object doInBackground(Object[] paramArrayOfObject)
        {
            bIndownload = true;

            String strTmpLocal2 = RingUtil.getTempFolder() + "/";
            try
            {
                RingUtil.delAllFile(strTmpLocal2);
            }
            catch (IOException e1) {
                e1.printStackTrace();
            }

            int mi = Integer.parseInt((String)paramArrayOfObject[2]);

            System.out.println((String)paramArrayOfObject[0]);
            System.out.println((String)paramArrayOfObject[1]);
            System.out.println(strTmpLocal2);

            final String strObj = (String)paramArrayOfObject[1];

            final MultiDownloadNew multiDownload = new MultiDownloadNew(mi,  (String)paramArrayOfObject[0],  (String)paramArrayOfObject[1], strTmpLocal2);
            mThreadsList.add(multiDownload);
            multiDownload.start();
            myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

            Thread tdDownload = new Thread(new Runnable()
            {
                public void run()
                {
                        // Poll the download progress until it finishes or is cancelled
                        while (multiDownload.getPercntInt() < 100 && (bIndownload))
                        {
                            try
                            {
                                Thread.sleep(200L);
                                onProgressUpdate(multiDownload.getPercntInt());
                            }
                            catch (InterruptedException e)
                            {
                                Message m = new Message();
                                m.what = -1;
                                myHandler.sendMessage(m);
                            }
                        }

                    Message m = new Message();
                    if (multiDownload.getPercntInt() == 100 && (bIndownload))
                    {
                        m.what = MyHandler.NOTIFY_DATA;
                        m.obj = strObj;
                    }else{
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
}
