/*
 * Draws a drawable, taken from the layout's styled attributes, over the system window inset strips
 * along the four edges of a FrameLayout. fitSystemWindows records the insets and turns drawing on,
 * then draw paints the strips over the children. The drawable's callback points at this view only
 * while the view is attached to a window.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
	private Drawable scrimDrawable;
	private Rect insetsRect;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
		initAttributes(context, attribs, 0);
	}

	public ScrimInsetsFrameLayout(
			Context context, AttributeSet attribs, int layoutstyle) {
		super(context, attribs, layoutstyle);
		initAttributes(context, attribs, layoutstyle);
	}

	private void initAttributes(
			Context context, AttributeSet attribs, int layoutStyle) {
		// Index 0 of the styleable is read as the scrim drawable; drawing stays off until insets
		// arrive, since there is nothing to paint before then.
		final TypedArray styleAttribs = context.obtainStyledAttributes(
				attribs, R.styleable.ScrimInsetsFrameLayout, layoutStyle, 0);
		if (styleAttribs == null) {
			return;
		}
		scrimDrawable = styleAttribs.getDrawable(0);
		styleAttribs.recycle();
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		// super.draw runs first so the strips land over the children. Example: a 1080x1920 view
		// with insets top 63, bottom 126 and sides 0 gets strips (0,0,1080,63) and
		// (0,1794,1080,1920), and the side strips span 63 to 1794 with zero width.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (insetsRect != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// Shifting by the scroll offset keeps the strips at the visible edges when the content
			// is scrolled.
			canvas.translate(getScrollX(), getScrollY());
			// Top
			scrimBounds.set(0, 0, width, insetsRect.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Bottom
			scrimBounds.set(0, height - insetsRect.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Left
			scrimBounds.set(0,insetsRect.top,insetsRect.left,height-insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			// Right
			scrimBounds.set(width-insetsRect.right,insetsRect.top,width,height-insetsRect.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the insets, enables drawing only when a scrim exists, and asks for
		// a redraw on the next animation frame.
		this.insetsRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // Consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrimDrawable != null) {
			// The callback lets a changing drawable invalidate this view; it is cleared on detach
			// so the drawable no longer refers to the view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrimDrawable != null) {
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(InsetsCallback callback) {
		this.insetsCallback = callback;
	}

	public interface InsetsCallback {
	}
}
