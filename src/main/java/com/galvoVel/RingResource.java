/*
 * Shows a web page in a WebView and exposes a bridge object named "apkshare" through which the
 * page can stream a preview of an audio URL or download it. Links outside the configured domain
 * open through an ACTION_VIEW intent; in-domain links load in place. A download builds a local
 * file name and skips the transfer if that file exists. Otherwise it runs an AsyncTask that starts
 * a MultiDownloadNew thread plus a polling thread, which report percentages to MyHandler to drive
 * the progress dialog. When the file is in place, DownloadFinished asks the media scanner to index
 * strMP3File. bIndownload and mThreadsList are shared by the task, its polling thread, the handler
 * and the dialog's cancel button.
 */
package com.galvoVel;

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
	/**
	 * Download progress dialog; its cancel button clears bIndownload, which ends the polling loop,
	 * and stops each registered download thread.
	 */
	private ProgressDialog dialog;
	/**
	 * Set true by the task's background work; the polling thread and the handler read it to decide
	 * whether to keep reporting progress.
	 */
	private boolean bIndownload = false;
	/**
	 * stopAllThreads casts every entry to MultiDownloadNew, so only such threads may be added
	 * here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private AdView adView;

	private WebView mWebView;
	/**
	 * Shown before the first page load and dismissed in onPageFinished.
	 */
	private ProgressDialog webloaddlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);

		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});// 设置取消按钮

		// Create an ad.
		String strAds = "YOUR_AD_UNIT_ID";
		adView = new AdView(this, AdSize.SMART_BANNER, strAds);

		// Add the adView to it
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest());

		// 如果是使用搜索，得到搜索的文件名
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String strQuery = queryIntent.getStringExtra(SearchManager.QUERY);
		}

		// open the web page
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		webloaddlg.setMessage("web loading...");
		webloaddlg.show();
		mWebView.loadUrl(getResources().getString(R.string.recource_location));

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true in both branches keeps the WebView from handling the URL itself;
				// in-domain URLs are loaded again explicitly, all others go to whatever app
				// handles ACTION_VIEW.
				if (!url.startsWith(getString(R.string.txt_domain))) {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					RingResource.this.startActivity(intent);
				} else {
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

		// expose the JS interface to the page
		DemoJSInterface dji = new DemoJSInterface();
		// Page scripts call audit and download as window.apkshare methods; only methods marked
		// @JavascriptInterface are reachable from JavaScript.
		mWebView.addJavascriptInterface(dji, "apkshare");
	}

	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish() is requested, and the key still goes to the default handling below.
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void quitSystem() {
		finish();
	}

	public boolean removeThread(Thread curThread) {
		return false;
	}

	public void stopAllThreads() {
		// Only threads still running get stopRun; the list is then cleared, so a cancelled
		// download is not stopped twice.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread != null) {
				if (curThread.isAlive())
					curThread.stopRun();
			}
		}

		mThreadsList.clear();
	}
	// handler to respond to the events
	private MyHandler myHandler = new MyHandler();

	/**
	 * Reused for every preview: each preview resets it before setting a new source, and onDestroy
	 * releases it.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private String strMP3File;
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();

	// 用来显示进度条或等待菊花
	class MyHandler extends Handler {
		private static final String INFO = "info";

		/**
		 * Besides these codes, the literal 20 and -2 are handled below; -1, sent when the polling
		 * thread is interrupted, falls to the default case.
		 */
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_PROGRESSBAR = 2;
		
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		private static final int NOTIFY_DATA = 1;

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

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 20:
				DownloadFinished();
				break;
			// 下载完成
			case NOTIFY_DATA:
				// Completion: the toast and media-scan broadcast use strMP3File as set by
				// download().
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingResource.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			// Sent by the polling thread when the loop ends below 100% or after cancel.
			case -2:
				dialog.dismiss();
				break;
			case SHOW_DIALOG: {
				if (dialog != null) {
					// Shows only while a download is active, so a late progress message after
					// cancel does not reopen the dialog; a null obj, as sent from doInBackground,
					// reads as "0%".
					if (bIndownload == true) {
						String strCurPercent = (String) msg.obj;
						if (strCurPercent == null) {
							strCurPercent = "0%";
						}
						dialog.setMessage("Loading " + strCurPercent);
						dialog.show();
					}

				}
			}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}
	
	class DemoJSInterface {

		@JavascriptInterface
		public void audit (String strParam) {
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// Re-enters on the UI thread, where the looper check above passes.
						audit(strParam);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(strParam);
			System.out.println("-----audit----------------------");
			// The same field is the path DownloadFinished broadcasts, so whichever of audit or
			// download runs last decides it.
			strMP3File = strParam;
			
			// Built once and reused; its stop button halts and resets the shared preview player.
			if ( mStreamingProgressDlg == null ) {
				mStreamingProgressDlg = new ProgressDialog (RingResource.this);
				mStreamingProgressDlg.setMessage(RingResource.this.getString(R.string.mStreaming_message));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				
				mStreamingProgressDlg.setButton(RingResource.this.getString(R.string.stop), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						previewPlayer.stop();
						previewPlayer.reset();
					}});
			}
			// Example: "x/rings/bell.mp3" titles the dialog "bell.mp3"; with no slash, lastIndexOf
			// gives -1 and the whole string is used.
			String strFileName = strParam.substring(strParam.lastIndexOf('/') + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			// prepare() on a stream can block, so playback is set up off the UI thread; on
			// completion or on any exception the dialog is dismissed.
			new Thread(new Runnable() {
					public void run() {
						try {
						previewPlayer.reset();
						previewPlayer.setDataSource (strMP3File); 
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer arg0) {
								try {
									mStreamingProgressDlg.dismiss(); 
									previewPlayer.reset();
								}catch(Exception ex){
									
								}
							}});
						} catch (Exception ex) {
							ex.printStackTrace();
							mStreamingProgressDlg.dismiss();
						}
					}}).start();
		}			 
		 
		@JavascriptInterface
		public void download (String strParam) {
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(strParam);
					}
				});
				return;
			}
			QueryImgTask task = new QueryImgTask();
			String strMP3Local = RingUtil.getSubFolder() + "/" ;
			// 取表示文件名的后面部分
			String strFirstHalf = strParam.substring(0, strParam.lastIndexOf('/'));
			String strSecondHalf = strParam.substring(strParam.lastIndexOf('/') + 1);
			// 插入部分文件名，区别彩铃唯一性
			strSecondHalf = strSecondHalf.replace(".", "_" + strFirstHalf.hashCode() + ".");
			strMP3Local += strSecondHalf;
			// 如果已经存在过，则不需要再次下载
			RingResource.this.strMP3File = strMP3Local;
			// An existing file only triggers the media-scan broadcast; nothing is downloaded.
			if (RingUtil.fileExist(RingResource.this.strMP3File)) {
				DownloadFinished();
			} else {
				int iThreadnum = 3;

				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);
				// Arguments are read by index in doInBackground: source URL, local path, then
				// thread count as a string.
				task.execute(strParam, strMP3Local, String.valueOf(iThreadnum));				
			}			
		}		
	}
		
	// 多线程下载方法
	class QueryImgTask extends AsyncTask {

		/**
		 * An ordinary method, not the AsyncTask callback, called directly on the polling thread;
		 * while downloading it posts the percent as dialog text, for example 42 becomes "42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			if (bIndownload == false ) {
				dialog.dismiss();
			}
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object... arg0) {
			// Set on the task's worker thread before any progress is polled.
			bIndownload = true;
			String strTempFolder = RingUtil.getTempFolder() + "/";
			try {
				// The temp folder is emptied before each download; a failure is only printed.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// 同时启动3个线程进行下载
			int startThread = Integer.parseInt((String)arg0[2]);

			System.out.println((String) arg0[0]);
			System.out.println((String) arg0[1]);
			System.out.println(strTempFolder);

			String strObj = (String) arg0[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) arg0[0], (String) arg0[1], strTempFolder);
			// Registered before it starts so the cancel button can stop it.
			mThreadsList.add(multiDownload);
			multiDownload.start();
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// 启动线程显示当前进度
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					// Checks every 200 ms, sleeping before each report, until the percent reaches
					// 100 or the download is cancelled.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							// An interrupt posts -1, which the handler ignores, and polling
							// continues.
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Success needs both 100% and an uncancelled download; any other exit sends
					// -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();
			// Returns as soon as both threads are started; completion reaches the UI only through
			// the polling thread's message.
			return true;
		}

	}

	@Override
	protected void onDestroy() {
		// Both players are released when the activity is destroyed.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void  DownloadFinished (){
		// Asks the media scanner to index the file so it shows up in media apps; strMP3File must
		// already hold the local path, as download() sets it.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(strMP3File)));
        sendBroadcast(intent);
	}
}
