/*
 * Shows a remote resource page in a WebView and exposes a script object, "apkshare", through which
 * the page asks for a tone. audit streams the tone through a MediaPlayer with a cancellable
 * dialog. download computes a unique local name and, if that file is missing, starts QueryImgTask.
 * The task runs a MultiDownloadNew downloader plus a polling thread that report progress through
 * MyHandler to one shared ProgressDialog. The cancel button, the polling loop and the handler
 * coordinate through the bIndownload flag and mThreadsList. strMP3File names the file that
 * DownloadFinished hands to the media scanner.
 */
package com.zalbeRia;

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
	/**
	 * Holds the downloaders started by QueryImgTask so that cancelling can stop them;
	 * stopAllThreads empties it.
	 */
	private ArrayList<Thread> mThreadsList;
	/**
	 * Set true when a download task starts and false by the cancel button; the polling loop and
	 * the SHOW_DIALOG case both check it.
	 */
	private boolean bIndownload = false;
	private ProgressDialog dialog;
	private int miSetType = 0;
	private boolean bSearch  = false;
	private ProgressDialog webloaddlg;
	private String mStrPath = RingUtil.getSubFolder();

	private MyHandler myHandler;
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);
		mThreadsList = new ArrayList<Thread>();	
		myHandler = new MyHandler();
		previewPlayer = new MediaPlayer();
		previewPlayerPrev = new MediaPlayer();
		
		dialog = new ProgressDialog(this);

		// Clears the flag first, so the polling loop stops and reports a failed download, then
		// stops the downloader threads.
		dialog.setButton(this.getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						bIndownload = false;
						stopAllThreads();
					}
				});
		
		String strAds = "YOUR_AD_UNIT_ID";
		adView = new AdView(this,  AdSize.SMART_BANNER, strAds);
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());
		
        Intent queryIntent = getIntent();
        String queryAction = queryIntent.getAction();
        if (Intent.ACTION_SEARCH.equals(queryAction)) 
        {
            queryIntent.getStringExtra(SearchManager.QUERY);
        }		
        
        webloaddlg = new ProgressDialog(this);
        mWebView = (WebView) findViewById(R.id.mylibraryweb);
        
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the page to call the apkshare object registered below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webSettings.setSupportZoom(true);
        
        webloaddlg.setMessage("web loading...");
        // The loading dialog is shown before the load starts and is dismissed in onPageFinished.
        webloaddlg.show();   
        mWebView.loadUrl(getResources().getString(R.string.recource_location));
       
        mWebView.setWebViewClient(new WebViewClient() {
  
          // own-domain links stay in the WebView, others go to an external viewer
          public boolean shouldOverrideUrlLoading(WebView view,  String url) {

            // Returning true in both branches means the WebView never follows a link by itself:
            // matching links are reloaded here and the rest are sent to an external viewer.
            if (url.startsWith(getString(R.string.txt_domain))) {
                  System.out.println(url);
                  view.loadUrl(url);
            }            
            else 
            {        	  
                 Uri uri = Uri.parse(url);
                 Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                 startActivity(intent);
            }
            return true;
          }

		  public void onPageFinished(WebView view,  String url) {
		    webloaddlg.dismiss();
		  	super.onPageFinished(view, url);
		  }       
        });

        DemoJSInterface jsInterface = new DemoJSInterface();
        // Page scripts call apkshare.audit(url) and apkshare.download(url).
        mWebView.addJavascriptInterface(jsInterface, "apkshare");
	}
  
    class DemoJSInterface
    {
        @JavascriptInterface
        public void audit(String url)
        {
        	// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
        	if (Looper.myLooper() != Looper.getMainLooper()) {
        		runOnUiThread(new Runnable() {
        			public void run() {
        				audit(url);
        			}
        		});
        		return;
        	}
        	System.out.println("-----audit----------------------");
        	System.out.println(url);
        	System.out.println("-----audit----------------------");
        	// strMP3File holds a remote URL here but a local path after download, and whichever
        	// call ran last decides what DownloadFinished scans.
        	strMP3File = url;
        	   // The streaming dialog is built once and reused; its stop button halts and resets
        	   // the preview player.
        	   if(mStreamingProgressDlg == null)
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
        		// Uses the text after the last slash as the title, so "a/b/bell.mp3" shows
        		// "bell.mp3".
        		String strFileName = url.substring(url.lastIndexOf('/')+1);
        	    mStreamingProgressDlg.setTitle(strFileName);
        	    mStreamingProgressDlg.show();		           		
        		// prepare() blocks while the remote stream buffers, so the player is driven from a
        		// worker thread.
        		new Thread(new Runnable() 
        		 {     		  
        		        public void run() 
        		        {
        		            try 
						    {
						    	previewPlayer.reset();
						    	previewPlayer.setDataSource(strMP3File);
						    	previewPlayer.prepare();
						    	previewPlayer.start();
						    	
						    	// When playback completes, the listener closes the dialog and
						    	// resets the player for the next preview.
						    	previewPlayer.setOnCompletionListener(new OnCompletionListener()
						    	{
									@Override
									public void onCompletion(MediaPlayer mp) {
										try
										{
											mStreamingProgressDlg.dismiss();
											previewPlayer.reset();
										}
										catch(Exception e)
										{
											
										}
									}
						    	});
						    	
					    	}
						    catch(Exception e)
						    {
						    	e.printStackTrace();
						    	mStreamingProgressDlg.dismiss();
						    }
        		        };
        		 }).start();	      
        }
        
        @JavascriptInterface
        public void download(String url)
        {
        	   // the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
        	   if (Looper.myLooper() != Looper.getMainLooper()) {
        	   	runOnUiThread(new Runnable() {
        	   		public void run() {
        	   			download(url);
        	   		}
        	   	});
        	   	return;
        	   }
        	   // Task arguments are the remote URL, the local path and the thread count as text.
        	   QueryImgTask task = new QueryImgTask();
    		   Object[] arrObjects = new Object[3];
    		   arrObjects[0] = url;
    		   String strMP3Local = "";

                   strMP3Local = RingUtil.getSubFolder() + "/";
                   
                // the local name carries the hash of the URL's directory to keep names unique
                String strFirstHalf = url.substring(0,url.lastIndexOf('/'));
                String mp3name = url.substring(url.lastIndexOf('/')+1);
                mp3name = mp3name.replace("." , "_"+ strFirstHalf.hashCode() + "." );

                strMP3Local = strMP3Local + mp3name;
              
    		   strMP3File = strMP3Local;
    		   
    		   // An already downloaded file skips the network and is only rescanned.
    		   if(RingUtil.fileExist(strMP3File))
    		   {
    			   DownloadFinished();
    			   return;
    		   }
    		   arrObjects[1] = strMP3Local;
    		   
    		   int iThreadnum = 3;
    		       arrObjects[2] = String.valueOf(iThreadnum);
    				
    	 		  // This "0%" message shows the dialog only if bIndownload is already true;
    	 		  // doInBackground sends another SHOW_DIALOG after it sets the flag.
    	 		  Message m = new Message();
    	 		  m.what = MyHandler.SHOW_DIALOG;
    	 		  m.obj = "0%";
    	 		  myHandler.sendMessageDelayed(m, 0);		    		   
    		   task.execute(arrObjects);
           }
    }
	
	private String strMP3File;
	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;
	private MediaPlayer previewPlayer;
	private MediaPlayer previewPlayerPrev;
	/**
	 * Created on the UI thread in onCreate, so dialog and toast work requested by worker threads
	 * runs on the main thread. NOTIFY_DATA means a finished download, -2 a cancelled or incomplete
	 * one, and 20 a plain finish.
	 */
	class MyHandler extends Handler 
	{
		private static final String INFO = "info";
	    private static final int NOTIFY_DATA = 1;
	    private static final int SHOW_PROGRESSBAR = 2;
	    private static final int DISMISS_PROGRESSBAR = 3;
	    private static final int SHOW_DOWNLOAD_PERCENT = 4;
	    private static final int SHOW_DIALOG = 6;
	    private static final int DISMISS_DIALOG = 7;
	    private static final int SHOW_MSG = 8;

	    MyHandler() {
	    }

	    public void handleMessage(Message msg) {
	      switch (msg.what) {
	      case NOTIFY_DATA:
	    	  if(dialog!=null)
	    	  {
	    		  dialog.dismiss();
	    		  String strMsg = RingResource.this.getString(R.string.tip_download_end);
	    		  Toast toast = Toast.makeText(RingResource.this, strMsg,
						2000);
	    		  toast.setGravity(Gravity.BOTTOM, 0, 0);
	    		  toast.show();
	    		  DownloadFinished();
	    	  }
	        break;	      
	      // Sent by the polling thread when the download ends below 100% or after cancelling.
	      case -2:
	    	  dialog.dismiss();
	    	  break;			
		  case SHOW_DIALOG:
		    	  if(dialog!=null && bIndownload)
		    	  {	    		 
		    		  String strMsg = (String)msg.obj;
		    		  if(strMsg==null)
		    		  {
		    			  strMsg = "0%";
		    		  }
					  dialog.setMessage("Loading " + strMsg);
					  dialog.show();
		    	  }					
			  break;					
		  case DISMISS_DIALOG:
		    	  if(dialog!=null)
		    	  {	    		 
					  dialog.dismiss();
		    	  }					
			  break;
	      case 20:
	    	  DownloadFinished();
	    	  break;
	      }
	      super.handleMessage(msg);
	    }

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
	}
	  /**
	   * doInBackground only starts the downloader and a polling thread and returns at once, so
	   * completion arrives through MyHandler rather than the task's own callbacks.
	   */
	  class QueryImgTask extends AsyncTask {
		 /**
		  * Called by the polling thread every 200 ms; for example 42 becomes a SHOW_DIALOG message
		  * showing "Loading 42%", unless the download was cancelled.
		  */
		 protected void onProgressUpdate(int iPercent) { 
		       Message m = new Message();  
		       if(!bIndownload)
		       {
		    	   dialog.dismiss();   
		       }
		       else
		       {
 		          m.what = MyHandler.SHOW_DIALOG; 
		 	      m.obj = iPercent + "%";
				      myHandler.sendMessageDelayed(m, 0);			        	   
		       }

		      }
		     
		     @Override
		     protected Object doInBackground(Object[] arrParams) {
		       bIndownload = true;

		      String strTempFolder = RingUtil.getTempFolder() + "/";   
		       try {
					// Empties the temp folder before each download; a failure here is only logged.
					RingUtil.delAllFile(strTempFolder);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
		       int startThread = Integer.parseInt((String)arrParams[2]);
		       
		      System.out.println((String)arrParams[0]);
		      System.out.println((String)arrParams[1]);
		      System.out.println(strTempFolder);
		      final String strObj = (String)arrParams[1];
		       
		      // The downloader is stored in the list before it starts, so the cancel button can
		      // reach it.
		      final MultiDownloadNew multiDownload = new MultiDownloadNew(startThread, (String)arrParams[0],  (String)arrParams[1],  strTempFolder);
		       
		      mThreadsList.add(multiDownload);
		      multiDownload.start();	
		      myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
		      
		      // polls the download progress until it completes or is cancelled
		      Thread tdDownload =  new Thread(new Runnable(){      
		           public void run()
		           {		        	   
			        // Polls until the downloader reports 100 or cancelling clears the flag.
			        while((multiDownload.getPercntInt() < 100) && bIndownload)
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

			        // Success needs both 100% and the flag still set, so cancelling right at
			        // completion still reports -2.
			        if((100 == multiDownload.getPercntInt()) && bIndownload)
			        {	
			        	  m.what = MyHandler.NOTIFY_DATA; 
			        	  m.obj = strObj;
			        }
			        else
			        {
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
	  
	  /**
	   * Back finishes the activity and then falls through to the default key handling.
	   */
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	  	
	  	  if (keyCode == KeyEvent.KEYCODE_BACK) {		  		  						
				quitSystem();								
			}
			return super.onKeyDown(keyCode, event);
		}


		public void quitSystem()
		{    		
			finish();
		}
		
		/**
		 * Always returns false and leaves the list unchanged.
		 */
		public boolean removeThread(Thread thread)
		{
			return false;
		}
	  
	  /**
	   * Entries are cast to MultiDownloadNew, which is the only type doInBackground adds. Only
	   * live threads are told to stop, and the list is cleared afterwards so later cancels find
	   * nothing.
	   */
	  public void stopAllThreads()
	  {
		  for(int iIndex = 0; iIndex < mThreadsList.size(); iIndex++)
		  {			  
			  MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			  if(curThread!=null && curThread.isAlive())
			  {
				curThread.stopRun();				
			  }
		  }
		  mThreadsList.clear();
	  }  
	  
	  private AdView adView;
	  
	    @Override
	    protected void onDestroy() {
	    	// Both players are created in onCreate, so each is released here.
	    	previewPlayer.release();
	    	previewPlayerPrev.release();
	    	super.onDestroy();
	    }

	    /**
	     * Asks the media scanner to index the file at strMP3File, so it relies on download having
	     * set a local path there.
	     */
	    public void DownloadFinished()
	    {

	    	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE ,  
	         Uri.fromFile(new File(strMP3File)))); 
	    }	  
}
