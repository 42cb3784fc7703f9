package com.jalvazo.bot.lagugalaump3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that can be sized according to its image Drawable's aspect ratio.
 * If adjustWidth and adjustHeight are both set, the image is scaled up or down as far as the
 * available width and height permit.
 * 
 * If referenceViewId is specified and either widthRatio or heightRatio are not 1.0, the other
 * adjustments are honoured but capped at the width/height of the reference view multiplied
 * by widthRatio and heightRatio. The reference view must be an ancestor of this view.
 */
public class AspectRatioImageView extends ImageView {
private final boolean adjustWidth, adjustHeight;
private final int referenceViewId;
private final double widthRatio;
private final double heightRatio;

	/**
	 * Constructor to allow instantiation by Android layout inflater
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor to allow instantiation by Android layout inflater
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// the adjust attribute holds flags: bit 0 adjusts the width, bit 1 the height
		adjustWidth = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
		adjustHeight = (array.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
		// With NO_ID the reference-view cap in onMeasure is skipped.
		referenceViewId = array.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
		widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// All values are copied into fields first, because the TypedArray must not be used after
		// recycle().
		array.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int hpadding = getPaddingLeft() + getPaddingRight();
		final int vpadding = getPaddingTop() + getPaddingBottom();
		// The available size excludes padding, and padding is added back when the exact specs are
		// built.
		double setwidth = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double setheight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
			
		/*cap the available size at the reference view's size multiplied by the ratios*/
		if(referenceViewId != NO_ID && (widthRatio != 1.0f || heightRatio != 1.0f)) {
			// Only ancestors are searched. A view with the same id elsewhere in the tree is never
			// found, and then no cap applies.
			ViewParent parent = getParent();
			View parentView = null;
		  while (parent instanceof View) {
		  	final View ancestor = (View)parent;
		  	if (ancestor.getId() == referenceViewId) {
		  	  parentView = ancestor;
		  	  break;
		  	}
		  	parent = ancestor.getParent();
		  }
		  if (parentView != null) {
		  	final ViewGroup.LayoutParams lp = parentView.getLayoutParams();
		  	if (lp != null) {
		  		// An explicit pixel size in the layout params wins. MATCH_PARENT and WRAP_CONTENT
		  		// are negative, so the measured size is used instead; that size may still be 0.
		  		double lewidth = lp.width > 0 ? lp.width : parentView.getMeasuredWidth();
		  		double leheight = lp.height > 0 ? lp.height : parentView.getMeasuredHeight();
		  		lewidth *= widthRatio;
		  		leheight *= heightRatio;
		  		lewidth -= hpadding;
		  		leheight -= vpadding;
		  		// A cap is applied only if it is positive and smaller, so a zero or unmeasured
		  		// reference size leaves the spec size in place.
		  		if (lewidth > 0 && setwidth > lewidth) {setwidth = lewidth;}
		  		if (leheight > 0 && setheight > leheight) {setheight = leheight;}	  			  		
		  	}
		  }		
		}		
			
		final Drawable d = getDrawable();
	  if (d != null) {
	  	if (adjustWidth && adjustHeight) {
	      final double dw = d.getIntrinsicWidth();
	      final double dh = d.getIntrinsicHeight();
	      // Drawables without an intrinsic size report -1, and then the default measurement is
	      // used.
	      if (dw <= 0.0 || dh <= 0.0) {
	      	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      } else {
	      	// The smaller scale makes both sides fit. For example, 300x200 available with a 100x50
	      	// image gives s = min(3, 4) = 3, so the image is 300x150.
	      	final double s = Math.min(Math.abs(setwidth / dw), Math.abs(setheight / dh));
	      	super.onMeasure(
	      		MeasureSpec.makeMeasureSpec((int)(dw * s + 0.5) + hpadding, MeasureSpec.EXACTLY),
	      		MeasureSpec.makeMeasureSpec((int)(dh * s + 0.5) + vpadding, MeasureSpec.EXACTLY)
	      	);
	      }
	  	} else if (adjustWidth) {
	      final double dw = d.getIntrinsicWidth();
	      final double dh = d.getIntrinsicHeight();
	      if (dw <= 0.0) {
	      	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      } else {
	      	// The width spec is passed on unchanged and the height follows the image ratio. For
	      	// example, 300 wide with a 100x50 image gives 150 plus vpadding; the +0.5 rounds to
	      	// the nearest pixel.
	      	super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(setwidth * dh / dw + 0.5) + vpadding, MeasureSpec.EXACTLY));
	      }
	  	} else if (adjustHeight) {
	      final double dw = d.getIntrinsicWidth();
	      final double dh = d.getIntrinsicHeight();
	      if (dh <= 0.0) {
	      	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	      } else {
	      	// The height spec is passed on unchanged and the width follows the image ratio.
	      	super.onMeasure(MeasureSpec.makeMeasureSpec((int)(setheight * dw / dh + 0.5) + hpadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	      }
	  	} else {
	  		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  	}
	  } else {
	  	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	  }
	}
}
