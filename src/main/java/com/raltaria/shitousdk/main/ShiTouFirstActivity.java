/*
 * Builds the launch screen. It stores the screen size in shared Constants and reads the app key,
 * sdk version and channel from the bundled Config asset. It then sends a startup log and lays out
 * a background, a help image and two text buttons, all scaled from a reference design size. Two
 * background jobs report back through the handler: a thread that refreshes the cached help image
 * when its md5 is stale, and an update check handled by httpEventHandler. The enter button starts
 * the simulator activity, and the other button opens a companion app or installs its bundled apk.
 */
package com.raltaria.shitousdk.main;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.raltaria.shitousdk.data.DACLog;
import com.raltaria.shitousdk.data.DACLogInfo;
import com.raltaria.shitousdk.data.HttpEventHandler;
import com.raltaria.shitousdk.update.CheckUpdateFactory;
import com.raltaria.shitousdk.update.GameUpdateManager;
import com.raltaria.shitousdk.update.VersionInfo;
import com.raltaria.shitousdk.utils.CommonUtils;
import com.raltaria.shitousdk.utils.Constants;
import com.raltaria.shitousdk.utils.HttpHelp;
import com.raltaria.shitousdk.utils.LogUtils;
import com.raltaria.shitousdk.view.ShitouVersionUpdateDialog;
import com.raltaria.shitousdk.view.StandardTextView;
import com.vellalio.up.simulator;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShiTouFirstActivity extends Activity implements DACLog.IDACLog{
	
	private static final String TAG = "ShiTouFirstActivity";
	
	public static String downloadDestination;
	
	/**
	 * Message codes for handler: 0 carries the cached help image File in msg.obj, 1 opens the
	 * update dialog from mVersionInfo, and 2 makes the buttons focusable.
	 */
	private final int DOWNLOAD_IMAGE_COMPLETE = 0;
	private final int DOWNLOAD_PACKAGE_UPDATE = 1;
	private final int DOWNLOAD_PACKAGE_NOUPDATE = 2;
	
	private RelativeLayout rl;
	
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may touch
	 * views even when the download thread posts to it.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			InputStream is;
			switch (msg.what) {
			case DOWNLOAD_IMAGE_COMPLETE :
				try {
					is = new FileInputStream((File)msg.obj);
					// The BitmapDrawable constructor decodes the whole stream, so the stream can
					// be closed right after.
					BitmapDrawable dra = new BitmapDrawable(is);
					gameHelp.setImageDrawable(dra);
					is.close();
				} catch (Exception e) {
					Log.e(TAG, "Exception by setImageBitmap()", e);
				}
				break;
				
			case DOWNLOAD_PACKAGE_UPDATE :
				//显示升级对话框
				dialog = new ShitouVersionUpdateDialog(ShiTouFirstActivity.this);
				// mVersionInfo must already be set when this message arrives, and
				// HttpSucessHandler stores it before GameUpdateManager gets the handler.
				dialog.init(getResources().getString(getApplicationInfo().labelRes), mVersionInfo);
				dialog.show();
				// 6001：升级对话框中的更新按钮
				dialog.findViewById(6001).requestFocus();
				break;
				
			case DOWNLOAD_PACKAGE_NOUPDATE:
				setEnterGameFocusableIsTrue();
				break;
			}
		}
	};
	
	private CheckUpdateFactory checkfactory;
	private VersionInfo mVersionInfo;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// createParams scales every view against these current screen values.
		Constants.cCurrScreenHeight = windowManager.getDefaultDisplay().getHeight();
		Constants.cCurrScreenWidth = windowManager.getDefaultDisplay().getWidth();
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		// A negative density marks the values as unset, so they are filled only once per process.
		// Example: a 1920x1080 screen at density 2 gives dpiWidth 960 and dpiHeight 540.
		if(Constants.density < 0) {
			Constants.density = displayMetrics.density;
			Constants.dpiHeight = Constants.cCurrScreenHeight / Constants.density;
			Constants.dpiWidth = Constants.cCurrScreenWidth / Constants.density;
		}
		
		//配置：channel
		String config = getConfig();
		// Both values come from the same Config JSON; a missing key yields null.
		String appKey = parsByKey(config, Constants.cAppkey);
		String sdkVer = parsByKey(config, Constants.cSdkver);
		String channel = checkChannel();
		
		AnalyticsConfig.setAppkey(appKey);
		AnalyticsConfig.setChannel(channel);
		
		rl = new RelativeLayout(this);

		//初始化DACLog
		DACLogInfo dacinfo = CommonUtils.getDACLogInfo(this);
		// The timestamp uses the device's default time zone in a year/month/day/hour:minute:second
		// layout.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd/HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		String strTime = formatter.format(curDate);
		dacinfo.timestamp = strTime;
		dacinfo.channel = channel;
		dacinfo.sdkver = sdkVer;

		DACLog appDaclog = new DACLog(dacinfo);
		// onIDACLoged and onIDACLogError are empty, so the log result has no effect on the screen.
		appDaclog.setAppDownloadListener(this);
		appDaclog.sendLog();

		background = new ImageView(this);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		try {
			// A failed asset read is only logged; the screen still shows, with an empty
			// background.
			InputStream bgIs = getResources().getAssets().open("shitou/game_loading_bg");
			BitmapDrawable bd = new BitmapDrawable(bgIs);
			bgIs.close();
			background.setImageDrawable(bd);
		} catch (Exception e) {
			Log.e(TAG, "Exception by setImageBitmap()", e);
		}
		
		// The width argument equals the reference width, so the help image spans the full current
		// width, starting at the top-left corner.
		RelativeLayout.LayoutParams gameHelpParams = createParams(Constants.cScreenWidth, 895f, 0, 0, 0, 0);
		gameHelp = new ImageView(this);
		gameHelp.setScaleType(ImageView.ScaleType.FIT_XY);
		// gameHelp must exist before the download thread starts, because the handler later sets
		// its drawable.
		downloadGameHelpImage();
		

		// The buttons sit at reference offsets 1170 and 1515 across and 919 down, and are scaled
		// like every other view.
		RelativeLayout.LayoutParams enterGameParams = createParams(Constants.cButtonWidth, Constants.cButtonHeight, 1170, 919, 0, 0);
		enterGame = createTextView("进入游戏");
		enterGame.setOnClickListener
		(
		   new View.OnClickListener() {
			   public void onClick(View v) {
					Intent intent = new Intent(ShiTouFirstActivity.this, simulator.class);
					startActivity(intent);
		   		   }
		   }
		);
		RelativeLayout.LayoutParams moreGameParams = createParams(Constants.cButtonWidth, Constants.cButtonHeight, 1515, 919, 0, 0);
		moreGame = createTextView("更多游戏");
		moreGame.setShowTop(true);
		moreGame.setOnClickListener
		(
		   new View.OnClickListener() {
			   public void onClick(View v) {
					gotoShiTouGame();
		   		   }
		   }
		);
		
		// The order of addView sets drawing order: the background goes first, so the help image
		// and buttons draw over it.
		rl.addView(background,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
		rl.addView(gameHelp, gameHelpParams);
		rl.addView(enterGame, enterGameParams);
		rl.addView(moreGame, moreGameParams);

		setContentView(rl);
		
		Log.d(TAG, "onCreate()");
		
		Intent intent = new Intent(this, ShiTouService.class);
		startService(intent);
		
			//启动检查升级
			String packetName = getApplication().getPackageName();
			// The check's outcome arrives through httpEventHandler; a failure makes the buttons
			// focusable without showing any dialog.
			checkfactory = new CheckUpdateFactory();
			checkfactory.setHttpEventHandler(httpEventHandler);
			checkfactory.DownloaDatas(packetName);
	}
	
	/**
	 * Runs on its own thread because it does network and file IO. The cached image is kept when
	 * its md5 matches the server's. Otherwise the new image goes to a temp file, is checked
	 * against the same md5, and only then replaces the cached copy, so a bad download never
	 * overwrites a good image. Whatever cached file exists at the end is posted to the handler,
	 * even when the request failed.
	 */
	private void downloadGameHelpImage() {
		new Thread() {
			public void run() {
				String packetName = getApplication().getPackageName();
	
				String url1 = "http://api.gamehub.example/v1/game/layout/search?version=1.0&token=YOUR_API_TOKEN&packetname=" + packetName;
				String in = HttpHelp.getHttpContent(url1);
				
				File fileDownload = new File(getCacheDir(), Constants.cGameHelpName);
	
				// A null or blank response skips the refresh but still falls through to show any
				// cached image.
				if (in == null || in.trim().equals("")) {
					;
				} else {
					try {
						JSONArray arrayInfo = new JSONObject(in).getJSONArray("data");
						// Only the first entry of data is used; an empty array throws and is
						// logged like a parse error.
						JSONObject objInfo = arrayInfo.getJSONObject(0);
						String md5 = objInfo.getString("md5");
						boolean r = HttpHelp.comparingMd5(md5,fileDownload);
						if (r) {
							
						} else {
							File fileTemp = new File(getCacheDir(), Constants.cGameHelpNameTemp);
							String url2 = objInfo.getString("img");
							if(url2 ==null || url2.equals("")){
								
							}else{
								boolean ret = HttpHelp.downloadOneFile(url2, fileTemp);
								if (ret) {
								    boolean r1 = HttpHelp.comparingMd5(md5, fileTemp);
									if (r1) {
										// Deleting first means the rename does not depend on
										// whether the platform overwrites an existing target.
										fileDownload.delete();
										fileTemp.renameTo(fileDownload);
										
									} else {
										fileTemp.delete();
									}
								}
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Exception by new JSONObject(in) ", e);
					}
				}
				
				if (fileDownload.exists()) {
					Message msg = new Message();
					msg.what = DOWNLOAD_IMAGE_COMPLETE;
					msg.obj = fileDownload;
					handler.sendMessage(msg);
				}
			}
		}.start();
	}

	
	protected void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart()");
	}
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
        //友盟统计
        MobclickAgent.onResume(this);
	}
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause()");
		
        //友盟统计
        MobclickAgent.onPause(this);
	}
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
		release();
		Log.d(TAG, "onDestroy()");
	}
	
	/**
	 * Starts the companion game's FirstActivity by explicit component. If it is not installed, the
	 * bundled apk is copied from assets into the cache directory and handed to the package
	 * installer.
	 */
	private void gotoShiTouGame() {
		String shitouPackge = "com.raltaria.shitougame";
		try {
			Intent shitouGameIntent = new Intent();
			ComponentName shitouGameCn = new ComponentName(shitouPackge, "com.raltaria.shitougame.FirstActivity");
			shitouGameIntent.setComponent(shitouGameCn);
			shitouGameIntent.setAction(Intent.ACTION_VIEW);
			startActivity(shitouGameIntent);

		} catch (ActivityNotFoundException anfe) {
					Log.e(TAG, "not install shitougame.");
					
						String shitoutgameStr = "shitougame.apk";
						
						// 复制Assets中的apk到cache目录
						File f1 = MoveFileByAssetsToCacheDir(shitoutgameStr);
					
						if (f1 != null && f1.exists()){
							installApk(f1);
						} else {
							Log.d(TAG, "file not is exists!");
						}
				
		}
		
	}

	/**
	 * The installer reads the file through a file Uri; MoveFileByAssetsToCacheDir makes the cache
	 * copy readable with chmod 644.
	 */
	public void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Scales a size and margins given in reference units (Constants.cScreenWidth by cScreenHeight)
	 * to the current screen by ratio, casting each result to int. Example: with a reference width
	 * of 1920 and a 1280-pixel screen, a left margin of 1170 becomes 1170*1280/1920 = 780.
	 */
	private RelativeLayout.LayoutParams createParams(float w, float h, int l, int t, int r,  int b) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(Constants.cCurrScreenWidth * w / Constants.cScreenWidth), (int)(Constants.cCurrScreenHeight * h / Constants.cScreenHeight));
		params.setMargins((int)(l * Constants.cCurrScreenWidth / Constants.cScreenWidth), (int)(t * Constants.cCurrScreenHeight / Constants.cScreenHeight), (int)(r * Constants.cCurrScreenWidth / Constants.cScreenWidth), (int)(b * Constants.cCurrScreenHeight / Constants.cScreenHeight));
		return params;
	}

	private StandardTextView createTextView(String text) {
		StandardTextView text1 = new StandardTextView(this);
		text1.setText(text);
		text1.setTextColor(Color.WHITE);
		// Text size follows screen height in density-independent units, so a screen 540 units high
		// gets size 20.
		text1.setTextSize(Constants.dpiHeight/27.0f);
		text1.setGravity(Gravity.CENTER);
		// Clickable views are focusable by default; the buttons take focus once the update check answers.
		text1.setFocusable(false);
		return text1;
	}

	/**
	 * Returns an existing cache copy untouched, so a copy made earlier is never refreshed.
	 * Otherwise it streams the asset shitou/<name> into the cache in 1 KB chunks. On failure the
	 * partial file is deleted, but the File is still returned, so callers must check exists(), as
	 * gotoShiTouGame does.
	 */
	private File MoveFileByAssetsToCacheDir(String apkName) {
		File f2 = new File(getCacheDir(), apkName);
		if (f2.exists()) {
			return f2;
		}
		Log.d(TAG, "to move file.");
		try {
			InputStream is = this.getResources().getAssets().open("shitou/"+apkName);
			File filePath = getCacheDir();
			f2 = new File(filePath, apkName);
			f2.createNewFile();

			Log.d(TAG, "Path :" + f2.getAbsolutePath());
			FileOutputStream fos = new FileOutputStream(f2);
			byte[] buffer = new byte[1024];

			int count = 0;
			// read returns -1 at end of stream, which ends the loop.
			while ((count = is.read(buffer)) > 0) {
				fos.write(buffer, 0, count);
			}
			fos.close();
			is.close();

			Runtime run = Runtime.getRuntime();
			run.exec("chmod 644 " + f2.getAbsolutePath());
		} catch (Exception e) {
			Log.e(TAG, "Exception by onClick() ", e);
			f2.delete();
		}
		return f2;
	}

	
	/**
	 * sendKeyDownUpSync blocks until the event is handled and cannot be called on the main thread,
	 * so it runs on a new thread. The injected DPAD_DOWN moves focus onto the buttons just made
	 * focusable.
	 */
	private void sendKeyDown() {
		new Thread() {
			public void run() {
				try {
					Instrumentation inst = new Instrumentation();
					inst.sendKeyDownUpSync(KeyEvent.KEYCODE_DPAD_DOWN);
				} catch (Exception e) {
					Log.e(TAG, "Exception by sendKeyDownUpSync()", e);
				}
			}
		}.start();
	}

	/**
	 * Reached when no update dialog opens, either because the handler got the no-update code or
	 * because the check failed.
	 */
	public void setEnterGameFocusableIsTrue(){
		enterGame.setFocusable(true);
		moreGame.setFocusable(true);
		sendKeyDown();
	}

	/**
	 * A channel saved in preferences wins over Config, so once saved, later Config values are
	 * ignored. If parsing yields null, nothing is saved, and the next launch parses Config again.
	 */
	private String checkChannel() {
		SharedPreferencesFactory factory = new SharedPreferencesFactory(this, Constants.cConfigFileName);
		SharedPreferences sp = factory.getSharedPreferences();
		String channel = sp.getString(Constants.cChannel, null);

		if(channel == null) {
			String config = getConfig();
			channel = parsByKey(config, Constants.cChannel);
			if (channel != null) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(Constants.cChannel, channel);
				editor.commit();
			}
		}
		return channel;
	}
		/**
		 * Returns the value for key as text, so numbers and booleans are stringified and a JSON
		 * null becomes the text null. Malformed JSON, including the empty string getConfig returns
		 * on error, or a missing key logs and returns null.
		 */
		private String parsByKey(String str, String key) {
		String k = null;
		try {
			JSONObject json = new JSONObject(str);
			Object obj = json.get(key);
			k = obj + "";
		} catch (Exception e) {
			Log.e(TAG, "Exception by parsByKey()", e);
		}
		return k;
	}

		/**
		 * Reads the whole Config asset as GBK text and returns an empty string if reading fails.
		 * The bytes come from the raw stream, not the Reader, and are decoded once in
		 * bos.toString, so a multibyte character split across 1 KB chunks stays intact.
		 */
		private String getConfig() {
		String json = "";

		InputStream is = null;
		Reader r = null;
		ByteArrayOutputStream bos = null;
		try {
				is = getResources().getAssets().open("shitou/Config");
				r = new InputStreamReader(is, "gbk");
				bos = new ByteArrayOutputStream();
				byte[] array = new byte[1024];
				int len = 0;
				while ((len = is.read(array)) != -1) {
					bos.write(array, 0, len);
				}
				json = bos.toString("gbk");
		} catch (Exception e) {
			Log.e(TAG, "Exception by getConfig()", e);
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (r != null) {
					r.close();
				}
				if(is != null) {
					is.close();
				}
			} catch(Exception ex) {
				Log.e(TAG, "Exception by getConfig().close()", ex);	
			}
			}
		return json;
	}

	/**
	 * On success the info is stored and handed to GameUpdateManager together with the activity's
	 * handler.
	 */
	private HttpEventHandler<VersionInfo> httpEventHandler = new HttpEventHandler<VersionInfo>() {
		@Override
		public void HttpSucessHandler(VersionInfo info) {
			mVersionInfo = info;
			
			LogUtils.e("devtag", "HttpSecesssHandler");
			
			GameUpdateManager updateMgr = new GameUpdateManager(ShiTouFirstActivity.this, info);
			updateMgr.doUpdate(handler);
		}
		@Override
		public void HttpFailHandler() {
			setEnterGameFocusableIsTrue();
		}	
	};
	public void onCancle() {}
	@Override
	public void onIDACLoged(int code) {}
	@Override
	public void onIDACLogError(int code) {}
	
	private ImageView gameHelp = null;
	private ImageView background = null;
	/**
	 * setEnterGameFocusableIsTrue assumes both buttons are non-null, which holds once onCreate has
	 * built them.
	 */
	private StandardTextView enterGame = null;
	private StandardTextView moreGame = null;
	
	private ShitouVersionUpdateDialog dialog = null;
	
	/**
	 * rl is null only if onCreate never reached the point where it creates the layout.
	 */
	private void release() {
		if(rl != null) {
			rl.removeAllViews();
		}
	}

}
