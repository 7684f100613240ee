/*
 * Shows a remote ring-tone page in a WebView, with a banner ad, and lets that page call into the
 * app through the JavaScript object "apkshare". A page call to audit streams the given URL through
 * previewPlayer behind a dialog. A call to download derives a local file name; if that file
 * already exists, it is only handed to the media scanner, otherwise a QueryImgTask is started. The
 * task launches a MultiDownloadNew worker and a polling thread that reports percentages to
 * MyHandler, which updates the progress dialog and, when the download is done, shows a toast and
 * triggers the scan. The bIndownload flag, strMP3File, the dialog and mThreadsList are shared by
 * these threads, and the dialog's Cancel button clears the flag and stops the workers.
 */
package com.velleTec;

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
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private ProgressDialog dialog;
	/**
	 * Filled by doInBackground; stopAllThreads casts each entry to MultiDownloadNew, so only those
	 * workers may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set when a download starts and cleared by Cancel; the polling loop and the SHOW_DIALOG case
	 * both check it.
	 */
	private boolean bIndownload = false;
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	/**
	 * Holds the last previewed URL or the last local download path; DownloadFinished scans
	 * whatever it holds when called.
	 */
	private String strMP3File;
	/**
	 * Created along with the activity on the main thread, so handleMessage runs there.
	 */
	private MyHandler myHandler = new MyHandler();
	private AdView adView;
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);
		
		dialog = new ProgressDialog(this);
		// Clearing the flag makes the polling thread leave its loop and send -2, and stopping the
		// workers ends the transfer.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						bIndownload  =false;
						stopAllThreads();
					}
				});
		
		// Create the adView
			String strAds = "YOUR_ADMOB_PUBLISHER_ID";
		    adView = new AdView(this, AdSize.SMART_BANNER, strAds);
		    // 广告容器布局对象
		    LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
		    layout.addView(adView);
		    //开始请求广告
		    adView.loadAd(new AdRequest());
		
		Intent intent = getIntent();
		String action = intent.getAction();
		String query;
        if (Intent.ACTION_SEARCH.equals(action)) {
            query = intent.getStringExtra(SearchManager.QUERY);
        }
		
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true); // 支持用户进行缩放
		
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		mWebView.loadUrl(getResources().getString(R.string.recource_location));
		// Links outside txt_domain are handed to an external viewer with ACTION_VIEW; links inside
		// it load in this WebView. Returning true in both cases keeps the WebView from loading the
		// URL again.
		mWebView.setWebViewClient(new WebViewClient() {		
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// 外部链接交给系统浏览器打开
						if (!url.startsWith(getString(R.string.txt_domain))) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						} else {
							System.out.println(url);
							view.loadUrl(url);
						}
						return true;
					}
		public void onPageFinished(WebView view, String url) {
						// Closes the dialog shown before loadUrl; this runs after every page load,
						// including in-app links.
						webloaddlg.dismiss();
							super.onPageFinished(view, url);
					}
		});

		DemoJSInterface jsInterface = new DemoJSInterface();
		// Only the methods marked @JavascriptInterface, audit and download, can be called by page
		// scripts.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	// Back finishes the activity, and the event is still passed on to super.
	    	if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() 
	{
		finish();
	}
	
	public boolean removeThread(Thread curThread)
	{
		boolean bRet = false;
		return bRet;
	}
	
	public void stopAllThreads ()
	{
		// Live workers are asked to stop, then the whole list is emptied whether or not each one
		// was alive.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
		{
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive())
			{
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}
	
	//javascript scripts
	class DemoJSInterface
	{
		@JavascriptInterface
		public void audit(String strParam) 
		{
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Re-entering on the UI thread passes the looper check, so the body then
						// runs there.
						audit(strParam);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(strParam);
			System.out.println("-----audit----------------------");
			strMP3File = strParam;
			
			// Built once and reused; its Stop button stops and resets the shared previewPlayer.
			if (mStreamingProgressDlg == null)
			{
				mStreamingProgressDlg = new ProgressDialog(RingResource.this);
				mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.stop),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialogInterface, int which)
					{
						previewPlayer.stop();
						previewPlayer.reset();
					}
				});
			}

			// The title is the text after the last slash, e.g. "songs/bell.mp3" gives "bell.mp3".
			String strFileName = strParam.substring(strParam.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				public void run() 
				{
					try 
					{
						// The reset comes first so a player left from an earlier preview accepts a
						// new source; prepare blocks this worker thread while the stream buffers.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						// When playback ends, the dialog closes and the player is reset, ready for
						// the next preview.
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							public void onCompletion(MediaPlayer mp) 
							{
								try
								{
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								}
								catch(Exception e){};
							}
						});
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
						mStreamingProgressDlg.dismiss();
					}
				}
			}).start();
		}
		
		@JavascriptInterface
		public void download(String strParam) 
		{
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(strParam);
					}
				});
				return;
			}
			QueryImgTask task = new QueryImgTask();//在开启子线程！！
			Object[] arrObjects = new Object[3];
			arrObjects[0] = strParam;// file url
			
			String strMP3Local = RingUtil.getSubFolder() + "/";
			
			// For "x/a/tone.mp3" the halves are "x/a" and "tone.mp3", giving "tone_N.mp3" where N
			// is the hashCode of "x/a"; replace acts on every dot, so "my.tone.mp3" gets N before
			// each dot.
			String strFirstHalf = strParam.substring(0, strParam.lastIndexOf('/'));
			String strSecondHalf = strParam.substring(strParam.lastIndexOf('/') + 1);
			
			// 文件名中加入路径的hash，避免重名
			strMP3Local = strMP3Local + strSecondHalf.replace(".", "_" + strFirstHalf.hashCode() + ".");
			
			strMP3File = strMP3Local;
			// A file already on disk skips the download and is only rescanned.
			if (RingUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				arrObjects[1] = strMP3Local;//file local
				// Passed as a string in slot 2; doInBackground parses it back into the worker
				// count.
				int iThreadnum = 3;
				arrObjects[2] = String.valueOf(iThreadnum);
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				// MyHandler shows this only while bIndownload is true; doInBackground sets the
				// flag and then sends another SHOW_DIALOG.
				myHandler.sendMessageDelayed(m, 0L);
				task.execute(arrObjects);
			}
		}
	}
	
	class QueryImgTask extends AsyncTask
	{
		QueryImgTask() {}
		
		/**
		 * Called directly by the polling thread rather than through publishProgress; it forwards
		 * the percent to MyHandler, or closes the dialog once the download is cancelled.
		 */
		protected void onProgressUpdate(int iPercent)
		{
			if (!bIndownload) dialog.dismiss();
			else
			{
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0L);
			}
		}
		
		protected Object doInBackground(Object[] arrParams) {
			// Set on the background thread before the worker starts, so the polling loop begins
			// with the flag true.
			bIndownload = true;
			
			String strTempFolder = RingUtil.getTempFolder() + "/";
			//delete tmp
			try 
			{
				// The temp folder is emptied before each download; a failure is only printed and
				// the download goes on.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e) 
			{
				e.printStackTrace();
			}
			// Parameter layout: [0] remote URL, [1] local path, [2] worker count as a string.
			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(strTempFolder);
			final String strObj = (String) arrParams[1];
			
			
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
							startThread, (String) arrParams[0],
							(String) arrParams[1], strTempFolder);
			mThreadsList.add(multiDownload);
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// Polls every 200 ms until 100% or cancellation; doInBackground returns right after
			// starting it, so the task ends while the download continues.
			final Thread tdDownload = new Thread(new Runnable() {
						public void run() {
							
							// 轮询下载进度
							while (multiDownload.getPercntInt() < 100
									&& bIndownload) {
								try{
									Thread.sleep(200L);
									onProgressUpdate(multiDownload.getPercntInt());
								}
								catch (InterruptedException e){
									Message m1 = new Message();
									m1.what = -1;
									myHandler.sendMessage(m1);
								}
							}
							
							Message m = new Message();
							// Success needs both 100% and a flag still set; otherwise -2 is sent
							// so the dialog closes.
							if (multiDownload.getPercntInt() == 100 && bIndownload) {
								m.what = MyHandler.NOTIFY_DATA;
								m.obj = strObj;
							}
							else {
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
	
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		private MyHandler() {}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		/**
		 * -2 and DISMISS_DIALOG close the dialog; SHOW_DIALOG shows "Loading N%", with a null obj
		 * read as "0%"; NOTIFY_DATA closes it, shows a toast and scans; 20 only scans; any other
		 * code is ignored.
		 */
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			case -2:
				dialog.dismiss();
				break;
			case SHOW_DIALOG:
				if (dialog != null && bIndownload) {
					String strTmp = (String) msg.obj;
		            if (strTmp == null) strTmp = "0%";
					dialog.setMessage("Loading " + strTmp);
					dialog.show();
				}
				break;
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingResource.this, R.string.tip_download_end, 2000);
		            toast.setGravity(Gravity.BOTTOM, 0, 0);
		            toast.show();
					DownloadFinished();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			case 20:
				DownloadFinished();
				break;
				
			}
			
			super.handleMessage(msg);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		// Both preview players are released when the activity is destroyed.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished()
	{
		// Asks the media scanner to index the file at strMP3File so it appears in the device's
		// media library.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));
	}
	
}
