/*
 * Hosts a WebView page of audio files whose script calls back into the activity through the
 * "apkshare" object, either to preview a file or to download it. Previews stream the URL through
 * previewPlayer on a worker thread under a dialog that can stop them. Downloads map the URL to a
 * local name under RingUtil.getSubFolder(). An existing file is only announced to the media
 * scanner; otherwise QueryImgTask starts a MultiDownloadNew and a polling thread that reports
 * progress to MyHandler. MyHandler does the dialog work on the UI thread. The bIndownload flag is
 * shared by the task, the poller and the dialog's Cancel button, and strMP3File holds the path
 * that DownloadFinished() announces.
 */
package com.welviza;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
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
	private ProgressDialog webloaddlg;
	private ProgressDialog dialog;
	/**
	 * stopAllThreads() casts every element to MultiDownloadNew, so only such threads may be added
	 * here.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * True from the start of a download until Cancel clears it. The polling thread and the
	 * SHOW_DIALOG case both check it to decide whether to go on.
	 */
	private boolean bIndownload = false;
	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	
	/**
	 * The last path set by audit() or download(); DownloadFinished() builds its scan request from
	 * this value.
	 */
	private String strMP3File;// MP3
	/**
	 * Created as a field while the activity is constructed on the main thread, so its messages are
	 * handled on the UI thread.
	 */
	private MyHandler myHandler = new MyHandler();
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlg, mStreamingProgressDlgPrev;

	private AdView adView;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.ringresource);

		// dialog
		dialog = new ProgressDialog(this);
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag first makes the polling thread leave its loop and
						// report failure instead of success, even if the stopped download later
						// reaches 100.
						bIndownload = false;
						stopAllThreads();
					}
				});
		// AD
		String strAds = "YOUR_AD_UNIT_ID";
		adView = new AdView(this, AdSize.SMART_BANNER, strAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);

		// Get the intent, verify the action and get the query
		Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String query = queryIntent.getStringExtra(SearchManager.QUERY);
		}
		
		// Web init
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
        final WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        webloaddlg.setMessage("web loading...");
        webloaddlg.show();
        
        String strStartUrl = getResources().getString(R.string.recource_location);
        
        mWebView.loadUrl(strStartUrl);
        
        // Both branches return true, so the WebView never follows a link by itself. Links that do
        // not start with the txt_domain prefix open in an outside app; others are loaded here
        // explicitly.
        mWebView.setWebViewClient( new WebViewClient(){  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	if (!url.startsWith(getString(R.string.txt_domain)))  
            	{
                    Uri uri = Uri.parse(url);   
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                    RingResource.this.startActivity(intent);   					
				}
            	else  
            	{
                    System.out.println(url);   

                    view.loadUrl(url);   					
				}
                return true;  
            }  
            
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the loading dialog shown before the first loadUrl; it is only shown once,
                // in onCreate.
                webloaddlg.dismiss();
                super.onPageFinished(view, url);
            }
        });  

        DemoJSInterface jsInterface = new DemoJSInterface();
        // Page script reaches DemoJSInterface as window.apkshare; only its @JavascriptInterface
        // methods are callable.
        mWebView.addJavascriptInterface(jsInterface, "apkshare");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Finishes the activity, then still passes the key on to the default handling.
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
		for (int iIndex = 0; iIndex < mThreadsList.size(); ++iIndex) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);
			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		// Emptying the list keeps a later Cancel from visiting threads that have already been
		// stopped.
		mThreadsList.clear();
	}
	
	class QueryImgTask extends AsyncTask {
		
		/**
		 * This is not the AsyncTask override, because its signature differs. The polling thread
		 * calls it directly every 200 ms, and while the download is active it posts the percent to
		 * MyHandler: 42 becomes "Loading 42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			if(!bIndownload)
				dialog.dismiss();
			else
			{
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = iPercent + "%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}
		
		// AsyncTask requires all input to be of the same type.
		protected Object doInBackground(Object[] arrParams) {
			// arrParams holds the remote URL, the local target path and a decimal string that is
			// parsed and passed as MultiDownloadNew's first argument. The temp folder is emptied
			// before each download.
			bIndownload = true;
			String strTempFolder = RingUtil.getTempFolder() + "/";
			try {
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			int startThread = Integer.parseInt((String) arrParams[2]);
			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);
			System.out.println(strTempFolder);
			final String strObj = (String) arrParams[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) arrParams[0], (String) arrParams[1],
					strTempFolder);
			mThreadsList.add(multiDownload);
			multiDownload.start();

			// This message has no obj, so the SHOW_DIALOG case falls back to showing "0%".
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);

			Thread tdDownload = new Thread(new Runnable() {
				public void run() {

					// Polls until the download reports 100 or Cancel clears bIndownload. An
					// interrupt posts what -1, which matches no case in MyHandler, and polling
					// carries on.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m = new Message();
							m.what = -1;// exception.
							myHandler.sendMessage(m);
						}
					}
					Message m = new Message();
					// Success needs both 100 percent and a download not cancelled; anything else
					// is reported as -2, which closes the dialog.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
						
					} else {
						m.what = -2;// Download fail.
						dialog.dismiss();
					}
					myHandler.sendMessage(m);// finish
				}
			});
			tdDownload.start();
			// Returns as soon as the worker and poller are started. The end of the download is
			// signalled through MyHandler, not through the task's own completion.
			return true;
		}
	}

	/**
	 * Gathers dialog and toast work on the UI thread. The helper methods only enqueue messages, so
	 * threads other than the UI thread can call them.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		// 各个方法的调用方要求均不同（哪些在UI线程中，哪些在非UI线程中？），因此
		// 需要使用SendeMessage来处理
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

		public void handleMessage(Message message) {
			switch (message.what) {
			// Runs after the polling thread confirms 100 percent. It hides the progress dialog,
			// shows a toast and sends the scan broadcast for strMP3File; the path in obj is not
			// read here.
			case NOTIFY_DATA:// Download finished.
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingResource.this,
							getString(R.string.tip_download_end),
							2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					
					DownloadFinished();
				}
				break;

			case -2:// Download fail.
				dialog.dismiss();
				break;
			case DISMISS_DIALOG:

				if (dialog != null) {
					dialog.dismiss();
					
				}
				break;
			case SHOW_DIALOG:
				// The dialog is shown only while a download is active, and each update replaces
				// the message with the latest percent.
				if (dialog != null && bIndownload) {
					String strShow = (String) message.obj;
					if (strShow == null) {
						strShow = "0%";
					}
					dialog.setMessage("Loading " + strShow);
					dialog.show();
				}

				break;

			// No constant names this code; a message with what 20 only triggers the media-scan
			// broadcast.
			case 20:
				DownloadFinished();
				break;
			}
			super.handleMessage(message);
		}
	}
	
	/**
	 * Each method first checks for the main looper and reposts itself there if needed, so the
	 * dialogs, the player setup and the task start always run on the UI thread.
	 */
	class DemoJSInterface
	{  
		//audition
	    @JavascriptInterface
	    public void audit(String strUrl)
	    {  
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
	    	
	    	// Keeps the URL in strMP3File so the worker thread below reads the address being
	    	// previewed.
	    	strMP3File = strUrl;
	    	
	    	// The dialog is built once and reused for later previews; its Stop button stops
	    	// previewPlayer and resets it to idle.
	    	if (mStreamingProgressDlg == null)
			{
	    		mStreamingProgressDlg = new ProgressDialog(RingResource.this);
	    		mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
	    		mStreamingProgressDlg.setIndeterminate(true);
	    		mStreamingProgressDlg.setCancelable(true);
	    		mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener()
	    		{
	    			public void onClick(DialogInterface dialog, int whichButton)
	    			{
	    				RingResource.this.previewPlayer.stop();
	    				RingResource.this.previewPlayer.reset();
	    			}
	    		});
			}

			// The title is the last path segment, so ".../clips/tone.mp3" is shown as "tone.mp3".
			int index = strUrl.lastIndexOf('/');
			String strFileName = strUrl.substring(index + 1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			new Thread()
			{
				public void run()
				{
					try
					{
						// reset() brings the player back to idle after any earlier preview, which
						// setDataSource() needs. prepare() blocks while the stream loads, which is
						// why this runs on its own thread.
						RingResource.this.previewPlayer.reset();
						RingResource.this.previewPlayer.setDataSource(strMP3File); 
						RingResource.this.previewPlayer.prepare();
						RingResource.this.previewPlayer.start();
						RingResource.this.previewPlayer.
						setOnCompletionListener(new OnCompletionListener()
						{
							// When playback ends, the dialog closes and the player is reset so the
							// next preview can start from idle.
							public void onCompletion(MediaPlayer mediaPlayer)
							{
								try
								{
									RingResource.this.mStreamingProgressDlg.dismiss();
									RingResource.this.previewPlayer.reset();
								}
								catch (Exception e)
								{
									// ingnore
								}
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
						mStreamingProgressDlg.dismiss();
					}
				}
			}.start();
	    }
	    
	    //download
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
    		QueryImgTask task = new QueryImgTask();		

			// The part before the last '/' is hashed and the hash is put before each '.' of the
			// file name. With a hash of 12345, "dir/tone.mp3" becomes "tone_12345.mp3", so files
			// with the same name from different folders get different local names. replace()
			// changes every dot, so "a.b.mp3" becomes "a_12345.b_12345.mp3", and a negative hash
			// gives names like "tone_-12345.mp3".
			String strFirstHalf = strUrl.substring(0, strUrl.lastIndexOf('/'));
			int hashcode = strFirstHalf.hashCode();
			
			String strMP3Local = RingUtil.getSubFolder() + "/";
			String strTail = strUrl.substring(strUrl.lastIndexOf('/') + 1);
			strTail = strTail.replace(".", "_" + hashcode + ".");
			strMP3Local += strTail;
			
			strMP3File = strMP3Local;
			
			// A file already saved under the derived name is not downloaded again; it is only
			// announced to the media scanner.
			if(RingUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}
			else
			{
				// The third element is the string the task parses for MultiDownloadNew's first
				// argument.
				String[] input = new String[] {strUrl, strMP3Local, "3"};
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);
				task.execute(input);				
			}
	    }
	}
	
	@Override
	protected void onDestroy() {
		// Frees both players' native resources when the activity goes away.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	/**
	 * Asks the media scanner to index the file at strMP3File so other apps can find it.
	 */
	public void DownloadFinished()
	{
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File)));       
		sendBroadcast(intent);
	}


}
