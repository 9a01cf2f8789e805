package com.jaldaro.appprotector;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Horizontal strip of icons at fixed spacing. It clips to the available width, writes the hidden
 * count into the overfill view and can gray icons out.
 */
public class LiveLockedView extends ViewGroup {

	private static final int DRAWABLE_SIZE_DP = 36;
	private static final int SPACING_DP = 52;
	private static final int HEIGHT_DP = 36;
	private static final String TAG = "LiveLockedView";
	
	private int mDrawableSize, mHeight, mWidth, mSpacing;
	private ArrayList<Drawable> mDrawables = new ArrayList<Drawable>();
	private ArrayList<ImageView> mImageViews;
	
	private Rect drawableBounds;
	private int mDrawablesNum, mDrawablesToShow;
	private TextView mOverfillView;
	private ColorFilter grayscaleFilter;
	private boolean mGrayscale;
	
	public LiveLockedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final float scale = context.getResources().getDisplayMetrics().density;
		mDrawableSize = toPx(DRAWABLE_SIZE_DP,scale);
		mHeight = toPx(HEIGHT_DP,scale);
		mWidth = mDrawableSize * 2;
		drawableBounds = new Rect(0, 0, mDrawableSize, mDrawableSize);
		mSpacing = toPx(SPACING_DP, scale);
		
		// Required for getChildStaticTransformation to be called, which applies the grayscale
		// filter.
		setStaticTransformationsEnabled(true);
		
		ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        grayscaleFilter = new ColorMatrixColorFilter(cm);
		
	}
	
	public void setGrayscale(boolean grayscale) {
		mGrayscale = grayscale;
	}
	
	/**
	 * Rounds half up, e.g. 36 dp at density 1.33 gives 47.88 + 0.5, so 48.
	 */
	public static int toPx(int dp, float scale) {
		return (int) (dp * scale + 0.5f);
	}
	
	/**
	 * Each drawable is copied from its constant state, so bounds or filters set here land on the
	 * copies, not on the caller's instances. Each copy is shown by an ImageView of its own, which
	 * the next measure adds as a child.
	 */
	public void setDrawables(ArrayList<Drawable> drawables) {
		mDrawables.clear();
		removeAllViews();
		mImageViews = new ArrayList<ImageView>();
		for ( Drawable d : drawables ) {
			mDrawables.add( d.getConstantState().newDrawable() );
			ImageView imageView = new ImageView(getContext());
			imageView.setImageDrawable(mDrawables.get(mDrawables.size() - 1));
			mImageViews.add(imageView);
		}
		
		mDrawablesNum = drawables.size();
		mDrawablesToShow = mDrawablesNum;
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		final int h = mHeight;
		mWidth = w;
		
		// Every icon but the last takes one full spacing slot; the last needs only the icon size, and
		// an empty strip keeps the room of one.
		// Example at density 1 with width 200 and 10 icons: 200 / 52 = 3, and 3 * 52 + 36 = 192 ≤
		// 200, so 4 are shown at width 192.
		if ( mWidth / mSpacing >= mDrawablesNum ) {
			mDrawablesToShow = mDrawablesNum;
		} else {
			mDrawablesToShow = mWidth / mSpacing;
			if ( mSpacing * mDrawablesToShow + mDrawableSize <= mWidth )
				mDrawablesToShow++;
			
			
		}
		
		w = Math.max(mDrawablesToShow-1, 0) * mSpacing + mDrawableSize;
		setMeasuredDimension(w, h);
		// removeViewsInLayout drops the surplus children without requesting another layout pass;
		// mDrawablesNum still counts them for the overfill text. A wider measure adds them back.
		if ( getChildCount() > mDrawablesToShow ) {
			removeViewsInLayout(mDrawablesToShow, getChildCount() - mDrawablesToShow);
		}
		while ( mImageViews != null && getChildCount() < mDrawablesToShow ) {
			addViewInLayout(mImageViews.get(getChildCount()), -1, new LayoutParams(mDrawableSize, mDrawableSize));
		}
		if ( getChildCount() > 0) {
			int wspec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() / getChildCount(), MeasureSpec.EXACTLY);
	        int hspec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
	        for (int i = 0; i < getChildCount(); i++) {
	            View v = getChildAt(i);
	            v.measure(wspec, hspec);
	        }
	        
			
		}
		
		invalidate();
	}

	public boolean isOverfilling() {
		return mDrawablesToShow < mDrawablesNum;
	}
	
	public void setOverfillView(TextView overfillView) {
		mOverfillView = overfillView;
	}
	
	public void setDrawableImageViews( ArrayList<ImageView> imageViews )
	{
		mDrawables.clear();
		removeAllViews();
		mImageViews = imageViews;
		mDrawablesNum = imageViews.size();
		mDrawablesToShow = mDrawablesNum;
		for ( ImageView imageView : imageViews ) {
			imageView.setLayoutParams(new LayoutParams(mDrawableSize, mDrawableSize));
			addView(imageView);
		}
		invalidate();
		requestLayout();
	}
	

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for ( int i = 0; i < getChildCount(); i++ ) {
			View v = getChildAt(i);
			// Child i takes the icon size at the start of its spacing slot, e.g. index 2 at 52 px spans 104 to 140.
			v.layout(i*mSpacing, 0, i*mSpacing + mDrawableSize, mHeight);
		}
		
		if ( mOverfillView != null ) {
			if ( isOverfilling() ) {
				// The text is set only when it changes, which avoids needless relayouts of the
				// TextView.
				String text = "+"+(mDrawablesNum-mDrawablesToShow);
				if ( !mOverfillView.getText().toString().equals(text) )
					mOverfillView.setText("+"+(mDrawablesNum-mDrawablesToShow));
			} else {
				if ( !mOverfillView.getText().toString().equals("") )
					mOverfillView.setText("");
			}
		}
	}
	
	/**
	 * Runs for every child draw. Returns true with the transformation left unchanged, and is used
	 * only to apply or clear the grayscale filter. Children that are not ImageViews are skipped.
	 */
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		
		try {
		ImageView image = (ImageView) child;
		if ( mGrayscale )
			image.setColorFilter(grayscaleFilter);
		else
			image.setColorFilter(null);
		} catch (ClassCastException e )
		{
			e.printStackTrace();
		}
		return true;
	}

}
