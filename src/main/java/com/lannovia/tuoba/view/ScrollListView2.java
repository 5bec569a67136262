/*
 * Lets the ScrollView take over a gesture only when the finger has moved more vertically than
 * horizontally from its down point, so children can keep horizontal swipes.
 */
package com.lannovia.tuoba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Description : 按滑动方向决定是否拦截触摸事件的ScrollView
 * */
public class ScrollListView2 extends ScrollView {

	private float mDownX;
	private float mDownY;


	public ScrollListView2(Context context) {
		super(context);
	}

	public ScrollListView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}	
	public ScrollListView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 触发拦截事件的回调
	 *  
	 * @see #onTouchEvent(MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean intercept = true; // 默认按ScrollView自身的判断拦截
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// The down position is the reference for every later move in the same gesture.
			mDownX = ev.getX();
			mDownY = ev.getY();

			break;
		case MotionEvent.ACTION_MOVE:
			intercept = true;

			float x = ev.getX() - mDownX;
			float y = ev.getY() - mDownY;

			// A move of 20 across and 5 down counts as horizontal, so intercept becomes false.
			if (Math.abs(y) > Math.abs(x)) {
				intercept = true; // 竖直滑动由本控件滚动
			} else {
				intercept = false; // 水平滑动交给子控件
			}

			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:

			mDownX = 0;
			mDownY = 0;

			break;

		}
		// super is evaluated first, so the ScrollView sees every event and keeps its own drag
		// state even when intercept is false.
		if (super.onInterceptTouchEvent(ev) && intercept) {
			return true;
		} else {
			return false;
		}
	}

}
