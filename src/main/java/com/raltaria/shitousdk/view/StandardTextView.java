/*
 * Draws a button-like text view. Each draw paints an inset grey box; when focused it adds a white
 * outline and a red fill, and it can draw an icon from the app's assets. TextView then draws the
 * text over all of this. The update dialog uses it for its buttons, so focus shows as a change of
 * colour.
 */
package com.raltaria.shitousdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.raltaria.shitousdk.utils.Constants;

import java.io.IOException;
import java.io.InputStream;

public class StandardTextView extends TextView{

	Paint paint;
	private Rect mBorderRect = new Rect();
	private Rect mItemRect = new Rect();
	
	private static final String TAG = "StandardTextView";

	Context mContext = null;
	
	private boolean isShowTop = false;

	public StandardTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StandardTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
	public StandardTextView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Field initialisers run before the constructor body, so this is true when init is called. The
	 * flag keeps the paint from being created twice.
	 */
	boolean isntInit = true;
	
	private void init(Context context){
		if(isntInit){
			this.mContext = context;
			isntInit = false;
			
			paint = new Paint();
			paint.setAntiAlias(true);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Rect itemRect = mItemRect;
        getDrawingRect(itemRect);
        Rect mBorderRect = this.mBorderRect;
        
        // Reset on every draw because the unfocused branch doubles the stroke width on the shared
        // paint; without the reset it would grow each frame. The outer rect is inset 2 px and the
        // inner fill another 2, so a view 100 wide fills x 4..96.
        paint.setStrokeWidth(2);
        int outLeft = itemRect.left + 2;
        int outTop = itemRect.top + 2;
        int outRight = itemRect.right - 2;
        int outBottom = itemRect.bottom - 2;
        
        
        paint.setColor(Color.parseColor("#333333"));
		paint.setStyle(Style.FILL);
		int inLeft = (int) (outLeft + paint.getStrokeWidth());
		int inTop = (int) (outTop + paint.getStrokeWidth());
		int inRight = (int) (outRight - paint.getStrokeWidth());
		int inBottom = (int) (outBottom - paint.getStrokeWidth());
		canvas.drawRect(inLeft, inTop, inRight, inBottom, paint);
		
        paint.setColor(Color.TRANSPARENT);
        
		paint.setStyle(Style.STROKE);
		if(!isFocused()){
			paint.setStrokeWidth(2 * paint.getStrokeWidth());
			canvas.drawRect(outLeft, outTop, outRight, outBottom, paint);
        }else{
        	// In the focused state a white 2 px outline is drawn on the full drawing rect, then
        	// the inner rect is refilled over the grey.
        	paint.setColor(Color.WHITE);
        	paint.setStyle(Style.STROKE);
        	canvas.drawRect(itemRect.left, itemRect.top, itemRect.right, itemRect.bottom, paint);
			
        	paint.setColor(Color.TRANSPARENT);
			paint.setStyle(Style.STROKE);
			canvas.drawRect(outLeft, outTop, outRight, outBottom, paint);
        	paint.setColor(Color.parseColor("#FF4127"));
			paint.setStyle(Style.FILL);
			canvas.drawRect(inLeft, inTop, inRight, inBottom, paint);
		}
		if(isShowTop){
			try {
				// Read from assets on every draw while isShowTop is set. The icon's left edge is
				// moved 256 reference units right and its bottom raised 30, each scaled by the
				// ratio of current to reference screen size.
				InputStream is = mContext.getResources().getAssets().open("shitou/ico_new.png");
				Drawable mDrawable = new BitmapDrawable(is);
				is.close();
				mDrawable.setBounds((int)(inLeft + 256.0F * Constants.cCurrScreenWidth / Constants.cScreenWidth), inTop, inRight, (int)(inBottom - 30.0F * Constants.cCurrScreenHeight / Constants.cScreenHeight));
				mDrawable.draw(canvas);
			} catch (IOException e) {
				Log.e(TAG, "IOException by new BitmapDrawable()", e);
			}
		}
		// Called last so the text is painted on top of the box.
		super.onDraw(canvas);
	}
	
	/**
	 * Does not invalidate the view, so a change appears on the next redraw.
	 */
	public void setShowTop(boolean isShowTop) {
		this.isShowTop = isShowTop;
	}
}
