/*
 * Builds and runs a version-update dialog entirely in code. init reads the update mode from a
 * VersionInfo and lays out a framed panel with a title, hidden download-progress widgets and one
 * or two buttons, all sized from a 1920x1080 reference scaled to the current screen. Pressing the
 * confirm button either installs a package already on the device or starts an AppDownload with
 * this dialog as its listener. That download's callbacks then drive the progress bar, the speed
 * and percent texts, and the retry state. The context must be a ShiTouFirstActivity, which the
 * dialog casts to for installing, finishing and calling setEnterGameFocusableIsTrue.
 */
package com.raltaria.shitousdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.raltaria.shitousdk.data.AppDownload;
import com.raltaria.shitousdk.main.ShiTouFirstActivity;
import com.raltaria.shitousdk.update.VersionInfo;
import com.raltaria.shitousdk.utils.CommonUtils;
import com.raltaria.shitousdk.utils.Constants;

import java.io.File;

public class ShitouVersionUpdateDialog extends Dialog implements AppDownload.IDownLoad {

	Context mContext;
	/**
	 * Taken from VersionInfo.getModel() in init. Mode 0 adds a cancel button. Mode 1 makes Back
	 * close the dialog and finish the activity, and stops the dismiss listener from calling
	 * setEnterGameFocusableIsTrue. Any other value gets neither behaviour.
	 */
	private int updateMode;
	TextView tvDownloadSpeed = null;//下载速度
	StandardTextView tvConfirmAndHint;
	StandardTextView tvCancle = null;
	
    private AppDownload appDownload = null;
	/**
	 * Current screen size, copied from Constants at the start of init. Every scaling helper reads
	 * these, so they must be set before any layout call; until then they are 0 and would give zero
	 * sizes.
	 */
	float factWidth, factHeight;//当前设备的分辨率
	/**
	 * Reference resolution that all layout numbers in init are written against. A value v is
	 * scaled as v * fact / reference.
	 */
	int suppostWidth = 1920;
    int suppostHeight = 1080;
    String gameName;
    
    TextView childTvTitle, tvPartOfDownloaded;
	ProgressBar pb;
	
    public ShitouVersionUpdateDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public ShitouVersionUpdateDialog(Context context, int theme) {
        super(context, theme);
        this.mContext = context;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
//    将一个值和当前父视窗分辨率关联设置
    private void setScaledLayout(View view, int scWidth, int scHeight, int scLeft, int scTop, int scRight, int scBottom ){
    	// Size and margins are each truncated to int. For example, width 882 on a 1280-wide screen
    	// gives 882 * 1280 / 1920 = 588, and height 491 on a 720-high screen gives 327 (327.33
    	// truncated).
    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)((scWidth * factWidth) / (suppostWidth)), (int)((scHeight * factHeight) / (suppostHeight)));
        params.setMargins((int)(scLeft * factWidth / (suppostWidth)), (int)(scTop * factHeight / (suppostHeight)), (int)(scRight * factWidth / (suppostWidth)), (int)(scBottom * factHeight / (suppostHeight)));
        view.setLayoutParams(params);
    }
    
//    将一个值和当前父视窗分辨率关联设置
    private void setScaledMargins(RelativeLayout.LayoutParams params, int scLeft, int scTop, int scRight, int scBottom){
        params.setMargins((int)(scLeft * factWidth / (suppostWidth)), (int)(scTop * factHeight / (suppostHeight)), (int)(scRight * factWidth / (suppostWidth)), (int)(scBottom * factHeight / (suppostHeight)));
    }
    
//    设置文字的一般方法
    private void setScaledText(TextView tv, int scLeft, int scTop, int scRight, int scBottom, int textSize, String colorString, String text ){
    	
    	LayoutParams rlParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rlParams.setMargins((int)(scLeft * factWidth / (suppostWidth)), (int)(scTop * factHeight / (suppostHeight)), (int)(scRight * factWidth / (suppostWidth)), (int)(scBottom * factHeight / (suppostHeight)));
		tv.setLayoutParams(rlParams);
		tv.setTextSize(getHopeTextSize(textSize));
		tv.setTextColor(Color.parseColor(colorString));
		tv.setText(text);
		tv.setSingleLine(true);
    }
    
    private void setScaledText(TextView tv, int textSize, String colorString, String text ){
    	tv.setTextSize(getHopeTextSize(textSize));
		tv.setTextColor(Color.parseColor(colorString));
		tv.setText(text);
		tv.setSingleLine(true);
    }

//    取得相对高
    private int getHopeHeight(int scHeight){
    	return (int) (scHeight * factHeight / (suppostHeight));
    }
    
//    取得相对宽
    private int getHopeWidth(int scWidth){
    	return (int) (scWidth * factWidth / (suppostWidth));
    }
    
//    设置字体大小，用参考分辨率衡量
    private float getHopeTextSize(int scTextSize){
    	// 1080 / scTextSize is integer division and is done first, so 38 gives 28 rather than
    	// 28.42 and sizes step coarsely. A scTextSize of 0 throws ArithmeticException.
    	return Constants.dpiHeight / (1080 / scTextSize);
    }
    
//    根据版本信息的更新模式构建对话框的界面和按钮
	public void init(final String gameName, final VersionInfo info){
    	// Runs on every way the dialog closes, including the dismiss() calls from the cancel
    	// button and onDownloaded. It cancels and drops any running download, and outside mode 1
    	// it calls setEnterGameFocusableIsTrue on the activity.
    	this.setOnDismissListener(new OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(appDownload != null){
					appDownload.downLoadCancle();
					appDownload = null;
				}
				if(updateMode != 1){
					((ShiTouFirstActivity)mContext).setEnterGameFocusableIsTrue();
				}
			}
    	});
    	
    	// The framework requires this before the window content is set, so init has to be called
    	// before show().
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	updateMode = info.getModel();
    	this.gameName = gameName;
    	
		factWidth = Constants.cCurrScreenWidth;
		factHeight = Constants.cCurrScreenHeight;
		
		RelativeLayout layout = new RelativeLayout(mContext);
    	layout.setFocusable(true);
    	layout.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
    	layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    	
    	// A grey 882x491 block sits behind the black 841x450 panel. With 20-unit margins the panel
    	// covers 20+841+20 = 881 by 490, leaving the grey visible as a frame.
    	LinearLayout childll = new LinearLayout(mContext);
    	setScaledLayout(childll, 882,491,0,0,0,0);
    	childll.setBackgroundColor(Color.parseColor("#333333"));
    	layout.addView(childll);
		
		RelativeLayout layoutChild = new RelativeLayout(mContext);
		layoutChild.setFocusable(true);
		layoutChild.setDescendantFocusability(android.view.ViewGroup.FOCUS_AFTER_DESCENDANTS);
		setScaledLayout(layoutChild, 841,450,20,20,20,20);
		layoutChild.setBackgroundColor(Color.BLACK);
		
        pb = getMyProgressBar();
        // Fixed id so tvPartOfDownloaded can be right-aligned to the bar with ALIGN_RIGHT below.
        pb.setId(6000);
        layoutChild.addView(pb);
        
        
        childTvTitle = new TextView(mContext);
		setScaledText(childTvTitle, 83,100,0,0,38,"#ffbbbbbb",gameName + "  有新版本更新");
		layoutChild.addView(childTvTitle);
		
		tvDownloadSpeed = new TextView(mContext);
		setScaledText(tvDownloadSpeed, 83,194,0,0,23,"#99ffffff","下载速度 ");
		layoutChild.addView(tvDownloadSpeed);

		tvPartOfDownloaded = new TextView(mContext);
		setScaledText(tvPartOfDownloaded, 23,"#99ffffff", "已下载");
		RelativeLayout.LayoutParams paramsRl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Uses the same scaled top offset (194) as the speed text, so the percent text sits on the
		// same row at the bar's right end.
		paramsRl.setMargins(0, getHopeHeight(194), 0, 0);
		paramsRl.addRule(RelativeLayout.ALIGN_RIGHT, pb.getId());
		layoutChild.addView(tvPartOfDownloaded, paramsRl);
        
        
		// The bar and both status texts stay hidden until the confirm click handler starts a
		// download.
		pb.setVisibility(View.INVISIBLE);
		tvDownloadSpeed.setVisibility(View.INVISIBLE);
		tvPartOfDownloaded.setVisibility(View.INVISIBLE);
        		
		// Only mode 0 gets a cancel button. Its handler dismisses, which also runs the dismiss
		// listener, and then calls setEnterGameFocusableIsTrue itself.
		if(updateMode == 0){
	        tvCancle = new StandardTextView(mContext);
	        tvCancle.setSingleLine(true);
	        tvCancle.setGravity(Gravity.CENTER);
	        setScaledLayout(tvCancle, 340,110,90,305,0,0);
	        tvCancle.setClickable(true);
	        tvCancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					ShiTouFirstActivity activity = (ShiTouFirstActivity)mContext;
					activity.setEnterGameFocusableIsTrue();
				}
			});
			tvCancle.setFocusable(true);
			
			tvCancle.setTextSize(getHopeTextSize(40));
			tvCancle.setTextColor(Color.WHITE);
			tvCancle.setText("取消");
		}
        tvConfirmAndHint = new StandardTextView(mContext);
        tvConfirmAndHint.setId(6001);
        tvConfirmAndHint.setSingleLine(true);
        tvConfirmAndHint.setGravity(Gravity.CENTER);
        // With two buttons they sit side by side at 90 and 430. Alone, the button is placed at
        // 250, which centres a 340-wide button in the 841-wide panel: (841 - 340) / 2 = 250.5.
        if(tvCancle != null){
        	setScaledLayout(tvConfirmAndHint, 340,110,430,305,0,0);
        }else{
        	setScaledLayout(tvConfirmAndHint, 340,110,250,305,0,0);
        }
        tvConfirmAndHint.setClickable(true);
        tvConfirmAndHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A non-null path means the package is already on the device, so the download is
				// skipped and the install path runs directly.
				String localPath = CommonUtils.getInstallPackagePath(mContext, info);
				if(localPath == null){
					// Each click reaching here creates a new AppDownload and replaces the previous
					// reference; this includes a retry after onDownloadError.
					appDownload = new AppDownload(mContext, info);
					appDownload.setAppDownloadListener(ShitouVersionUpdateDialog.this);
					appDownload.downLoad();
					childTvTitle.setText(gameName + "  正在下载");
					tvDownloadSpeed.setVisibility(View.VISIBLE);
					tvPartOfDownloaded.setVisibility(View.VISIBLE);
					if(tvCancle != null){
						tvCancle.setVisibility(View.INVISIBLE);
						tvCancle.setFocusable(false);
					}
					// The buttons lose focusability and focus moves to the progress bar, so key
					// navigation cannot land on them during the download. onDownloadError restores
					// their focusability.
					tvConfirmAndHint.setFocusable(false);
					tvConfirmAndHint.setText("请稍候...");
					pb.setVisibility(View.VISIBLE);
					
					pb.requestFocus();
				}else{
					onDownloaded(new File(localPath));
				}
			}
		});
        tvConfirmAndHint.setFocusable(true);
        tvConfirmAndHint.setTextSize(getHopeTextSize(40));
        tvConfirmAndHint.setTextColor(Color.WHITE);
        tvConfirmAndHint.setText("立即更新");
        
        
        if(tvCancle != null){
        	layoutChild.addView(tvCancle);
        }
        layoutChild.addView(tvConfirmAndHint);
        
        layout.addView(layoutChild);
        
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        
        
        setContentView(layout);
	}
	
//    强制更新模式下按返回键关闭对话框并退出Activity
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In mode 1, Back both dismisses the dialog and finishes the activity. The event is still
		// passed to super.onKeyDown afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && updateMode == 1){
			this.dismiss();
			((ShiTouFirstActivity)mContext).finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    private ProgressBar getMyProgressBar(){
    	float r=0;
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable sDrawable=new ShapeDrawable(new RoundRectShape(outerR, null,null));
		sDrawable.getPaint().setColor(Color.RED);
		// This clips from the left, so the red fill grows left to
		// right as progress rises. r = 0 gives square corners.
		ClipDrawable clipDrawable = new ClipDrawable(sDrawable,Gravity.LEFT,ClipDrawable.HORIZONTAL);
		
        // Horizontal determinate style, so setProgress widens the clipped red fill. The default
        // max of 100 matches the percent passed to onDownloading.
        ProgressBar myPb = new ProgressBar(mContext,null, android.R.attr.progressBarStyleHorizontal);  
        myPb.setIndeterminate(false);  
        myPb.setProgressDrawable(clipDrawable);
        myPb.setFocusable(true);
        
        // The bar's width fills the panel minus scaled margins of 83 left and 65 right; its height
        // is 17 reference units.
        LayoutParams paramsPd = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHopeHeight(17));
        setScaledMargins(paramsPd, 83,230,65,0);
        myPb.setLayoutParams(paramsPd);
        myPb.setBackgroundColor(Color.parseColor("#333333"));
        myPb.setProgress(0);
        return myPb;
    }
    
    @Override
	public void onCancle() {
	}

	@Override
	public void onDownloaded(File apkFile) {
		// Reached from a finished download or directly from the confirm click when a local package
		// exists. dismiss() runs first and triggers the dismiss listener, which cancels and clears
		// appDownload; only then is the file handed to installApk.
		ShiTouFirstActivity activity = (ShiTouFirstActivity)mContext;
		this.dismiss();
		activity.installApk(apkFile);
		activity.setEnterGameFocusableIsTrue();
	}

	@Override
	public void onDownloadError(File apkFile) {
		// The progress bar keeps its last value and stays visible. The buttons become focusable
		// again, and the confirm button, now labelled for a retry, takes focus so pressing it
		// starts a fresh download.
		childTvTitle.setText(gameName + "  下载失败,是否重新下载？");
		if(tvCancle != null){
			tvCancle.setVisibility(View.VISIBLE);
			tvCancle.setFocusable(true);
		}
		tvConfirmAndHint.setFocusable(true);
		tvConfirmAndHint.setText("重新下载");
		tvConfirmAndHint.requestFocus();
	}

	@Override
	public void onDownloading(int progress, int speed) {
		// progress serves both as the bar value and as a percent figure, so it is expected in
		// 0..100. speed goes through Formatter.formatFileSize, which renders a byte count with a
		// unit, and then has /s appended.
		pb.setProgress(progress);
		tvPartOfDownloaded.setText("已下载 " + progress + "%");
    	tvDownloadSpeed.setText("下载速度 " + Formatter.formatFileSize(mContext, speed) + "/s");
	}

	@Override
	public void onSdcardNotFound() {
	}
	
	
}
