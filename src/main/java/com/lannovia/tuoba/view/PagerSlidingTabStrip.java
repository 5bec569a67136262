/*
 * Builds a horizontally scrolling row of text tabs from a ViewPager adapter's page titles and
 * keeps it in step with paging. setViewPager needs the pager to have its adapter already; it
 * registers an inner listener, creates one tab per page and styles the tabs. During a swipe the
 * listener stores the page and offset, scrolls the strip and redraws. onDraw moves the indicator
 * between the current tab and the next, then draws the underline and the dividers. Every pager
 * callback is also passed to an optional delegate.
 */
package com.lannovia.tuoba.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.tuoba.R;

/**
 * ViewPager的标签栏：标签文字来自adapter的getPageTitle，点击标签切换页面，
 * 选中的标签用选中颜色，底部画指示条、底线和分割线
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

	// 底线颜色
	private static final int UNDERLINE_COLOR = 0x1A000000;

	private LinearLayout mLy_tabs;
	private ViewPager mPager;
	/**
	 * Receives every pager callback after the strip has handled it; may be null.
	 */
	private ViewPager.OnPageChangeListener mDelegatePageListener;
	private int mTabCount;
	// 滑动中的页面位置和偏移，用于画指示条
	private int mCurrentPosition = 0;
	private float mCurrentPositionOffset = 0f;
	// 选中的页面
	private int mSelectedPosition = 0;

	private Paint mRectPaint;
	private Paint mDividerPaint;

	/**
	 * When true, the tabs share the width equally by weight; otherwise each tab wraps its text.
	 */
	private boolean mShouldExpand = false;
	private int mIndicatorColor = 0xFF666666;
	private int mDividerColor = 0x1A000000;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTabPadding;
	private int mScrollOffset;
	private int mTextSize;
	private int mTextColor;
	private int mSelectedTextColor;
	private int mTabBackgroundResId = 0;

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the tab row to the strip's width when the tabs are narrower, so
		// expanded tabs can split that width.
		setFillViewport(true);
		// ViewGroups skip onDraw by default; clearing this flag lets the indicator, underline and
		// dividers be drawn.
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);

		mLy_tabs = new LinearLayout(context);
		mLy_tabs.setOrientation(LinearLayout.HORIZONTAL);
		addView(mLy_tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		mIndicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, dm);
		mUnderlineHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm);
		mDividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, dm);
		mTabPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
		mScrollOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, dm);
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm);
		mTextColor = getResources().getColor(R.color.textview_normal);
		// Selected and normal colors start out equal, so the selected tab looks no different until
		// setSelectedTextColor is called.
		mSelectedTextColor = mTextColor;

		mRectPaint = new Paint();
		mRectPaint.setAntiAlias(true);
		mRectPaint.setStyle(Paint.Style.FILL);
		mDividerPaint = new Paint();
		mDividerPaint.setAntiAlias(true);
		mDividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, dm));
	}

	/**
	 * 绑定ViewPager，本控件成为它的页面切换监听
	 */
	public void setViewPager(ViewPager pager) {
		mPager = pager;
		// A new listener is added on every call, so binding the same pager twice delivers each
		// event twice.
		pager.addOnPageChangeListener(new PageListener());
		mCurrentPosition = mSelectedPosition = pager.getCurrentItem();
		mLy_tabs.removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		mTabCount = adapter.getCount();
		for (int i = 0; i < mTabCount; i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		updateTabStyles();
	}

	/**
	 * 页面切换时转交给这个监听
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mDelegatePageListener = listener;
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setFocusable(true);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tab captures its own position, so a tap selects that page, and the page
				// listener then restyles the tabs.
				mPager.setCurrentItem(position);
			}
		});
		mLy_tabs.addView(tab);
	}

	private void updateTabStyles() {
		for (int i = 0; i < mTabCount; i++) {
			TextView tab = (TextView) mLy_tabs.getChildAt(i);
			// Weight 1 with zero width splits the row evenly, and it fills the strip because fill
			// viewport lays the row out at the viewport's width.
			tab.setLayoutParams(mShouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// 0 表示没有背景
			tab.setBackgroundResource(mTabBackgroundResId);
			tab.setPadding(mTabPadding, 0, mTabPadding, 0);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			tab.setTextColor(i == mSelectedPosition ? mSelectedTextColor : mTextColor);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0) {
			return;
		}
		// The target is the tab's left edge plus the swipe offset, pulled back by mScrollOffset
		// except at the very start, so the current tab stays 52 dp in from the left edge. For
		// example, a tab at left 300 px with offset 40 scrolls to 340 minus the scroll offset.
		int newScrollX = mLy_tabs.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		scrollTo(newScrollX, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabCount == 0) {
			return;
		}
		int height = getHeight();

		// 指示条，滑动时在当前和下一个标签之间移动
		View currentTab = mLy_tabs.getChildAt(mCurrentPosition);
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// The last tab has no next tab and is never interpolated. Example: at offset 0.25, with
		// tabs spanning 0-100 and 100-220, left is 0.25*100+0.75*0 = 25 and right is
		// 0.25*220+0.75*100 = 130.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mLy_tabs.getChildAt(mCurrentPosition + 1);
			lineLeft = mCurrentPositionOffset * nextTab.getLeft() + (1f - mCurrentPositionOffset) * lineLeft;
			lineRight = mCurrentPositionOffset * nextTab.getRight() + (1f - mCurrentPositionOffset) * lineRight;
		}
		mRectPaint.setColor(mIndicatorColor);
		canvas.drawRect(lineLeft, height - mIndicatorHeight, lineRight, height, mRectPaint);

		// 底线
		mRectPaint.setColor(UNDERLINE_COLOR);
		// The underline spans the whole tab row, which can be wider than the visible strip.
		canvas.drawRect(0, height - mUnderlineHeight, mLy_tabs.getWidth(), height, mRectPaint);

		// 分割线
		mDividerPaint.setColor(mDividerColor);
		// Dividers go at the right edge of every tab except the last, inset by mDividerPadding
		// from top and bottom.
		for (int i = 0; i < mTabCount - 1; i++) {
			View tab = mLy_tabs.getChildAt(i);
			canvas.drawLine(tab.getRight(), mDividerPadding, tab.getRight(), height - mDividerPadding, mDividerPaint);
		}
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position is the page on the left side of the swipe, and positionOffset is how far
			// the swipe has moved toward the next page.
			mCurrentPosition = position;
			mCurrentPositionOffset = positionOffset;
			// The bounds check stops getChildAt from returning null when the pager reports a page
			// that has no tab.
			if (position < mTabCount) {
				scrollToChild(position, (int) (positionOffset * mLy_tabs.getChildAt(position).getWidth()));
			}
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling settles, the strip snaps to the final page's tab with no offset.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			mSelectedPosition = position;
			updateTabStyles();
			invalidate();
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}

	public void setShouldExpand(boolean shouldExpand) {
		mShouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setDividerColor(int dividerColor) {
		mDividerColor = dividerColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		mUnderlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		mIndicatorHeight = indicatorHeightPx;
		invalidate();
	}

	public void setTextSize(int textSizePx) {
		mTextSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		mIndicatorColor = indicatorColor;
		invalidate();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		mSelectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	public void setTabBackground(int resId) {
		mTabBackgroundResId = resId;
		updateTabStyles();
	}
}
