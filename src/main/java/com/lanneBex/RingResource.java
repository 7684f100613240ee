/*
 * Hosts a ringtone web page in a WebView with an ad banner, and lets the page preview and download
 * audio through a JavaScript object named "apkshare". audit streams a remote file into
 * previewPlayer under a progress dialog. download maps the URL to a local path; if that file is
 * missing, QueryImgTask starts a MultiDownloadNew thread and a polling thread that reports
 * percentages to MyHandler. MyHandler updates or dismisses the shared dialog and, when a download
 * finishes, calls DownloadFinished so the media scanner indexes the file. bIndownload ties these
 * steps together: the task sets it, the cancel button clears it, and the poller and handler check
 * it.
 */
package com.lanneBex;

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

	private WebView mWebView;
	private ProgressDialog webloaddlg;
	private AdView adView;
	
	/**
	 * Download threads started by QueryImgTask; stopAllThreads stops the live ones and empties the
	 * list.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private boolean bIndownload = false;
	private ProgressDialog dialog;
	private int miSetType = 0;

	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	/**
	 * Set by both bridge methods: to the remote URL by audit and to the local path by download;
	 * DownloadFinished scans whatever it holds.
	 */
	private String strMP3File;
	
	/**
	 * Created as a field while the activity is built on the main thread, so its messages run on
	 * the UI thread, where the dialogs may be changed.
	 */
	class MyHandler extends Handler {

		private static final String INFO = "info";
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int SHOW_MSG = 8;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG =6;
		private static final int DISMISS_DIALOG=7;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() {
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			sendMessage(msg);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;

			case SHOW_PROGRESSBAR:
				break;


			case DISMISS_PROGRESSBAR:

				break;

			case SHOW_DOWNLOAD_PERCENT:
				break;

			// Completion path: closes the dialog, shows a toast and triggers the media scan.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingResource.this, R.string.tip_download_end,
												 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					
					DownloadFinished();
				}
				break;

			case SHOW_DIALOG:
				// Progress is shown only while a download is active, so messages from a cancelled
				// poller are dropped; an empty message, as sent from doInBackground, displays
				// "0%".
				if (dialog != null&&bIndownload ) {
					String strMsg=(String) msg.obj;
					if(strMsg==null)
						strMsg="0%";
					dialog.setMessage("Loading "+strMsg);
					dialog.show();
				}
				break;

			// Sent by the poller when a download ends without reaching 100% or after cancellation.
			case -2:
				dialog.dismiss();
				break;

			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();
				}
				break;
			// Sent by the poller when its sleep is interrupted; nothing is done.
			case -1:
				break;
			case 20: {
				
				DownloadFinished();
				
				break;
			}

			}
			super.handleMessage(msg);
		}
	}

	private MyHandler myHandler=new MyHandler();
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.ringresource);

		// One dialog is shared by every download; its cancel button clears bIndownload, which ends
		// the poller loop, and then stops the download threads.
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
					 	 new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								bIndownload = false;
								stopAllThreads();
						    }
		});
		
		String strAds = "YOUR_ADMOB_PUBLISHER_ID";
		
		adView = new AdView(this, AdSize.SMART_BANNER,	strAds);

		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);

		layout.addView(adView);
		
		
		adView.loadAd(new AdRequest());
		
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction) ) {
			queryIntent.getStringExtra(SearchManager.QUERY);
		}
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
				// links outside the site's domain open in an external browser
				if(!url.startsWith(getString(R.string.txt_domain))){
					Uri uri = Uri.parse(url);   
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);   
					startActivity(intent);   
				}else{
					System.out.println(url);
					view.loadUrl(url);
				}
				// Returning true stops the WebView's own navigation; links in the domain are
				// loaded explicitly and all other links go to an external viewer.
				return true;
			}
			@Override
			public void onPageFinished(WebView view, String url){
				// Closes the loading dialog shown before the first page load once any page has
				// finished.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});
		

		// Page scripts reach this object as "apkshare"; only methods marked @JavascriptInterface
		// are callable from the page on newer Android versions.
		DemoJSInterface jsInterface = new DemoJSInterface(); 
		mWebView.addJavascriptInterface(jsInterface,
		"apkshare");

	}
	class DemoJSInterface {
		@JavascriptInterface
		public void audit(String strObjectUrl) {
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						audit(strObjectUrl);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(strObjectUrl);
			System.out.println("-----audit----------------------");
			
			strMP3File = strObjectUrl;
			
				// Built once and reused; its stop button halts and resets the shared preview
				// player.
				if (mStreamingProgressDlg == null) {
					mStreamingProgressDlg = new ProgressDialog(RingResource.this);
					mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
					mStreamingProgressDlg.setIndeterminate(true);
					mStreamingProgressDlg.setCancelable(true);
					mStreamingProgressDlg.setButton(getString(R.string.stop),
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface,
										int which) {
										previewPlayer.stop();
										previewPlayer.reset();
								}
							});
				}

				// The title is the last path segment, e.g. "a/b/bell.mp3" gives "bell.mp3".
				String strFileName = strObjectUrl.substring(strObjectUrl.lastIndexOf('/')+1);
				mStreamingProgressDlg.setTitle(strFileName);
				mStreamingProgressDlg.show();
	
				// prepare() waits on the network, so playback is set up off the UI thread; any
				// failure closes the dialog.
				new Thread(new Runnable() {
					public void run() {
						try {
							previewPlayer.reset();
							previewPlayer.setDataSource(strMP3File);
							previewPlayer.prepare();
							previewPlayer.start();
							previewPlayer
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										public void onCompletion(
												MediaPlayer mp) {
											try {
												mStreamingProgressDlg.dismiss();
												previewPlayer.reset();
											} catch (Exception ex) {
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

		@JavascriptInterface
		public void download(String strObjectUrl) {
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(strObjectUrl);
					}
				});
				return;
			}

			QueryImgTask task = new QueryImgTask();
			Object[] arrObjects = new Object[3];
			arrObjects[0] = strObjectUrl;
			

			// the local name gets the hash of the remote folder so equal file names stay apart
			String strObjectLocal = RingUtil.getSubFolder()+"/";
			String strFolder = strObjectUrl.substring(0, strObjectUrl.lastIndexOf('/'));
			String strName =  strObjectUrl.substring(strObjectUrl.lastIndexOf('/')+1);
			// For "a/b/bell.mp3" with folder hash h this gives "bell_h.mp3"; replace affects every
			// dot, so "x.y.mp3" becomes "x_h.y_h.mp3".
			String strChanged = strName.replace(".", ("_" + strFolder.hashCode()+"."));
			
			strMP3File = strObjectLocal + strChanged;
			
			
			// A file already on disk is not fetched again; it is only rescanned.
			boolean bExists = RingUtil.fileExist(strMP3File);
			if (bExists)
				DownloadFinished();
			else{

				arrObjects[1] = strObjectLocal + strChanged;
				
				// The thread count travels as a string in params[2] and is parsed back in
				// doInBackground.
				int iThreadnum = 3;
			
				arrObjects[2] = String.valueOf(iThreadnum);

				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj="0%";
				// Shows the dialog at 0% before the task begins.
				RingResource.this.myHandler.sendMessageDelayed(m, 0);
				task.execute(arrObjects);
			}
		}

	}


	class QueryImgTask extends AsyncTask<Object, Integer, Object> {

		/**
		 * Not the AsyncTask callback, which takes Integer varargs: the polling thread calls it
		 * directly and it reaches the UI through myHandler.
		 */
		protected void onProgressUpdate(int iPercent) {
			
			if(!bIndownload){
				
				dialog.dismiss();
				return;
			}

			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			String strMsg=String.valueOf(iPercent)+"%";
			m.obj=strMsg;
			RingResource.this.myHandler.sendMessageDelayed(m, 0);
	
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Set on the background thread before any progress is posted, because SHOW_DIALOG
			// messages are ignored while it is false.
			bIndownload = true;
			String strTempFolder = RingUtil.getTempFolder()+ "/";
			try {
				RingUtil.delAllFile(strTempFolder);
			}catch (IOException e) {
				e.printStackTrace();
			}
			
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strTempFolder);

			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String) params[0],
					(String) params[1], strTempFolder);
			// Registered so the cancel button can stop it through stopAllThreads.
			mThreadsList.add(multiDownload);
			multiDownload.start();
			
			RingResource.this.myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			// polls the download progress until it completes or is cancelled
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					
					// Checks every 200 ms and stops at 100% or as soon as the download is
					// cancelled.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);							
							onProgressUpdate(multiDownload.getPercntInt());	
						
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;
							RingResource.this.myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Success requires both 100% and no cancellation; the local path goes along in
					// obj.
					if(multiDownload.getPercntInt() == 100 && bIndownload){
						m.what = MyHandler.NOTIFY_DATA;
						m.obj=strObj;
					}
					else{
						m.what = -2;	
						RingResource.this.dialog.dismiss();
					}
					RingResource.this.myHandler.sendMessage(m);
				}
			});

			tdDownload.start();
			// Returns immediately, while the download and the polling continue on their own
			// threads.
			return true;
		}

	}



	/**
	 * The back key finishes the activity, then the default handling still runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);
	}
	public void quitSystem()
	{
	
		
		finish();
	
	}
	public boolean removeThread(Thread t) {

		return false;
	}

	/**
	 * Every entry is cast to MultiDownloadNew; only threads still alive get stopRun, and the list
	 * is cleared afterwards.
	 */
	public void stopAllThreads() {
		for (int i = 0; i < mThreadsList.size(); i++){
			Thread t = mThreadsList.get(i);
			
			if (t != null && t.isAlive()) {
				((MultiDownloadNew)t).stopRun();
			}
		}

		mThreadsList.clear();
	}

	@Override
	protected void onDestroy() {
		// Frees both players, which were created with the activity.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	/**
	 * Asks the media scanner to index strMP3File so the file shows up in the device's media
	 * libraries.
	 */
	public void DownloadFinished(){
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));
		sendBroadcast(intent);
	}
}
