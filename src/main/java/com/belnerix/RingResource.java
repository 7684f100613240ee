/*
 * Shows a web page in a WebView and lets the page's scripts call two methods: audit() streams a
 * file through a MediaPlayer for preview, and download() fetches a file into a local folder.
 * download() builds a local file name, then either sends an existing file straight to the media
 * scanner or starts QueryImgTask. That task runs a MultiDownloadNew thread plus a polling thread
 * that reports percent progress to MyHandler. MyHandler runs on the UI thread and drives the
 * progress dialog and the final scan. bIndownload links these threads: the cancel button clears
 * it, which ends polling and stops the registered download threads.
 */
package com.belnerix;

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
	 * Download threads started by QueryImgTask. stopAllThreads() casts each entry to
	 * MultiDownloadNew, so only that type may be added here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * True while a download is in progress: doInBackground sets it and the cancel button clears
	 * it. The polling loop, progress updates and the SHOW_DIALOG case all check it.
	 */
	private boolean bIndownload = false;

	/**
	 * Path of the file most recently picked by the page: audit() sets it to the stream source and
	 * download() to the local target. DownloadFinished() hands it to the media scanner.
	 */
	private String strMP3File;

	private int miSetType=0;
	private boolean bSearch =false;
	private String mStrPath = RingUtil.getSubFolder();
	private WebView  mWebView;

	/**
	 * Created as the activity is built on the UI thread, so its messages are handled there.
	 */
	private MyHandler myHandler =  new MyHandler();
	private MediaPlayer previewPlayer = new MediaPlayer();


	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog dialog;
	private ProgressDialog webloaddlg;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;

	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);

		dialog = new ProgressDialog(this);
		// Clearing the flag first makes the polling thread leave its loop and send -2; then the
		// running download threads are stopped.
		dialog.setButton(getString(R.string.btn_cancel),new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				bIndownload =false;
				stopAllThreads();
			}
		});

		//Create the ad
		String strAds = "YOUR_AD_UNIT_ID";
		adView = new AdView(this, AdSize.SMART_BANNER, strAds);

		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);

		adView.loadAd(new AdRequest());

		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String 	strName=queryIntent.getStringExtra(SearchManager.QUERY);
		}// if

		webloaddlg =new ProgressDialog(this);

		mWebView = (WebView)this.findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		// Stays up until onPageFinished dismisses it after the first page load.
		webloaddlg.show();
		mWebView.loadUrl(this.getResources().getString(R.string.recource_location));
		mWebView.setWebViewClient(                /*重写 WebViewClient *--*/
				new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Links outside the configured domain open in another app through
						// ACTION_VIEW, and links inside it load in this WebView. Returning true
						// stops the WebView from also loading the link itself.
						if (!url.startsWith(RingResource.this.getString(R.string.txt_domain))) {
							Uri uri = Uri.parse(url);
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							RingResource.this.startActivity(intent);
						} else {
							System.out.println(url);
							view.loadUrl(url);
						}// if
						return true;
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						webloaddlg.dismiss();
						super.onPageFinished(view, url);
					}
				}
		);


		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach the @JavascriptInterface methods of this object under the name
		// apkshare.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The activity finishes on Back, and the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);

	}

	public void quitSystem() {
		finish();
	}

	/* If the thread to be removed, return true and will not stop the thread else return false will stop the thread. */
	public boolean removeThread(Thread curThread)
	{
		return false;
	}

	/* Stop all threads and clear all. */
	public void stopAllThreads()
	{
		MultiDownloadNew curThread;
		// Only threads still alive are asked to stop; after the loop the list is emptied either
		// way.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
		{
			curThread = (MultiDownloadNew)mThreadsList.get(iIndex);

			if((curThread != null) &&
					(curThread.isAlive() ) )
			{
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	class MyHandler extends Handler {

		private static final String INFO = "info";

		private static final int SHOW_PROGRESSBAR = 2;

		private static final int DISMISS_PROGRESSBAR = 3;

		private static final int SHOW_DOWNLOAD_PERCENT = 4;

		private static final int NOTIFY_DATA = 1;

		private static final int SHOW_DIALOG = 6;

		private static final int DISMISS_DIALOG = 7;

		private static final int SHOW_MSG = 8;

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		@Override
		public void handleMessage(Message message) {
			// -2 closes the dialog after a failed or cancelled download, and 20 only runs the
			// media scan. Other codes, such as the -1 sent on interrupt, do nothing here.
			switch (message.what) {

			case -2:
				dialog.dismiss();
				break;

			case NOTIFY_DATA:
				if(dialog !=null ){
					dialog.dismiss();
					Toast toast =  Toast.makeText(RingResource.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();

					DownloadFinished();
				}
				break;

			case SHOW_DIALOG :
				// Shown only while a download is active. The text comes from obj, or is "0%" when
				// obj is null, as with the empty message sent from doInBackground.
				if (dialog !=null && bIndownload ) {
					String str="0%";
					str = (String) message.obj;
					if(str==null) str ="0%";
					dialog.setMessage("Loading " + str );
					dialog.show();
				}
				break;

			case DISMISS_DIALOG:
				if(dialog !=null )
					dialog.dismiss();
				break;
				
			case 20:
				DownloadFinished();
				break;

			default:
				break;
			}
			super.handleMessage(message);
		}
	}

	class QueryImgTask extends AsyncTask {

		/**
		 * Not an override of the AsyncTask method, because its parameter type differs. The polling
		 * thread calls it directly, and it either posts the percent to MyHandler as text such as
		 * "42%" or dismisses the dialog once the download is cancelled.
		 */
		protected void onProgressUpdate(int iPercent) {
			if (bIndownload ==false ) {
				dialog.dismiss();
			} else {
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = iPercent + "%";
				myHandler.sendMessageDelayed(msg, 0);
			}
		}
		@Override
		protected Object doInBackground(Object[] params) {
			bIndownload =true;
			String strTempFolder =  RingUtil.getTempFolder()+ "/" ;
			try {
				// The temp folder is emptied before each download; a failure here is only logged.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			int startThread = Integer.parseInt((String) params[2]);
			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strTempFolder);
			final String strObj =(String) params[1];
			final MultiDownloadNew multiDownload
			= new MultiDownloadNew(startThread,(String) params[0],(String) params[1], strTempFolder);
			mThreadsList.add(multiDownload);
			multiDownload.start();
			myHandler.sendEmptyMessage(myHandler.SHOW_DIALOG);
			Thread tdDownload =new Thread(new Runnable(){
				@Override
				public void run() {
					// Checks every 200 ms until progress reaches 100 or the download is cancelled.
					while ((multiDownload.getPercntInt() < 100) && (bIndownload==true) ) {
						try {
							Thread.sleep(200);
							QueryImgTask.this.onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message msg = new Message();
							msg.what = -1;
							myHandler.sendMessage(msg);
						}// try
					}
					Message msg = new Message();
					// Counts as success only if progress reached 100 while the download was still
					// active; NOTIFY_DATA then carries the local path. Anything else sends -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload==true) {
						msg.what = MyHandler.NOTIFY_DATA;
						msg.obj= strObj;
					} else {
						msg.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(msg);
				}
			});
			tdDownload.start();
			return true;
		}

	}
	@Override
	protected void onDestroy() {
		// Both preview players are released when the activity is destroyed.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the file so it appears in the device's media library.
		// download() sets strMP3File before this runs.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(strMP3File)));
		sendBroadcast(intent);
	}

	// begin of audit  class


	class DemoJSInterface
	{
		@JavascriptInterface
		public void audit(String strParam)
		{
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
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
			// Kept in the field so the player thread, and any later DownloadFinished(), read this
			// path.
			strMP3File= strParam;
			// The dialog is built once and reused. Its Stop button stops and resets the preview
			// player.
			if(mStreamingProgressDlg ==null)
			{
				mStreamingProgressDlg =   new ProgressDialog(RingResource.this);
				mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.stop) , new
						DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialogInterface, int i) {
						previewPlayer.stop();
						previewPlayer.reset();
					}
				});
			}
			// Title is the text after the last '/': ".../tone.mp3" gives "tone.mp3", and a string
			// without '/' is used whole.
			String strFileName = strParam.substring(strParam.lastIndexOf('/') + 1) ;
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			// prepare() blocks while the source loads, so it runs on its own thread while the
			// indeterminate dialog shows. The completion listener later closes the dialog and
			// resets the player, and an exception closes it at once.
			Thread tPlayer =new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();
						previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						{
							public void onCompletion(MediaPlayer player) {
								try
								{
									mStreamingProgressDlg.dismiss();
									previewPlayer.reset();
								}catch(Exception e){}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						mStreamingProgressDlg.dismiss();
					}
				}
			});
			tPlayer.start();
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
			QueryImgTask task =new QueryImgTask();
			Object[]  params =  new Object[3];
			params[0]=strParam;

			String strMP3Local = RingUtil.getSubFolder() + "/";
			String strFirstHalf = strParam.substring(0, strParam.lastIndexOf('/') );
			String strSecondHalf= strParam.substring(strParam.lastIndexOf('/') + 1);
			// make the local name unique per source folder
			strSecondHalf = strSecondHalf.replace(".", "_"+ strFirstHalf.hashCode() + ".");
			strMP3Local = strMP3Local + strSecondHalf;
			strMP3File =strMP3Local;
			// A file already present skips the download and goes straight to the media scan.
			if(RingUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				params[1]=strMP3Local;
				// The download uses three threads. The count is passed as a string because
				// doInBackground parses params[2] with Integer.parseInt.
				int iThreadnum= 3;
				params[2]=String.valueOf(iThreadnum);
				Message msg = new Message();
				msg.what = MyHandler.SHOW_DIALOG;
				msg.obj = "0%";
				myHandler.sendMessageDelayed(msg, 0);
				task.execute(params);
			}
		}
	}
	
	
}
