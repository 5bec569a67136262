/*
 * Base activity for the app's screens. It fills the shared header views with text, visibility and
 * one click listener. It also owns a single loading dialog that subclasses show and close from any
 * thread. The default onClick does nothing, so each subclass overrides it to handle header clicks
 * and its own views.
 */
package com.lannovia.tuoba.activity;

import android.app.ProgressDialog;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannovia.tuoba.R;

/**
 * 所有页面的基类：公共头部和加载对话框
 */
public class BaseActivity extends FragmentActivity implements View.OnClickListener {

	private ProgressDialog mProgressDialog;

	/**
	 * 初始化公共头部，须在setContentView之后调用
	 *
	 * @param hideOperate 是否隐藏右侧操作按钮
	 * @param operateText 操作按钮文字
	 * @param hideTitle   是否隐藏标题
	 * @param title       标题
	 * @param hideBack    是否隐藏返回
	 * @param backText    返回文字
	 * @param l           返回图片、返回文字、操作按钮的点击监听
	 */
	protected void initCommonHead(boolean hideOperate, String operateText, boolean hideTitle, String title,
			boolean hideBack, String backText, View.OnClickListener l) {
		ImageView mImg_back = (ImageView) findViewById(R.id.img_common_head_back);
		TextView mTv_back = (TextView) findViewById(R.id.tv_common_head_back);
		TextView mTv_title = (TextView) findViewById(R.id.tv_common_head_title);
		TextView mTv_operate = (TextView) findViewById(R.id.tv_common_head_operate);

		// The operate text is set even when it is hidden. The back image and back text share
		// hideBack, so they always show or hide together.
		mTv_operate.setText(operateText);
		mTv_operate.setVisibility(hideOperate ? View.GONE : View.VISIBLE);
		mTv_title.setText(title);
		mTv_title.setVisibility(hideTitle ? View.GONE : View.VISIBLE);
		mTv_back.setText(backText);
		mImg_back.setVisibility(hideBack ? View.GONE : View.VISIBLE);
		mTv_back.setVisibility(hideBack ? View.GONE : View.VISIBLE);

		// One listener gets all three views, so its onClick must tell them apart by view id.
		mImg_back.setOnClickListener(l);
		mTv_back.setOnClickListener(l);
		mTv_operate.setOnClickListener(l);
	}

	/**
	 * 弹出加载对话框，只有一个，已显示时不再叠加
	 */
	public void createLoadingDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is built once and reused. Showing it only when it is not already
				// visible keeps overlapping requests from stacking dialogs.
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(BaseActivity.this);
					mProgressDialog.setMessage(getString(R.string.base_loading));
					// Only outside touches are blocked; cancelable is not changed here, so the
					// Back key can still close it.
					mProgressDialog.setCanceledOnTouchOutside(false);
				}
				if (!mProgressDialog.isShowing()) {
					mProgressDialog.show();
				}
			}
		});
	}

	/**
	 * 关闭加载对话框，可在任意线程调用，没有显示时什么也不做
	 */
	public void closeProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The null check covers a close that comes before any dialog was created.
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
}
