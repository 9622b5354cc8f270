/*
 * Paints a styled scrim drawable over the system window inset strips around the edges of a
 * LinearLayout, with the same flow as the frame-based version: fitSystemWindows stores the insets
 * and turns drawing on, and draw covers the four edge bands on top of the children. The drawable's
 * callback is tied to this view only while it is attached.
 */
package com.mivorio.dev626263.app689520;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
	private Drawable scrimDrawable;
	private Rect insetsRect;
	private Rect scrimBounds = new Rect();
	private InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attribs) {
		super(context, attribs);
		initAttributes(context, attribs, 0);
	}

	public ScrimInsetsLinearLayout(
			Context context, AttributeSet attribs, int layoutstyle) {
		super(context, attribs, layoutstyle);
		initAttributes(context, attribs, layoutstyle);
	}

	private void initAttributes(
			Context context, AttributeSet attribs, int layoutStyle) {
		// Uses the ScrimInsetsFrameLayout styleable, so this layout takes the same attribute as
		// the frame version; index 0 is the scrim drawable, and drawing stays off until insets are
		// known.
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
		// The children are drawn first so the scrim covers them. Example: a 720x1280 view with
		// insets top 48, bottom 96, left 0 and right 0 gets a top band from y 0 to 48 and a bottom
		// band from 1184 to 1280, and zero-width side bands run from 48 to 1184.
		super.draw(canvas);
		final int width = getWidth();
		final int height = getHeight();
		if (insetsRect != null && scrimDrawable != null) {
			final int sc = canvas.save();
			// The translation by the scroll position keeps the bands pinned to the visible edges
			// while the content scrolls.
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
		// Saves a copy of the insets, draws only if a scrim drawable exists, and schedules a
		// redraw for the next animation frame.
		this.insetsRect = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
		return true; // Consume insets
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// While the view is attached, the drawable can invalidate it through this callback;
		// clearing it on detach drops the drawable's reference to the view.
		if (scrimDrawable != null) {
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
