/*
 * Shows a remote page in a WebView under a banner ad, and lets the page's script preview or
 * download audio files through the "apkshare" bridge. A preview streams the URL through a shared
 * MediaPlayer on a worker thread while a progress dialog stays open. A download builds a local
 * file name, then starts QueryImgTask. That task launches a MultiDownloadNew thread plus a polling
 * thread, which report percentages and the result to MyHandler as messages. MyHandler updates the
 * download dialog on the UI thread. On success it calls DownloadFinished, which asks the media
 * scanner to index the file named in strMP3File. The bIndownload flag is shared by the cancel
 * button, the poller and the handler.
 */
package com.selbeRen;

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

/**
 * 显示内容
 *
 */
public class RingResource extends Activity {

	/**
	 * Download progress dialog; its cancel button clears bIndownload and stops every download
	 * thread.
	 */
	private ProgressDialog dialog;

	private ProgressDialog webloaddlg;
	
	/**
	 * Download threads started by doInBackground; stopAllThreads casts each entry to
	 * MultiDownloadNew.
	 */
	private ArrayList<Thread> mThreadsList= new ArrayList<Thread>();
	/**
	 * True while a download runs: set in doInBackground, cleared by cancel. The polling loop and
	 * the SHOW_DIALOG case both check it.
	 */
	private boolean bIndownload = false;

	private int miSetType = 0;

	/**
	 * Last previewed URL or downloaded local path; DownloadFinished scans whatever path it holds.
	 */
	private String strMP3File;

	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	/**
	 * Built during activity construction on the main thread, so its messages are handled on the UI
	 * thread.
	 */
	private MyHandler myHandler =new MyHandler();

	private ProgressDialog mStreamingProgressDlg;
	/**
	 * One player is reused for every preview and reset before each new source; it is released in
	 * onDestroy.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private ProgressDialog mStreamingProgressDlgPrev;
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
	
	private WebView 		mWebView;
	
	private AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ringresource);

		dialog = new ProgressDialog(this);
		dialog.setButton ( this.getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) { 
                                // Clearing the flag makes the polling thread leave its loop and
                                // send the failure code.
                                bIndownload = false;
                                stopAllThreads();
                        } 
                }); 
		
        // Put in your ad unit ID from the AdMob Publisher site.
        String strAds = "YOUR_AD_UNIT_ID"; //广告ID 
        adView = new AdView(this, AdSize.SMART_BANNER, strAds);


        // Find the LinearLayout by its id: adlayout
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);
        // Add the AdView.
        layout.addView(adView);
        adView.loadAd(new AdRequest());

		/*搜索关键词 */
		final Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			final String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		} 
		
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView)findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
		
		webloaddlg.setMessage("web loading...");
		// Stays visible until onPageFinished dismisses it.
		webloaddlg.show();
		
		mWebView.loadUrl(this.getResources().getString(R.string.recource_location));
		mWebView.setWebViewClient(new WebViewClient(){
            @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
	            // URLs outside the configured domain open in another app through ACTION_VIEW,
	            // while URLs inside it load in this WebView. Returning true in both cases keeps
	            // the WebView from loading the URL a second time itself.
	            if(!url.startsWith(RingResource.this.getString(R.string.txt_domain))){
	            	Uri uri = Uri.parse(url);  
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
		
	    DemoJSInterface jsInterface = new DemoJSInterface();
	    // Exposes audit and download to the page's JavaScript under the name apkshare.
	    mWebView.addJavascriptInterface(jsInterface, "apkshare"); 
	}
	
	class DemoJSInterface { 
		public DemoJSInterface() {
	    } 
		
		@JavascriptInterface
		public void audit(String strParam){
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						// The repeated call now runs on the main looper, so the check passes and
						// the body runs exactly once.
						audit(strParam);
					}
				});
				return;
			}
			System.out.println("-----audit----------------------");
			System.out.println(strParam);
			System.out.println("-----audit----------------------");
			// The worker thread below reads the URL from this field; a later download call
			// overwrites it.
			strMP3File = strParam;
			// Built once and reused; its Stop button halts and resets the shared preview player.
			if (mStreamingProgressDlg == null) {
	    		mStreamingProgressDlg = new ProgressDialog(RingResource.this);
	    		mStreamingProgressDlg.setMessage(RingResource.this.getString(R.string.mStreaming_message));
	    		mStreamingProgressDlg.setIndeterminate(true);
	    		mStreamingProgressDlg.setCancelable(true);
	    		mStreamingProgressDlg.setButton(RingResource.this.getString(R.string.stop),
					    new DialogInterface.OnClickListener() {
			                        public void onClick(DialogInterface dialog, int which) {
			                                previewPlayer.stop();
			                                previewPlayer.reset();
			                        }
			                });
	    	}
			
			// The title is the text after the last slash, e.g. "dir/song.mp3" gives "song.mp3";
			// with no slash, lastIndexOf gives -1 and the whole string is used.
			int iStart = strParam.lastIndexOf('/');
			String strFileName = strParam.substring(iStart+1);
			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();
			
			// prepare() blocks until the stream is ready, so setup runs off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
				        previewPlayer.prepare();
				        previewPlayer.start();
				        // When playback ends, the listener closes the dialog and resets the player
				        // for the next preview.
				        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							public void onCompletion(MediaPlayer mp) {
								try {
									mStreamingProgressDlg.dismiss(); 
				        			previewPlayer.reset();
				        		} catch (Exception e) { }
							}
						});
					} catch (Exception e) {
						// A failure to set the source, prepare or start closes the dialog without
						// playing.
						e.printStackTrace();
						mStreamingProgressDlg.dismiss();
					}
				}
			}).start(); 
		}
		@JavascriptInterface
		public void download(String strParam){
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
			Object[] arrObjects = new Object[3];
			arrObjects[0] = strParam;

			String strMP3Local= RingUtil.getSubFolder()+"/";
			
			// Needs at least one slash; with none, lastIndexOf gives -1 and substring(0, -1)
			// throws.
			String strParent = strParam.substring(0,strParam.lastIndexOf('/'));
			String strDown = strParam.substring(strParam.lastIndexOf('/')+1);
			
			// Every dot gets the parent path's hash in front of it, e.g. "song.mp3" becomes
			// "song_<hash>.mp3". The hash keeps same-named files from different folders apart.
			strMP3Local = strMP3Local + strDown.replace(".", "_"+strParent.hashCode()+".");
			strMP3File = strMP3Local;
			// If a local copy already exists, the download is skipped and only the media scan is
			// requested.
			if(RingUtil.fileExist(strMP3File))
			{
				DownloadFinished();
				return ;
			}
			arrObjects[1] = strMP3Local;
			
			// The thread count travels as a string in the third slot and is parsed back in
			// doInBackground.
			int iThreadnum = 3;
			arrObjects[2] = String.valueOf(iThreadnum);
			Message m = new Message();
			m.what = MyHandler.SHOW_DIALOG;
			m.obj = "0%";
			myHandler.sendMessageDelayed(m, 0);
			task.execute(arrObjects);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the activity; the key event is still passed on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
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
		// Only live threads are told to stop; the list is emptied afterwards whether or not any
		// were running.
		for(int iIndex=0; iIndex<mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			if(curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}
	
	class QueryImgTask extends AsyncTask {
		/**
		 * Called directly by the polling thread rather than through publishProgress; while
		 * downloading, it forwards the percentage as a SHOW_DIALOG message.
		 */
		protected void onProgressUpdate(int percent){
			if(!bIndownload)//Error
			{
				dialog.dismiss();
			}else
			{
				
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = percent+"%";
				myHandler.sendMessageDelayed(m, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] arrParams) { 
			// Set before any thread starts, so the polling loop's condition holds from its first
			// check.
			bIndownload= true;

			String strTempFolder = RingUtil.getTempFolder()+"/";
			//Delete Temp Folder
			try {
				// The temp folder is emptied before each download; a failure there is only printed
				// and the download still goes ahead.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
			// Parameters: slot 0 is the remote URL, slot 1 the local path, slot 2 the thread count
			// as text.
			int startThread=Integer.parseInt((String)arrParams[2]);
			System.out.println((String)arrParams[0]);
			System.out.println((String)arrParams[1]);
			System.out.println(strTempFolder);
			final String strObj = (String)arrParams[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread,(String)arrParams[0],(String)arrParams[1],strTempFolder);
			mThreadsList.add(multiDownload);
			// doInBackground returns right after starting its threads, so progress and the outcome
			// reach the UI through myHandler rather than onPostExecute.
			multiDownload.start();
			
			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable() {
			    	      @Override
			    	      public void run() {
			    	    	  
			    	    	  // Polls every 200 ms until the download reports 100 or is cancelled.
			    	    	  // An interrupt sends code -1, which handleMessage has no case for,
			    	    	  // and polling continues.
			    	    	  while((multiDownload.getPercntInt()<100)&&(bIndownload)){
			    	    		  try {								
									Thread.sleep(200);//延时200毫秒
									onProgressUpdate(multiDownload.getPercntInt());
								} catch (InterruptedException e) {
									Message m = new Message();
									m.what = -1;
									myHandler.sendMessage(m);
								}
			    	    	  }
			    	    	  Message m = new Message();
			    	    	  // Success needs both 100 percent and no cancel. A cancel at 40
			    	    	  // percent, for example, leaves the loop with the flag false and
			    	    	  // sends -2.
			    	    	  if(multiDownload.getPercntInt()==100&&(bIndownload)){
			    	    		  m.what = MyHandler.NOTIFY_DATA;// 成功
			    	    		  m.obj =  strObj; 
			    	    	  }
			    	    	  else
			    	    	  {
			    	    		  m.what = -2;// 失败
			    	    		  dialog.dismiss();
			    	    	  }
			    	    	  myHandler.sendMessage(m);
			    	      }
			    	    });
			tdDownload.start();   			
	
			return true;
		}
		
	}
	/**
	 * Only NOTIFY_DATA, SHOW_DIALOG, DISMISS_DIALOG, -2 and 20 have cases below; any other code
	 * reaches only the superclass.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info";
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_MSG = 8;

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}


		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);
		}
		@Override
        public void handleMessage(Message msg) {
        	
        	switch (msg.what) {
        	case NOTIFY_DATA:
        		if (dialog != null) {
        			dialog.dismiss();

					Toast toast = Toast.makeText(RingResource.this, R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					//Refresh Gallery
					DownloadFinished();
        		}
        		break;
        	case SHOW_DIALOG:
				// Progress is ignored unless a download is active; an empty message, such as the
				// one from doInBackground, shows "0%".
				if(dialog!=null && bIndownload){
					String str =(String)msg.obj;
					if(str==null)
						str="0%";
					dialog.setMessage("Loading "+str);
					dialog.show();
				}
				break;
        	case DISMISS_DIALOG:
        		if (dialog != null) {
        			dialog.dismiss();
        		}
        		break;
        	case -2:
    			dialog.dismiss();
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
		// Both players are created with the activity, so both are released here.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished()
	{
		// Asks the media scanner to index the file so it becomes visible to other media apps.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(new File(strMP3File))));
	}

}
