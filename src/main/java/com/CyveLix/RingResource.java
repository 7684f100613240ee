/*
 * Shows a web page in a WebView and exposes two methods to its script as "apkshare". audit streams
 * an audio URL through a MediaPlayer behind a stop dialog. download fetches a file into
 * RingUtil.getSubFolder(). A download runs as a QueryImgTask, which starts a three-thread
 * MultiDownloadNew and a poller thread. The poller reports percent progress as messages to
 * MyHandler, which drives the shared progress dialog on the UI thread and, on success, has
 * DownloadFinished broadcast a media scan of the local file. bIndownload links the dialog's cancel
 * button, the poller and the handler; clearing it ends polling and stops tracked workers.
 */
package com.CyveLix;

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
	/**
	 * Workers started by QueryImgTask. stopAllThreads casts each entry to MultiDownloadNew, so
	 * only that type may be added here.
	 */
	private ArrayList<Thread> mThreadsList       = new ArrayList<Thread>();	
	private WebView mWebView;
	/**
	 * Set true by the task when a download starts and false by the cancel button. While it is
	 * false, SHOW_DIALOG is ignored and the poller exits.
	 */
	private boolean bIndownload = false;
	private int miSetType =0;
	private boolean bSearch = false;
	/**
	 * Holds a remote URL after audit and a local path after download; DownloadFinished scans
	 * whatever value it holds at that moment.
	 */
	private String strMP3File;
	private String mStrPath = RingUtil.getSubFolder();
	private AdView adView;
	/**
	 * Download progress dialog; its cancel button clears bIndownload and stops the workers.
	 */
	private ProgressDialog dialog;
	private ProgressDialog mStreamingProgressDlg;
	/**
	 * Reused by every audit call: it is reset before each new source and after playback completes.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlgPrev;
	private ProgressDialog webloaddlg;
	
	/**
	 * Built during construction on the UI thread, so its messages are handled there.
	 */
	private MyHandler myHandler=new MyHandler();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    setContentView(R.layout.ringresource);
		dialog = new ProgressDialog(this);
		// Cancel ends the poller by clearing the flag and stops every tracked MultiDownloadNew.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                       	public void onClick(DialogInterface dialog2, int which) {
                             	RingResource.this.bIndownload = false;
                             	RingResource.this.stopAllThreads();
                       	}
                      	});
        String strAds = "YOUR_AD_UNIT_ID";
        adView = new AdView(this,AdSize.SMART_BANNER ,strAds);

  		LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
  		
  		layout.addView(adView);
  		adView.loadAd(new AdRequest());
  		
	    Intent queryIntent = getIntent();
	    String queryAction = queryIntent.getAction();
	    String queryString;
	    if (Intent.ACTION_SEARCH.equals(queryAction)) {
	    	queryString = queryIntent.getStringExtra(SearchManager.QUERY);	   // get the search string
	    }
	    
	    webloaddlg = new ProgressDialog(this);
    	mWebView = (WebView) this.findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

    	webloaddlg.setMessage("web loading...");
    	// Shown before loadUrl and dismissed in onPageFinished.
    	webloaddlg.show();        	
		mWebView.loadUrl(getResources().getString(R.string.recource_location));
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// URLs outside the domain string open in an external app through ACTION_VIEW, and
				// URLs inside it load here. Returning true in both cases keeps the WebView from
				// loading any URL on its own.
				if(!url.startsWith(getString(R.string.txt_domain)))
				{
					Uri uri = Uri.parse(url); 
		            Intent it = new Intent(Intent.ACTION_VIEW, uri);
		            startActivity(it);	
				}else
				{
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
		/*  Note that we are calling the addJavascriptInterface with params 
		    of the object we made method callable from Javascript in website */
		DemoJSInterface dji = new DemoJSInterface( );
		// Methods marked @JavascriptInterface become callable from the page as apkshare.audit and
		// apkshare.download.
		mWebView.addJavascriptInterface(dji, "apkshare");
		
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity, and the key event is still passed to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.quitSystem();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void quitSystem() 
	{
		finish();
	}  
	
	
	class DemoJSInterface 
	{        
		/**
		 * Streams the given URL. prepare() blocks until the source is ready, so the player runs on
		 * a new thread while the dialog shows. The dialog is built once and reused; its stop
		 * button halts and resets the player.
		 */
		@JavascriptInterface
		public void audit ( String str )
		{  
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						audit(str);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(str);
			System.out.println("-----audit----------------------");
			strMP3File = str;
			if (mStreamingProgressDlg == null)
	        {
	        	mStreamingProgressDlg = new ProgressDialog(RingResource.this);
	        	mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
	        	mStreamingProgressDlg.setIndeterminate(true);
	        	mStreamingProgressDlg.setCancelable(true);
	        	mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	previewPlayer.stop();
		                previewPlayer.reset();      
						}
					});
	        }
			// The title is the text after the last '/', so "a/b/c.mp3" gives "c.mp3".
			String strFileName = str.substring(str.lastIndexOf('/')+1);
			mStreamingProgressDlg.setTitle(strFileName);
        	mStreamingProgressDlg.show();
			new Thread(new Runnable() {
					public void run() {
						try 
						{
							previewPlayer.reset();
							previewPlayer.setDataSource(strMP3File);
							previewPlayer.prepare();
							previewPlayer.start();
							// On completion the dialog is dismissed and the player reset for the
							// next call; exceptions there are swallowed.
							previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							        @Override
							        public void onCompletion(MediaPlayer mp) {
							        	try
							        	{
							        		mStreamingProgressDlg.dismiss();
							        		previewPlayer.reset();
							        	}catch (Exception e) {
										}
							        }
							});
							return;
						}
						catch (Exception e) {
							e.printStackTrace();
							// If the source fails to load or prepare, the dialog is dismissed and
							// nothing plays.
							mStreamingProgressDlg.dismiss();
						}											
					}
					
				}).start();  
		  		 
		}

		/**
		 * Builds a local name that tells apart files with the same name from different remote
		 * folders. Each '.' in the last path segment becomes '_' plus the hash of everything
		 * before the last '/', then '.'. For example, "d/tone.mp3" with prefix hash h gives
		 * "tone_h.mp3", and "a.b.mp3" gives "a_h.b_h.mp3". str must contain '/', or substring(0,
		 * -1) throws.
		 */
		@JavascriptInterface
		public void download ( String str )
		{  
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(str);
					}
				});
				return;
			}
			QueryImgTask task = new QueryImgTask();
			Object[] arrObjects = new Object[3];
			
			arrObjects[0] = str;
			
			String strMP3Local = RingUtil.getSubFolder()+"/";
			String strFirstHalf = str.substring(0,str.lastIndexOf('/'));
			
			String strSecondHalf =str.substring(str.lastIndexOf('/')+1);
			strSecondHalf = strSecondHalf.replace(".", "_"+strFirstHalf.hashCode()+".");
			strMP3Local = strMP3Local+strSecondHalf;
			

			strMP3File = strMP3Local;
			// A file already on disk skips the download and goes straight to the scan.
			if(RingUtil.fileExist(strMP3File))
			{
				DownloadFinished();
			}else{
				arrObjects[1]=strMP3Local;
				int iThreadnum = 3;
				// The task reads its entries by index: remote URL, local path, and the worker
				// count as a string that it parses back.
				arrObjects[2] = String.valueOf(iThreadnum);
				Message m = new Message();
				m.what = myHandler.SHOW_DIALOG;
				m.obj="0%";
				myHandler.sendMessageDelayed(m, 0);
				task.execute(arrObjects);
			}
		}

	}
	
	public boolean removeThread(Thread curThread) 
	{ 
		 
	    return false;  
	} 

	/**
	 * Calls stopRun only on workers still alive, then empties the list, so a repeat call does
	 * nothing until a new download is added.
	 */
	public void stopAllThreads() 
	{ 
		 for ( int iIndex=0; iIndex < mThreadsList.size(); iIndex++) 
		 { 
		      MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
		      if (curThread != null && curThread.isAlive()) curThread.stopRun();
		 }
		 mThreadsList.clear();
	}
	/**
	 * Handles every change to the download dialog on the UI thread. Code 1 dismisses it, shows a
	 * toast and scans the file; -2 only dismisses it; 6 updates the percent text while bIndownload
	 * is set; 7 dismisses it; 20 only scans. Any other code, including the -1 sent on
	 * interruption, does nothing.
	 */
	class MyHandler extends Handler {
        private static final int NOTIFY_DATA = 1;
        private static final int SHOW_PROGRESSBAR = 2;
        private static final int DISMISS_PROGRESSBAR = 3;
        private static final int SHOW_DOWNLOAD_PERCENT = 4;
        private static final int SHOW_DIALOG = 6;
        private static final int DISMISS_DIALOG = 7;
        private static final int SHOW_MSG=8;
        private static final String INFO = "info";

        /**
         * 子类必须重写此方法，接受数据
         */
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case NOTIFY_DATA:
            	if(dialog!=null){
            		dialog.dismiss();
	            	Toast toast= Toast.makeText(RingResource.this, R.string.tip_download_end,2000);
	            	toast.setGravity(Gravity.BOTTOM, 0, 0);
	            	toast.show();            
	            	DownloadFinished();
            	}
                break;
            case -2:
            	dialog.dismiss();
            	break;
            case SHOW_DIALOG:
            	if(dialog!= null&&bIndownload){
            		String strMessage = (String)msg.obj;
            		// A null obj, as from sendEmptyMessage, shows "Loading 0%".
            		if(strMessage==null){
            			strMessage = "0%";
            		}
            		dialog.setMessage("Loading "+strMessage);
                    dialog.show();
            	}
            	break;
            case DISMISS_DIALOG:
            	if(dialog != null){
            		dialog.dismiss();
            	}
            	break;
            case 20:
            	DownloadFinished();
            	break;
            default:
                break;
            }
            super.handleMessage(msg);

        }

        private void notifyDataSetChanged() {
            Message msg = new Message();
            msg.what = NOTIFY_DATA;
            sendMessage(msg);
        }

        private void showMyDialog() {

            sendEmptyMessage(SHOW_DIALOG);
        }

        private void dismissMyDialog() {

            sendEmptyMessage(DISMISS_DIALOG);
        }		
	}
	
	/**
	 * doInBackground returns as soon as its threads start, so completion is reported by the
	 * poller's message, not by the task's result.
	 */
	class QueryImgTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] arrParams) {
			// Set before the poller starts, since the poller loop and the handler's SHOW_DIALOG
			// case both need it.
			bIndownload = true;
	    	final int startThread = Integer.parseInt((String) arrParams[2]);
			String strTempFolder = RingUtil.getTempFolder()+"/";
			try {
				// The temp folder is emptied before each download; a delete failure is only
				// printed and the download continues.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println((String) arrParams[0]);
	    	final String strObj = (String) arrParams[1];
	    	System.out.println((String) arrParams[1]);
	    	System.out.println(strTempFolder);
	    	final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,
	    			(String) arrParams[0], (String) arrParams[1], strTempFolder);
	    	mThreadsList.add(multiDownload);
	    	multiDownload.start();
			myHandler.sendEmptyMessage(myHandler.SHOW_DIALOG);
	    	Thread tdDownload = new Thread(new Runnable() {
				public void run() {
					// Polls every 200 ms until the worker reports 100 or the flag is cleared. The
					// int overload below runs directly on this thread and only posts a message.
					while (multiDownload.getPercntInt() < 100&&bIndownload) {
                         try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message msg = new Message();
	                        msg.what = -1;
	                        myHandler.sendMessage(msg);
						}
                    }
					Message msg = new Message();
					// Success needs both 100% and the flag still set, so a cancel arriving at 100%
					// is still reported as -2.
					if(multiDownload.getPercntInt()==100&&bIndownload)
					{
	                    msg.what = MyHandler.NOTIFY_DATA;
	                    msg.obj = strObj;
					}else{
						msg.what = -2;
						dialog.dismiss();
					}
                    myHandler.sendMessage(msg);

				}
	    	});
	    	tdDownload.start();

			return true;
		}

		/**
		 * Posts the percent as text, so 42 is shown as "Loading 42%".
		 */
		protected void onProgressUpdate(int iPercent) {
			if(bIndownload){
				Message m = new Message();
				m.what = myHandler.SHOW_DIALOG;
				m.obj = iPercent +"%";
				myHandler.sendMessageDelayed(m, 0);
			}else{
				dialog.dismiss();
			}
       }
		
	}

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	/**
	 * Broadcasts a media scanner request for the file at strMP3File.
	 */
	public void DownloadFinished()
	{
		sendBroadcast( new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
	}
}
