/*
 * Shows text that folds to four lines, with a tap target to expand or fold it, for use in recycled
 * list rows. setText reads the row's saved state from a caller-owned SparseBooleanArray keyed by
 * position and flags a relayout. onMeasure then measures the text at full length to count its
 * lines; only when there are more than four does it clamp the text (if folded) and show the
 * toggle. A click flips the state, writes it back to the array and runs the same measuring pass.
 */
package com.lannovia.tuoba.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannovia.tuoba.R;

/**
 * 可展开/收起的文字：超过4行时收起，并显示"展开"/"收起"按钮；
 * 每个位置的状态保存在adapter传入的SparseBooleanArray中，复用的行也能恢复
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

	// 收起时显示的最多行数
	private static final int MAX_COLLAPSED_LINES = 4;

	private TextView mTv_content;
	private TextView mTv_toggle;
	// 是否收起
	private boolean mCollapsed = true;
	// 文字或状态变化后需要重新计算行数
	private boolean mRelayout;
	private SparseBooleanArray mCollapsedStatus;
	private int mPosition;

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTv_content = new TextView(context);
		mTv_content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mTv_content.setTextColor(getResources().getColor(R.color.textview_normal));
		addView(mTv_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mTv_toggle = new TextView(context);
		mTv_toggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		mTv_toggle.setTextColor(getResources().getColor(R.color.textview_foucs));
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		mTv_toggle.setPadding(padding, padding, padding, padding);
		mTv_toggle.setVisibility(GONE);
		mTv_toggle.setOnClickListener(this);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.RIGHT;
		addView(mTv_toggle, lp);
	}

	/**
	 * @param text            文字
	 * @param collapsedStatus 各位置的收起状态
	 * @param position        在列表中的位置
	 */
	public void setText(CharSequence text, SparseBooleanArray collapsedStatus, int position) {
		mCollapsedStatus = collapsedStatus;
		mPosition = position;
		// Positions that were never stored default to folded, so new rows start collapsed.
		mCollapsed = collapsedStatus.get(position, true);
		mTv_toggle.setText(mCollapsed ? R.string.expandable_text_expand : R.string.expandable_text_collapse);
		mTv_content.setText(text);
		mRelayout = true;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a pending relayout, the last max-lines setting and toggle visibility are kept,
		// so ordinary layout passes skip the double measure.
		if (!mRelayout) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		mRelayout = false;
		// 先按全部行测量，得到实际行数
		mTv_toggle.setVisibility(GONE);
		mTv_content.setMaxLines(Integer.MAX_VALUE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Text of four lines or fewer stays fully shown with the toggle hidden. A six-line text
		// shows four lines plus the toggle when folded, and all six lines plus the toggle when
		// expanded.
		if (mTv_content.getLineCount() <= MAX_COLLAPSED_LINES) {
			return;
		}
		if (mCollapsed) {
			mTv_content.setMaxLines(MAX_COLLAPSED_LINES);
		}
		mTv_toggle.setVisibility(VISIBLE);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onClick(View v) {
		mCollapsed = !mCollapsed;
		// setText must have run first, because it supplies the array and the position written
		// here.
		mCollapsedStatus.put(mPosition, mCollapsed);
		mTv_toggle.setText(mCollapsed ? R.string.expandable_text_expand : R.string.expandable_text_collapse);
		mRelayout = true;
		requestLayout();
	}
}
