/*
 * Shows a web page of ringtones in a WebView with an ad banner above it. It exposes the object
 * "apkshare" to the page's scripts, whose audit and download methods stream a preview or save a
 * file. download builds a local file name, and if that file is missing it runs a QueryImgTask. The
 * task starts a MultiDownloadNew thread plus a watcher thread that polls its percent every 200 ms.
 * Progress and the result go as messages to MyHandler, which updates the shared progress dialog
 * and, when the download finishes, asks the media scanner to index strMP3File. bIndownload is the
 * shared flag: the task sets it, Cancel clears it, and both the polling loop and the dialog
 * updates stop when it is false.
 */
package com.pelneTro;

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
	 * Every started download thread goes in here. stopAllThreads casts each entry to
	 * MultiDownloadNew, so only that type may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	private boolean bIndownload = false;
	private ProgressDialog dialog;
	private int miSetType = 0;
	private AdView adView;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder();
	private ProgressDialog mStreamingProgressDlg, webloaddlg,
			mStreamingProgressDlgPrev;
	private MyHandler myHandler = new MyHandler();
	private MediaPlayer previewPlayer = new MediaPlayer(),
			previewPlayerPrev = new MediaPlayer();
	private WebView mWebView;
	/**
	 * Set by every audit or download call and read by DownloadFinished, so it names the file of
	 * the latest request.
	 */
	private String strMP3File;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ringresource);
		dialog = new ProgressDialog(this);

		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// The flag is cleared first so the watcher loop ends and sends -2, and
						// then the running threads are stopped.
						bIndownload = false;
						stopAllThreads();
					}
				});

		String strAds = "YOUR_AD_UNIT_ID";
		// Create the adView
		adView = new AdView(this, AdSize.SMART_BANNER, strAds);

		// Lookup the ad container layout
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);

		// Add the adView to it
		layout.addView(adView);

		// Initiate a generic request to load it with an ad

		adView.loadAd(new AdRequest());
		Intent queryIntent = getIntent();
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		}

		// Load the resource page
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

			// URLs that do not start with the domain string open in an outside viewer through
			// ACTION_VIEW. The others load in this WebView. Returning true keeps the WebView from
			// loading the URL a second time.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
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

				webloaddlg.dismiss();

				super.onPageFinished(view, url);
			}
		});
		DemoJSInterface jsInterface = new DemoJSInterface();
		// Page scripts reach the interface as window.apkshare. On newer platform levels, only
		// methods marked @JavascriptInterface are visible to them.
		mWebView.addJavascriptInterface(jsInterface, "apkshare");

	}

	/**
	 * The back key finishes the activity, and the event is still passed on to the base class.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
		// Only threads still alive get stopRun, but the list is cleared in every case.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList
					.get(iIndex);

			if (curThread != null && curThread.isAlive()) {
				curThread.stopRun();
			}
		}
		mThreadsList.clear();
	}

	@Override
	protected void onDestroy() {
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the saved file so it shows up in the device's media
		// library.
		sendBroadcast(new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
				Uri.fromFile(new File(strMP3File))));

	}

	/**
	 * Created as a field while the activity is built, so it uses the main looper, and every case
	 * here runs on the UI thread.
	 */
	class MyHandler extends Handler {
		private static final String INFO = "info"; // 在bundle中存的名
		private static final int NOTIFY_DATA = 1; // 更新数据
		private static final int SHOW_PROGRESSBAR = 2; // 显示等待框
		private static final int DISMISS_PROGRESSBAR = 3; // 取消等待框
		private static final int SHOW_DOWNLOAD_PERCENT = 4; // 显示下载百分比
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// The watcher sends -2 when a download ends below 100% or after Cancel.
			case -2:
				dialog.dismiss();
				break;
			// Sent only when the watcher sees exactly 100% while bIndownload is still true.
			case NOTIFY_DATA:
				if (dialog != null) {
					dialog.dismiss();
					Toast toast = Toast.makeText(RingResource.this,
							R.string.tip_download_end, 2000);
					toast.setGravity(Gravity.BOTTOM, 0, 0);
					toast.show();
					DownloadFinished();
				}
				break;
			case 20:
				DownloadFinished();
				break;
			case SHOW_DIALOG:
				// Shows the dialog only while a download is active. For example, obj "42%" shows
				// "Loading 42%", and a null obj shows "Loading 0%".
				if (dialog != null && bIndownload) {
					String strMsg = (String) msg.obj;
					if (strMsg == null)
						strMsg = "0%";
					dialog.setMessage("Loading " + strMsg);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null)
					dialog.dismiss();
				break;
			default:
				break;

			}
			super.handleMessage(msg);
		}

		private void notifyDataSetChanged() {
			Message message = new Message();
			message.what = NOTIFY_DATA;
			sendMessage(message);

		}

		private void showMyDialog() {
			sendEmptyMessage(SHOW_DIALOG);
		}

		private void dismissMyDialog() {
			sendEmptyMessage(DISMISS_DIALOG);
		}

	}

	/**
	 * The parameters are the source path, the local target path, and the thread count as a string.
	 * doInBackground returns as soon as its threads start; the real progress comes from the
	 * watcher thread.
	 */
	class QueryImgTask extends AsyncTask<Object, Integer, Boolean> {

		/**
		 * Takes a plain int, so it is an ordinary method called from the watcher thread, not
		 * AsyncTask's onProgressUpdate(Integer...).
		 */
		protected void onProgressUpdate(int iPercent) {
			if (!bIndownload) {
				dialog.dismiss();
				return;
			}
			Message m = new Message();
			m.what = myHandler.SHOW_DIALOG;
			m.obj = iPercent + "%";
			myHandler.sendMessageDelayed(m, 0);
			return;
		}

		protected Boolean doInBackground(Object... params) {
			bIndownload = true;

			String strTempFolder = RingUtil.getTempFolder() + "/";
			try {
				// Empties the temp folder before each download. A failure here is only printed.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			// For example, the string "3" gives three download threads.
			int startThread = Integer.parseInt((String) params[2]);

			System.out.println((String) params[0]);
			System.out.println((String) params[1]);
			System.out.println(strTempFolder);
			final String strObj = (String) params[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					startThread, (String) params[0], (String) params[1],
					strTempFolder);

			mThreadsList.add(multiDownload);
			multiDownload.start();
			myHandler.sendEmptyMessage(myHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {

					// The interrupt case sends -1, which MyHandler passes to its default case.
					while (multiDownload.getPercntInt() < 100 && bIndownload) {
						try {
							Thread.sleep(200);
							onProgressUpdate(multiDownload.getPercntInt());
						} catch (InterruptedException e) {
							Message m1 = new Message();
							m1.what = -1;
							myHandler.sendMessage(m1);
						}
					}

					Message m = new Message();
					// Exactly 100 while the download is still active counts as success. Anything
					// else, including Cancel, sends -2.
					if (multiDownload.getPercntInt() == 100 && bIndownload) {
						m.what = MyHandler.NOTIFY_DATA;
						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}
					myHandler.sendMessage(m);

					return;
				}
			});
			tdDownload.start();

			return true;
		}
	}

	class DemoJSInterface {
		// audit 試聽
		@JavascriptInterface
		public void audit(final String strParam) {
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
			// The page passes the preview source, which is kept in strMP3File and later given to
			// setDataSource. The dialog is built once and reused for later previews.
			strMP3File = strParam;
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingResource.this);

				mStreamingProgressDlg
						.setMessage(getString(R.string.mStreaming_message));

				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);

				mStreamingProgressDlg.setButton(getString(R.string.stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								previewPlayer.stop();
								previewPlayer.reset();
							}
						});
			}

			// Takes the part after the last '/', so "a/b/tone.mp3" gives "tone.mp3". With no '/',
			// lastIndexOf returns -1 and the whole string is kept.
			final String strFileName = strParam.substring(strParam
					.lastIndexOf('/') + 1);

			mStreamingProgressDlg.setTitle(strFileName);
			mStreamingProgressDlg.show();

			new Thread(new Runnable() {
				public void run() {
					try {
						// reset lets the one player be reused after an earlier preview. prepare
						// blocks, which is why this runs on its own thread.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						previewPlayer
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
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

		/**
		 * Builds a name that keeps the file name and adds the parent path's hashCode. For example,
		 * "a/b/tone.mp3" becomes "tone_<hash of a/b>.mp3". Every dot in the name is replaced, and
		 * the parameter must contain a '/', or substring throws.
		 */
		@JavascriptInterface
		public void download(final String strParam) {
			// the page calls in on the WebView's own thread: the dialogs and the task need the UI thread
			if (Looper.myLooper() != Looper.getMainLooper()) {
				runOnUiThread(new Runnable() {
					public void run() {
						download(strParam);
					}
				});
				return;
			}
			final QueryImgTask task = new QueryImgTask();
			Object[] arrObjects = new Object[3];
			arrObjects[0] = strParam;
			String strMP3Local = RingUtil.getSubFolder() + "/";
			String strFirstHalf = strParam.substring(0, strParam
					.lastIndexOf('/'));
			String strSecondHalf = strParam
					.substring(strParam.lastIndexOf('/') + 1);
			strMP3Local += strSecondHalf.replace(".", "_"
					+ strFirstHalf.hashCode() + ".");
			// 存檔路徑
			strMP3File = strMP3Local;

			// A file that is already saved is only rescanned, and no download starts.
			if (RingUtil.fileExist(strMP3File)) {
				DownloadFinished();
			} else {
				arrObjects[1] = strMP3Local;
				// Each new download uses three threads, and the dialog first shows 0%.
				int iThreadnum = 3;
				arrObjects[2] = String.valueOf(iThreadnum);
				Message m = new Message();
				m.what = myHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);
				task.execute(arrObjects);
			}

		}

	}
}
