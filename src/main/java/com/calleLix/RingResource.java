/*
 * Shows a web page in a WebView and exposes two JavaScript calls, audit and download, through the
 * apkshare interface. audit streams a URL into previewPlayer behind a stop dialog; download
 * derives a local file name and, if that file is absent, starts a QueryImgTask that runs a
 * MultiDownloadNew plus a watcher thread. The watcher polls the download percent and reports
 * through myHandler, which updates or dismisses the shared dialog on the UI thread and on success
 * calls DownloadFinished to have strMP3File scanned. bIndownload is the flag that the cancel
 * button, the watcher and the handler all check.
 */
package com.calleLix;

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
	private ProgressDialog webloaddlg;
    private AdView adView;
	/**
	 * Holds the download threads started by QueryImgTask; stopAllThreads stops them and empties
	 * the list.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * True while a download runs; clearing it makes the watcher loop end and the handler ignore
	 * progress updates.
	 */
	private boolean bIndownload = false;
	private ProgressDialog dialog;
	private int miSetType =0;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	/**
	 * Set by both audit (the streamed URL) and download (the local target path); DownloadFinished
	 * builds its file URI from whichever value was set last.
	 */
	private String strMP3File;
	private ProgressDialog mStreamingProgressDlg;
	
	private ProgressDialog mStreamingProgressDlgPrev;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);

        // Shared download progress dialog; its cancel button clears bIndownload and stops the
        // download threads, after which the watcher sends -2.
        dialog = new ProgressDialog(this);
        dialog.setButton(getString(R.string.btn_cancel),
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                int which) {
                                        bIndownload=false;
                                        stopAllThreads();
                                }
                        });
        
        //广告AdView
        String strAds = "YOUR_ADMOB_PUBLISHER_ID";
        adView = new AdView(this, AdSize.SMART_BANNER, strAds);
        LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
        layout.addView(adView);
        adView.loadAd(new AdRequest());

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Intent.ACTION_SEARCH.equals(action)) {
        	intent.getStringExtra(SearchManager.QUERY);
        }	
    	mWebView = (WebView)findViewById(R.id.mylibraryweb);
		webloaddlg = new ProgressDialog(this);
        	WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setSavePassword(false);
			webSettings.setSaveFormData(false);
			webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		mWebView.loadUrl(this.getResources().getString(R.string.recource_location));
		// Links outside the txt_domain prefix open in another app via ACTION_VIEW, links inside
		// load in this WebView; returning true in both cases stops the WebView from loading the
		// URL on its own.
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(!url.startsWith(getString(R.string.txt_domain))){
					Uri uri = Uri.parse(url);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
				 } else {
					System.out.println(url);
					view.loadUrl(url);
				 }
				 return true;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				webloaddlg.dismiss();		
				
				super.onPageFinished(view, url);
			}
			
		});
		
		DemoJSInterface js = new DemoJSInterface();
		// Page scripts call these as apkshare.audit(url) and apkshare.download(url).
		mWebView.addJavascriptInterface(js, "apkshare");
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);

	}
	public void quitSystem() {
		this.finish();
	}
	private MyHandler myHandler= new MyHandler();
	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread, where the dialog may be touched.
	 */
	class MyHandler extends Handler {

		// 子类必须重写此方法,接受数据
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DISMISS_DIALOG:
				if (dialog!=null){
					dialog.dismiss();
				}
				break;
			// Sent by the watcher when the download reached 100% without a cancel: hides the
			// dialog, shows a toast and has the file scanned.
			case NOTIFY_DATA:
				if (dialog!=null){
	                dialog.dismiss();
	                Toast downloadToast=Toast.makeText(RingResource.this, R.string.tip_download_end,
	                     2000);
	    			downloadToast.setGravity(Gravity.BOTTOM, 0, 0);
	    			downloadToast.show();
					DownloadFinished();
				}
				break;
			// Sent by the watcher when the download was cancelled or stopped short of 100%.
			case -2:
				dialog.dismiss();
				break;
			case SHOW_DIALOG:
				// Progress arriving after a cancel is ignored; a null obj is shown as 0%.
				if (dialog!=null && bIndownload){
					String strPercentage=(String) msg.obj;
					if (strPercentage==null)
						strPercentage="0%";
					
					dialog.setMessage("Loading " + strPercentage);
                    dialog.show();
				}
				break;
				
				case 20:{
					DownloadFinished();
					break;
				}
			default:

				break;
			}
			super.handleMessage(msg);
		}

		private static final int DISMISS_DIALOG = 7;
		

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DIALOG = 6;
		private static final int SHOW_DOWNLOAD_PERCENT=4;
		private static final int SHOW_PROGRESSBAR = 2;
		
		private static final int SHOW_MSG=8;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		
		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}
	};

	public boolean removeThread(Thread currThread){
		return false;
	}
	//Stop all threads running
	public void stopAllThreads(){
		// Each entry is a MultiDownloadNew, the only type doInBackground adds, so the cast holds;
		// only threads still alive are told to stop before the list is emptied.
		for (int iIndex=0; iIndex<mThreadsList.size(); iIndex++){
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread!=null){
				if (curThread.isAlive())
					curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}
	
	class QueryImgTask extends AsyncTask {

		
		/**
		 * Called from the watcher thread, not by AsyncTask itself; it posts the percent to
		 * myHandler, e.g. 42 becomes the message Loading 42%.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (bIndownload==false)
            	dialog.dismiss();
            else{
            	String strPercentage=String.valueOf(iPercent) + "%";
            	Message message = new Message();
                message.what = MyHandler.SHOW_DIALOG;
                message.obj=strPercentage;
                myHandler.sendMessageDelayed(message,0L);
            }
           
		}

		/*
		 * Starts a multi-threaded download of arg0[0] to arg0[1] with arg0[2] threads
		 * and watches its progress on a separate thread
		 */
		@Override
		protected Object doInBackground(Object... arg0) {
			bIndownload=true;
			final String strTempFolder = RingUtil.getTempFolder()+"/";

			try {
				// Empties the temporary folder before each download; a failure is only printed,
				// and the download goes ahead.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e) {
				e.printStackTrace();
			}
            
        	// The arguments are the source URL, the final path and the thread count as a string;
        	// download passes 3.
        	int startThread = Integer.parseInt((String)arg0[2]);
			System.out.println((String)arg0[0]);
			System.out.println((String)arg0[1]);
			System.out.println(strTempFolder);
			final String strPath = (String)arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String)arg0[0], (String)arg0[1],strTempFolder);
			mThreadsList.add(multiDownload);
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable(){

				@Override
				public void run() {
					// Polls every 200 ms until the percent reaches 100 or bIndownload is cleared;
					// an interrupt sends what = -1, which falls to the handler's default case, and
					// polling goes on.
					while (multiDownload.getPercntInt() < 100) {
			    		if (bIndownload==false){
			    			break;
			    		}
						try {
							Thread.sleep(200);	
            				onProgressUpdate(multiDownload.getPercntInt());  
						} catch (InterruptedException e) {
							  Message mDown = new Message();
			                  mDown.what=-1;
							  myHandler.sendMessage(mDown);
						}
					}
					Message msFinish= new Message();
					//判断是否下载完成
					if (multiDownload.getPercntInt()==100 && bIndownload==true){
                        msFinish.what=MyHandler.NOTIFY_DATA;
                        msFinish.obj=strPath;
					}
					else{
						msFinish.what=-2;
						dialog.dismiss();
						
				    }
					myHandler.sendMessage(msFinish);
				}
				
			});
			tdDownload.start();
			
			// Returns at once while the download and the watcher keep running on their own
			// threads.
			return true;
		}
	}
	
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	@Override
	protected void onDestroy() {
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished(){
		//扫描下载的文件
		 Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
		 sendBroadcast(intent);
	}
	
	//给JS的返回
	class DemoJSInterface{
		@JavascriptInterface
		public void audit(String strUrl){
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						audit(strUrl);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(strUrl);
			System.out.println("-----audit----------------------");
			strMP3File = strUrl;
			// The stop dialog is built once and reused; its Stop button halts and resets
			// previewPlayer.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingResource.this);
				mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.stop),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								previewPlayer.stop();
								previewPlayer.reset();
							}
						});
			}
			// The title is the text after the last '/', e.g. tone.mp3 for a URL ending in
			// /ring/tone.mp3.
			String fileName = strUrl.substring(strUrl.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(fileName);
			mStreamingProgressDlg.show();
			// prepare() blocks while the stream buffers, so it runs off the UI thread; the dialog
			// closes when playback completes or when any step throws.
			new Thread(new Runnable(){
				public void run() {
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
							@Override
							public void onCompletion(MediaPlayer mp) {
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
		//调用下载的接口
		@JavascriptInterface
		public void download(String strUrl)
		{
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(strUrl);
					}
				});
				return;
			}
			QueryImgTask downloadTask = new QueryImgTask();
			 //档名处理
	         String strDownloadUrl= strUrl;
	         String strFinalPath=RingUtil.getSubFolder()+"/";
	         
		     // strUrl must contain '/'; otherwise lastIndexOf gives -1 and substring(0, -1)
		     // throws.
		     String strFront=strUrl.substring(0, strUrl.lastIndexOf('/'));
		     String strFileName=strUrl.substring(strUrl.lastIndexOf('/')+1);
		     int iHashCode=strFront.hashCode();
		     // Every dot in the name gets the prefix hash put before it, so the same name under
		     // different prefixes usually maps to different local files; e.g. .../a/song.mp3 with
		     // prefix hash 123 becomes song_123.mp3.
		     strFileName=strFileName.replace(".", "_" + iHashCode + ".");
		     
		     
		     strFinalPath+=strFileName;
		     
		     strMP3File = strFinalPath;
		     
		     // An existing file is only rescanned; otherwise the dialog shows 0% and a download
		     // with three threads starts.
		     if (!RingUtil.fileExist(strMP3File)){
			     int iThreadnum=3;
			     Message downstartmsg=new Message();
			     downstartmsg.what=MyHandler.SHOW_DIALOG;
			     downstartmsg.obj="0%";
			     myHandler.sendMessageDelayed(downstartmsg,0L);
			     downloadTask.execute(strDownloadUrl,strFinalPath,String.valueOf(iThreadnum));
		     }
		     else
		    	 DownloadFinished();
		}
	}
}
