/*
 * Shows a ringtone web page in a WebView and registers a JavaScript object named apkshare through
 * which the page asks to preview (audit) or download an audio URL. Preview streams the URL through
 * previewPlayer on a worker thread behind an indeterminate dialog. Download derives a local file
 * name; if that file is absent it runs QueryImgTask, which starts a MultiDownloadNew thread plus a
 * poller that reports percentages through MyHandler until the download ends or is cancelled.
 * Completion, or an already present file, ends in DownloadFinished, which asks the media scanner
 * to index strMP3File. bIndownload is the flag shared by the cancel button, the task, the poller
 * and the handler for stopping a download.
 */
package com.velriVik;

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
	 * Download threads started by QueryImgTask; stopAllThreads casts each entry to
	 * MultiDownloadNew, so only those may be added.
	 */
	private ArrayList<Thread> mThreadsList = new ArrayList<Thread>();
	/**
	 * Holds the page's URL, which download replaces with the local path; DownloadFinished scans
	 * whatever value is here last.
	 */
	private String strMP3File;
	/**
	 * Set true in doInBackground and false by the cancel button; the poller, progress updates and
	 * SHOW_DIALOG all read it.
	 */
	private boolean bIndownload = false;

	private ProgressDialog dialog;

	// ad
	private AdView adView;

	// web
	private WebView mWebView; // Web view to show result of searching or other
	// messages
	private ProgressDialog webloaddlg;

	private int miSetType = 0;
	private boolean bSearch = false;
	private String mStrPath = RingUtil.getSubFolder(); // 儲存下載檔案的路徑

	private ProgressDialog mStreamingProgressDlg;
	private ProgressDialog mStreamingProgressDlgPrev;

	private MyHandler myHandler = new MyHandler();

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.ringresource);

		dialog = new ProgressDialog(RingResource.this);
		// Cancelling clears the flag first so the poller stops, then stops and forgets every
		// download thread.
		dialog.setButton(getString(R.string.btn_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						bIndownload = false;
						stopAllThreads();
					}
				});

		// for ad
		adView = new AdView(this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout layout = (LinearLayout) findViewById(R.id.adlayout);
		layout.addView(adView);
		adView.loadAd(new AdRequest());

		// for query
		Intent queryIntent = getIntent();
		// Get the intent, verify the action and get the query
		String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			String query = queryIntent.getStringExtra(SearchManager.QUERY);
		}

		webloaddlg = new ProgressDialog(this);
		mWebView = (WebView) findViewById(R.id.mylibraryweb);
		WebSettings webSettings = mWebView.getSettings();
		// Needed so the page's scripts can call the apkshare methods.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setSupportZoom(true);

		webloaddlg.setMessage("web loading...");
		webloaddlg.show();

		mWebView.loadUrl(getResources()
				.getString(R.string.recource_location));

		mWebView.setWebViewClient(new WebViewClient() { // pages opened by
			// embedded link in
			// this view
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links starting with the txt_domain string load inside this WebView; any other
				// link goes to whatever app handles ACTION_VIEW. Returning true tells the WebView
				// it has handled the link either way.
				if (url.startsWith(getString(R.string.txt_domain))) {
					System.out.println(url);
					view.loadUrl(url);
				} else {
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// Closes the loading dialog shown just before loadUrl.
				webloaddlg.dismiss();
				super.onPageFinished(view, url);
			}
		});

		DemoJSInterface demoJSInterface = new DemoJSInterface();
		// Page scripts reach the @JavascriptInterface methods of DemoJSInterface as the object
		// apkshare.
		mWebView.addJavascriptInterface(demoJSInterface, "apkshare");

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 按下的如果是BACK
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Finishes the activity; the key is then still passed to the superclass.
			quitSystem();
		}
		return super.onKeyDown(keyCode, event);

	}

	public void quitSystem() {
		finish();
	}

	public boolean removeThread(Thread curThread) {
		boolean bFind = false;
		return bFind;
	}

	public void stopAllThreads() {
		// Null or finished entries are skipped; the list is cleared afterwards so stopped threads
		// are not visited again.
		for (int iIndex = 0; iIndex < mThreadsList.size(); iIndex++) {
			MultiDownloadNew curThread = (MultiDownloadNew) mThreadsList.get(iIndex);
			if (curThread != null && curThread.isAlive())
				curThread.stopRun();
		}
		mThreadsList.clear();
	}

	@Override
	protected void onDestroy() {
		// Both players are created with the activity, so they are never null here.
		previewPlayer.release();
		previewPlayerPrev.release();
		super.onDestroy();
	}

	public void DownloadFinished() {
		// Asks the media scanner to index the file so other media apps can see it.
		sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(strMP3File))));
	}

	class DemoJSInterface {
		@JavascriptInterface
		public void audit(String strUrl) {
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

			strMP3File = strUrl;

			// Built once and reused; its Stop button halts and resets previewPlayer.
			if (mStreamingProgressDlg == null) {
				mStreamingProgressDlg = new ProgressDialog(RingResource.this);
				mStreamingProgressDlg
						.setMessage(getString(R.string.mStreaming_message));
				mStreamingProgressDlg.setIndeterminate(true);
				mStreamingProgressDlg.setCancelable(true);
				mStreamingProgressDlg.setButton(getString(R.string.stop),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								previewPlayer.stop();
								previewPlayer.reset();
							}
						});
			}
			// The title is the text after the last '/'; with no slash, lastIndexOf gives -1 and
			// the whole string is used.
			int iPos = strUrl.lastIndexOf('/');
			String strRing = strUrl.substring(iPos + 1);

			mStreamingProgressDlg.setTitle(strRing);
			mStreamingProgressDlg.show();
			new Thread(new Runnable() {
				public void run() {
					try {
						// reset returns the player to idle after any earlier preview; prepare
						// blocks while the stream buffers, which is why this runs off the UI
						// thread.
						previewPlayer.reset();
						previewPlayer.setDataSource(strMP3File);
						previewPlayer.prepare();
						previewPlayer.start();

						// 監聽音樂是否播放完成，使用MediaPlayer.OnCompletionListener接口實現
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
						// On any failure the dialog is closed so it does not stay up.
						mStreamingProgressDlg.dismiss();
					}
				}
			}).start();

		}

		@JavascriptInterface
		public void download(String strUrl) {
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
			// 启动异步线程

			strMP3File = strUrl;

			String strMP3Local = RingUtil.getSubFolder() + "/";
			String strMP3 = strMP3File;
			// 切出前半路徑字串, 使用hashcode去組路徑的一部分
			String strPreURL = strMP3.substring(0, strMP3.lastIndexOf('/'));
			// 檔名
			String strTail = strMP3.substring(strMP3.lastIndexOf('/') + 1);

			strMP3Local += strTail.replace(".", "_" + strPreURL.hashCode()
					+ ".");

			strMP3File = strMP3Local;

			// An existing local copy skips the network and only triggers the scan.
			if (RingUtil.fileExist(strMP3File)) {
				DownloadFinished();

			} else {
				// Parameters are source URL, local target and thread count as a string;
				// doInBackground parses index 2 back into an int.
				Object[] arrObjects = new Object[3];

				arrObjects[0] = strMP3;
				arrObjects[1] = strMP3Local;

				int iThreadnum = 3;
				arrObjects[2] = String.valueOf(iThreadnum);

				// SHOW_DIALOG only shows while bIndownload is true; doInBackground sends another
				// one after setting it.
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = "0%";
				myHandler.sendMessageDelayed(m, 0);

				task.execute(arrObjects);

			}

		}
	}

	class QueryImgTask extends AsyncTask<Object, Integer, Object> {
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// 将当前进度封装进刚才定的message里
			// 進度用 percent 去設定
			if (!bIndownload)
				dialog.dismiss();
			else {
				Message m = new Message();
				m.what = MyHandler.SHOW_DIALOG;
				m.obj = progress[0] + "%";
				myHandler.sendMessageDelayed(m, 0);
			}

		}

		@Override
		protected Object doInBackground(Object... arrParams) {
			// Set before any thread starts, so the poller begins in the active state.
			bIndownload = true;

			// 获取tempfolder
			String strTempFolder = RingUtil.getTempFolder() + "/";

			try {
				// The temp folder handed to MultiDownloadNew is emptied first; a failure here is
				// only printed.
				RingUtil.delAllFile(strTempFolder);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			int iThreadnum = Integer.parseInt((String) arrParams[2]);

			System.out.println((String) arrParams[0]);
			System.out.println((String) arrParams[1]);

			System.out.println(strTempFolder);
			final String strObj = (String) arrParams[1];
			final MultiDownloadNew multiDownload = new MultiDownloadNew(
					iThreadnum, (String) arrParams[0], (String) arrParams[1],
					strTempFolder);

			mThreadsList.add(multiDownload);
			multiDownload.start();

			myHandler.sendEmptyMessage(MyHandler.SHOW_DIALOG);
			Thread tdDownload = new Thread(new Runnable() {
				public void run() {


					// Polls every 200 ms and leaves when the percentage reaches 100 or the flag is
					// cleared.
					while (true) {
						if (multiDownload.getPercntInt() >= 100)
							break;

						if (!bIndownload)
							break;

						try {
							Thread.sleep(200);

							onProgressUpdate(multiDownload.getPercntInt());
						}

						catch (InterruptedException e) {
							// what -1 matches no case in MyHandler, and the loop keeps polling.
							Message m = new Message();
							m.what = -1;
							myHandler.sendMessage(m);
						}
					}

					Message m = new Message();
					// Success needs exactly 100 with the flag still set; a cancel that lands at
					// 100 still takes the -2 path.
					if ((multiDownload.getPercntInt() == 100) && bIndownload) {
						m.what = myHandler.NOTIFY_DATA;

						m.obj = strObj;
					} else {
						m.what = -2;
						dialog.dismiss();
					}

					myHandler.sendMessage(m);
				}
			});
			tdDownload.start();

			// Returns right after starting the threads, so the task ends while the poller keeps
			// running.
			return true;
		}

	}

	/**
	 * Created with the activity's fields on the main thread, so its messages run on the UI thread
	 * where dialogs and toasts are handled.
	 */
	class MyHandler extends Handler {
		private static final int NOTIFY_DATA = 1;
		// 显示Progress
		private static final int SHOW_PROGRESSBAR = 2;
		// 取消桌面progress
		private static final int DISMISS_PROGRESSBAR = 3;
		// 显示下载完的百分比
		private static final int SHOW_DOWNLOAD_PERCENT = 4;
		private static final int SHOW_DIALOG = 6;
		private static final int DISMISS_DIALOG = 7;
		private static final int SHOW_MSG = 8;
		private static final String INFO = "info";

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

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by the poller when a download is cancelled or does not finish.
			case -2:
				dialog.dismiss();
				break;
			case 20:
				DownloadFinished();
				break;

			case SHOW_MSG:
				break;
			// msg.obj carries the local path, but DownloadFinished scans the strMP3File field.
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
			case SHOW_DIALOG:
				// Ignored when no download is active, so a late progress message does not reopen
				// the dialog after a cancel.
				if (dialog != null && bIndownload) {
					String info = (String) msg.obj;
					// Messages sent with sendEmptyMessage carry no obj, so they show "0%".
					if (info == null) {
						info = "0%";
					}

					dialog.setMessage("Loading " + info);
					dialog.show();
				}
				break;
			case DISMISS_DIALOG:
				if (dialog != null) {
					dialog.dismiss();// 对话框隐藏
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Shared by audit's worker thread, the dialog's Stop button and the completion listener, and
	 * released in onDestroy.
	 */
	private MediaPlayer previewPlayer = new MediaPlayer();
	private MediaPlayer previewPlayerPrev = new MediaPlayer();

}
