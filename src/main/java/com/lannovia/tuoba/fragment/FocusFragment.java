/*
 * Hosts a two-tab pager, with the hot list at position 0 and the recent list at position 1, under
 * a styled sliding tab strip, plus a button that opens AddMatchActivity. MyPagerAdapter creates or
 * recovers the two child fragments and stores them in fields that the getters hand to callers.
 * getVisiableFgt picks between them using the recent page's user-visible hint.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.activity.AddMatchActivity;
import com.lannovia.tuoba.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

public class FocusFragment extends Fragment implements View.OnClickListener {
	private View root;
	private Activity mActivity;
	/**
	 * Set by MyPagerAdapter; it stays null until the pager has built or restored page 1.
	 */
	private NearestFragment fgt_nearest;// 最近fgt
	private HotestVersion2Fragment fgt_hotest;// 热门fgt

	private DisplayMetrics dm;
	private PagerSlidingTabStrip tabs;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_focus, container, false);// 关联布局文件
		dm = getResources().getDisplayMetrics();
		ViewPager pager = (ViewPager) root.findViewById(R.id.pager);
		tabs = (PagerSlidingTabStrip) root.findViewById(R.id.tabs);
		// The child fragment manager makes the pages belong to this fragment rather than to the
		// activity.
		pager.setAdapter(new MyPagerAdapter(getChildFragmentManager()));
		// With only two pages, a limit of 1 keeps both fragments alive whichever one is showing.
		pager.setOffscreenPageLimit(1);
		tabs.setViewPager(pager);

		// Runs after setViewPager so the styling applies to the tabs built from the adapter's
		// titles.
		setTabsValue();

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(FocusFragment.class.getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(FocusFragment.class.getSimpleName());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// root was inflated in onCreateView, which always runs before this callback.
		initView();
	}

	private void initView() {
		ImageView img_add_message = (ImageView) root.findViewById(R.id.img_fgt_focus_addMessage);
		img_add_message.setOnClickListener(this);
	}

	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);

		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);

		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm));

		// 设置Tab Indicator的高度
		tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, dm));

		// 设置Tab标题文字的大小
		tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, dm));

		// 设置Tab Indicator的颜色
		tabs.setIndicatorColor(getResources().getColor(R.color.textview_foucs));

		// 设置选中Tab文字的颜色
		tabs.setSelectedTextColor(getResources().getColor(R.color.textview_foucs));

		// 取消点击Tab时的背景色
		tabs.setTabBackground(0);
	}

	/**
	 * Only the recent page's hint is checked; in every other case, including both pages hidden,
	 * the hot page is returned.
	 */
	public Fragment getVisiableFgt() {
		if (fgt_nearest.getUserVisibleHint()) {
			return fgt_nearest;
		} else {
			return fgt_hotest;
		}
	}

	public NearestFragment getNearestFgt() {
		return fgt_nearest;
	}

	public HotestVersion2Fragment getHotestFgt() {
		return fgt_hotest;
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Array order must match the cases in getItem and instantiateItem: index 0 is hot, index 1
		 * is recent.
		 */
		private final String[] titles = { "热门", "最近" };

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles[position];
		}

		@Override
		public int getCount() {
			return titles.length;
		}

		@Override
		public Fragment getItem(int position) {
			// Creates each page at most once and caches it in the outer fields; positions other
			// than 0 and 1 return null.
			Fragment fgt = null;
			switch (position) {
			case 0:
				if (null == fgt_hotest) {
					fgt_hotest = new HotestVersion2Fragment();
				}
				fgt = fgt_hotest;
				break;
			case 1:
				if (null == fgt_nearest) {
					fgt_nearest = new NearestFragment();
				}
				fgt = fgt_nearest;
				break;
			}
			return fgt;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// 重建后FragmentManager还原的页面不经过getItem，这里取回
			Fragment fgt = (Fragment) super.instantiateItem(container, position);
			// With exactly two titles, any position other than 0 is the recent page.
			if (position == 0) {
				fgt_hotest = (HotestVersion2Fragment) fgt;
			} else {
				fgt_nearest = (NearestFragment) fgt;
			}
			return fgt;
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The add button wired in initView opens AddMatchActivity.
		case R.id.img_fgt_focus_addMessage:// 添加话题
			Intent intent = new Intent(mActivity, AddMatchActivity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

}
