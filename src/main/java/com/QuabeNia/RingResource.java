/*
 * Hosts a web page in a WebView and lets its script download or preview ringtones through a bridge
 * object named apkshare. A download request builds a local file path. If that file already exists,
 * it is only announced to the media scanner. Otherwise QueryImgTask clears the temp folder and
 * starts a MultiDownloadNew thread plus a watcher thread that polls its percentage every 200 ms
 * and posts progress to MyHandler; the handler updates the progress dialog and, at 100%, announces
 * the file. A preview request streams the file through a MediaPlayer on its own thread. The flag
 * bIndownload, the thread list and strMP3File are shared by the Cancel button, the task, the
 * watcher and the handler.
 */
package com.QuabeNia;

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

public class RingResource extends Activity
{
	/**
	 * Download threads started by QueryImgTask; stopAllThreads stops the live ones and empties the
	 * list.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Set when a download task starts and cleared by Cancel; the watcher checks it before
	 * reporting success, and SHOW_DIALOG shows the dialog only while it is true.
	 */
	private boolean bIndownload = false;
	private ProgressDialog dialog, webloaddlg, mStreamingProgressDlg,mStreamingProgressDlgPrev;
	private int  miSetType = 0;
	private boolean  bSearch = false;
	private WebView mWebView;
	/**
	 * Path of the file most recently requested by download or audit; DownloadFinished broadcasts
	 * whichever value was stored last.
	 */
	private String strMP3File, mStrPath = RingUtil.getSubFolder();
	/**
	 * Built along with the activity on the UI thread, so its messages are handled there even when
	 * they are sent from the watcher thread.
	 */
	private MyHandler myHandler = new MyHandler();
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();
    private AdView adView;
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		setContentView(R.layout.ringresource);
		
		dialog = new ProgressDialog(this);	
		
		// Cancel clears the flag first so the watcher thread leaves its loop, then stops every
		// live download thread.
		dialog.setButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface arg0, int arg1) 
			{
				bIndownload = false;
				stopAllThreads();
			}
		});

        // Create the adView
        String adMobKey = "YOUR_ADMOB_PUBLISHER_ID";
        adView = new AdView(this, AdSize.SMART_BANNER, adMobKey);

        // Lookup the LinearLayout that holds the ad
        LinearLayout layout = (LinearLayout)findViewById(R.id.adlayout);

        // Add the adView to it
        layout.addView(adView);

        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
		
		Intent intent = getIntent();
	    String action = intent.getAction();	 
	    
	    if (Intent.ACTION_SEARCH.equals(action)) 
	    {
	    	intent.getStringExtra(SearchManager.QUERY); 	     
	    }
	    
		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView)findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		// Script must run for the page to call the apkshare bridge added below.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);
	    webloaddlg.setMessage("web loading...");
	    // Stays up until onPageFinished dismisses it.
	    webloaddlg.show();
	    
	    mWebView.loadUrl(getResources().getString(R.string.recource_location));
	    
	    mWebView.setWebViewClient(new WebViewClient()
		 {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Stays true, so the WebView never follows a link on its own: links within the
				// app's domain are loaded into it explicitly and all others are handed to an
				// outside viewer through ACTION_VIEW.
				boolean bRet = true;
				if(!url.startsWith(getString(R.string.txt_domain)))
				{
	                Uri uri = Uri.parse(url);
	                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                startActivity(intent);
				}
				else
				{
					System.out.println(url);
					 view.loadUrl(url);
				}

                return bRet;
			}
			
			@Override
			public void onPageFinished(WebView view, String url) 
			{ 
				webloaddlg.dismiss();
				super.onPageFinished(view, url); 
			}
		   });
	    
	    DemoJSInterface djsi = new DemoJSInterface();
        mWebView.addJavascriptInterface(djsi, "apkshare");    	
	}
	
	 class DemoJSInterface 
	    {
		    @JavascriptInterface
		    public void download(String param)
		    {	
		    	// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
		    	if (Looper.myLooper() != Looper.getMainLooper()) {
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				download(param);
		    			}
		    		});
		    		// Returning here leaves the work to the reposted call, so it runs once, on the
		    		// UI thread.
		    		return;
		    	}
		    	QueryImgTask qst = new QueryImgTask();			    	      
		        
		        Object[] objs = new Object[3];
		        objs[0] = param;
		        String strMP3Local = RingUtil.getSubFolder() + "/";
		        
		        // The local name gets a hash of everything before the last slash, so the same file
		        // name from different folders maps to distinct local files; a path ending
		        // dir/song.mp3 becomes song_H.mp3, where H is that hash. replace changes every
		        // dot, and a path with no slash makes substring(0, -1) throw.
		        String strFirstHalf = param.substring(0,param.lastIndexOf('/'));
		        String strFile = param.substring(param.lastIndexOf('/') + 1);
		        strFile = strFile.replace(".", "_" + strFirstHalf.hashCode() + ".");
		         
		        strMP3Local = strMP3Local + strFile;
		        strMP3File = strMP3Local;
		        
		        // A file already present is not fetched again; it is only announced to the media
		        // scanner.
		        boolean bCheck = RingUtil.fileExist(strMP3File);
		        if(bCheck)
		        {
		        	DownloadFinished();
		        }
		        else
		        {		    	   	
			    	objs[1] = strMP3Local;	
			    	
			    	// Number of parallel parts for MultiDownloadNew, passed as a string in objs[2]
			    	// and parsed back in doInBackground.
			    	int iThreadnum = 3;	
			    	
			    	objs[2] = String.valueOf(iThreadnum);
	  
					// Asks for the dialog at 0% before the task starts; SHOW_DIALOG shows it only
					// once bIndownload is true.
					Message msg = new Message();
					msg.what = MyHandler.SHOW_DIALOG;
					
					msg.obj = "0%";
					myHandler.sendMessageDelayed(msg, 0);	
												
			        qst.execute(objs);
		        }
		        
		    }
		    
		    @JavascriptInterface
		    public void audit(String param)
		    {
		    	// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
		    	if (Looper.myLooper() != Looper.getMainLooper()) {
		    		runOnUiThread(new Runnable() {
		    			public void run() {
		    				audit(param);
		    			}
		    		});
		    		return;
		    	}
		    	System.out.println("-----audit----------------------");
		    	System.out.println(param);
		    	System.out.println("-----audit----------------------");    
		    	
		    	strMP3File = param;
		    	// The dialog is built once and reused for later previews; its Stop button stops
		    	// and resets previewPlayer.
		    	if(mStreamingProgressDlg == null)
				{
					mStreamingProgressDlg = new ProgressDialog(RingResource.this);	
					mStreamingProgressDlg.setMessage(getString(R.string.mStreaming_message));
					mStreamingProgressDlg.setIndeterminate(true);
					mStreamingProgressDlg.setCancelable(true);
					mStreamingProgressDlg.setButton(getString(R.string.stop), new DialogInterface.OnClickListener()
					{		
						@Override
						public void onClick(DialogInterface arg0, int arg1)
						{
							previewPlayer.stop();
							previewPlayer.reset();
						}
					});
				}	
				
				String strFileName = param.substring(param.lastIndexOf('/') + 1);
				mStreamingProgressDlg.setTitle(strFileName);
				mStreamingProgressDlg.show();			
				
				// prepare() blocks until the source is ready, so playback is set up on a separate
				// thread instead of the UI thread.
				Runnable previewRun = new Runnable()
				{
					public void run()
					{						
						 try
			             {
				             // reset() returns the player to its idle state so a new data source
				             // can be set after an earlier preview.
				             previewPlayer.reset();
				             previewPlayer.setDataSource(strMP3File);
				             previewPlayer.prepare();
						  
				             previewPlayer.start();
						
				             // At the end of playback the dialog closes and the player is reset
				             // for the next preview; errors here are ignored.
				             previewPlayer.setOnCompletionListener(new OnCompletionListener()
				             {							 
						         public void onCompletion(MediaPlayer mp)
						         {
							        try
							        {
							          mStreamingProgressDlg.dismiss();
							          previewPlayer.reset();
							        }
							        catch (Exception e)
							        {
							        }
						         }			
				             });     
			            }
			            catch (Exception e)			
			            {
			              // A failure to open or prepare the source closes the dialog, and the
			              // stack trace is the only other report.
			              e.printStackTrace();			
			              mStreamingProgressDlg.dismiss();
			            }
					}
				};

				new Thread(previewRun).start();			
		    }
		}
		    
		    
		    /**
		     * doInBackground only starts threads and returns; progress and completion reach the UI
		     * through MyHandler from the watcher thread, not through AsyncTask callbacks.
		     */
		    class QueryImgTask extends AsyncTask<Object, Integer, Object>
			{
				/**
				 * Called by the watcher thread with the current percentage; it posts it as a
				 * SHOW_DIALOG message such as 42%, or closes the dialog once bIndownload is false.
				 */
				protected void onProgressUpdate(int progress) 
				{
					if(!bIndownload)
						dialog.dismiss();
					else
					{
						Message msg = new Message();
						msg.what = MyHandler.SHOW_DIALOG;
						
						msg.obj = progress +"%";
						myHandler.sendMessageDelayed(msg, 0);						
					}
				}
				
				@Override
				protected Object doInBackground(Object... params) 
				{
					bIndownload = true;
					
					 String strTempFolder = RingUtil.getTempFolder() + "/";
			         try 
			         {
						// The temp folder is emptied before each download; a failure is only
						// printed and the download still starts.
						RingUtil.delAllFile(strTempFolder);
					 } 
			         catch (IOException e)
			         {
						e.printStackTrace();
					 }

					// params holds the remote path, the local target path and the part count as a
					// string, in that order.
					int startThread = Integer.parseInt((String)params[2]); 			
							
					System.out.println((String)params[0]);
					System.out.println((String)params[1]);
					System.out.println(strTempFolder);
					final String strObj = (String)params[1];
					final  MultiDownloadNew multiDownload =  new MultiDownloadNew(
							startThread, (String)params[0], (String)params[1], strTempFolder);
					
					// Kept in the list so Cancel can stop it through stopAllThreads.
					mThreadsList.add(multiDownload);				
					multiDownload.start();	
					
					myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG); 		
					
					Thread tdDownload = new Thread(new Runnable()
					{			
						@Override
						public void run() 
						{

							// Polls every 200 ms until the download reports 100 or Cancel clears
							// bIndownload.
							while((multiDownload.getPercntInt()<100)&&
									bIndownload)
							{

								try 
								{
									Thread.sleep(200);
									
									onProgressUpdate(multiDownload.getPercntInt());
								} 
								catch (InterruptedException e) 
								{
									// An interrupted sleep posts what -1, which MyHandler has no
									// case for, and the loop carries on.
									Message msg = new Message();
									msg.what = -1;
									myHandler.sendMessage(msg);
								}
							}

							Message msg = new Message();						
							
							// Only a complete download that was not cancelled sends NOTIFY_DATA
							// with the local path; any other exit sends -2 so the dialog closes.
							if(multiDownload.getPercntInt()==100&&bIndownload)
							{	
								msg.what = MyHandler.NOTIFY_DATA;
								msg.obj = strObj;
							}
							else
							{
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		  // Back finishes the activity, and the key is still passed on to the default handling.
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
	
	public void stopAllThreads()
	{
		// Each entry is cast to MultiDownloadNew; only threads still alive are told to stop, and
		// the list is emptied either way.
		for(int iIndex=0;iIndex<mThreadsList.size();iIndex++)
		{
			MultiDownloadNew curThread = (MultiDownloadNew)mThreadsList.get(iIndex);
			
			if(curThread!=null)
			{
				if(curThread.isAlive())
				{
					curThread.stopRun();
				}
			}
		}
		
		mThreadsList.clear();
	}

	/**
	 * Runs on the UI thread and drives the download dialog from messages sent by the bridge, the
	 * task and the watcher; only SHOW_DIALOG, DISMISS_DIALOG, NOTIFY_DATA, -2 and 20 have cases.
	 */
	class MyHandler extends Handler
	{	
		private static final int NOTIFY_DATA = 1;
		private static final int SHOW_PROGRESSBAR = 2;
		private static final int DISMISS_PROGRESSBAR = 3;
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		
		private static final String INFO = "info";
		
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{		
				case SHOW_DIALOG:
					if((dialog!=null)&&bIndownload)
					{
						String strPercent = (String)msg.obj;
						
						// An empty SHOW_DIALOG, as sent when the task starts, shows 0%.
						if(strPercent == null)
							strPercent = "0%";
				   
						dialog.setMessage("Loading " + strPercent);
	                    dialog.show();
					}
					break;
				case DISMISS_DIALOG:
					if(dialog != null)
						dialog.dismiss();
					break;

				case -2:
					dialog.dismiss();
					break;	
					
				// A finished download closes the dialog, shows a toast and announces the file to
				// the media scanner.
				case NOTIFY_DATA:
					if(dialog!=null)
					{
						dialog.dismiss();
												
				        Toast toast = Toast.makeText(RingResource.this, 
				        		R.string.tip_download_end, 2000);   

			            toast.setGravity(Gravity.BOTTOM, 0, 0);
			            toast.show();

				        DownloadFinished();
					}
					
					break;
					
				// Code 20 announces the file without touching the dialog.
				case 20:
					DownloadFinished();
					break;
			}

			super.handleMessage(msg);
		}

		private void dismissMyDialog()
		{
			this.sendEmptyMessage(DISMISS_DIALOG);
		}

		private void notifyDataSetChanged() 
		{
			Message msg = new Message();
			msg.what = NOTIFY_DATA;
			this.sendMessage(msg);
		}

		private void showMyDialog()
		{
			this.sendEmptyMessage(SHOW_DIALOG);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Both players are released so their native resources are freed with the activity.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	/**
	 * Asks the media scanner to index strMP3File so the new file shows up in media listings.
	 */
	public void DownloadFinished()
	{
		this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
			    Uri.fromFile(new File(strMP3File))));
	}
}
