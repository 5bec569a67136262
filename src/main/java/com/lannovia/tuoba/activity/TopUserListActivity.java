/*
 * Ranking screen with two tabs, overall and partners, shown in a ViewPager that gets its pages
 * from a FragmentPagerAdapter and its labels from a sliding tab strip. initViews sets the adapter
 * on the pager, hands the pager to the strip, and then styles the strip using display metrics. The
 * adapter's title array sets both the page count and the tab labels.
 */
package com.lannovia.tuoba.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.fragment.AllUserTopFragment;
import com.lannovia.tuoba.fragment.BuddysTopFragment;
import com.lannovia.tuoba.view.PagerSlidingTabStrip;
import com.umeng.analytics.MobclickAgent;

/**
 * 排行榜：总排行、伙伴排行
 */
public class TopUserListActivity extends BaseActivity {

	private static final String TAG = "TopUserListActivity";

	private ImageView mImg_back;
	private PagerSlidingTabStrip tabs;
	private AllUserTopFragment fgt_allUserTop;// 总排行
	private BuddysTopFragment fgt_buddysTop;// 伙伴排行
	/**
	 * Used by setTabsValue to turn dp and sp values into pixels, so it must be read before that
	 * call, as initViews does.
	 */
	private DisplayMetrics dm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_user_list);
		initViews();
	}

	private void initViews() {
		dm = getResources().getDisplayMetrics();

		ViewPager pager = (ViewPager) findViewById(R.id.pager_top_user);
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs_top_user);
		pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
		tabs.setViewPager(pager);
		// Styling runs after setViewPager, once the strip has been linked to the pager.
		setTabsValue();

		mImg_back = (ImageView) findViewById(R.id.img_top_user_back);
		mImg_back.setOnClickListener(this);
	}

	/**
	 * 设置Tab的样式
	 */
	private void setTabsValue() {
		// 设置Tab是自动填充满屏幕的
		tabs.setShouldExpand(true);
		// 设置Tab的分割线是透明的
		tabs.setDividerColor(Color.TRANSPARENT);
		// 设置Tab底部线的高度
		tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm));
		// 设置Tab 指示器Indicator的高度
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

	public class MyPagerAdapter extends FragmentPagerAdapter {

		/**
		 * Its length of 2 is the page count, so getItem is only asked for positions 0 and 1.
		 */
		private final String[] titles = {"总排行", "伙伴排行"};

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
			// The fields cache each created fragment, so repeated getItem calls for a position
			// return the same instance; any position other than 0 or 1 would return null.
			Fragment fragment = null;
			switch (position) {
			case 0:
				if (fgt_allUserTop == null)
					fgt_allUserTop = new AllUserTopFragment();
				fragment = fgt_allUserTop;
				break;
			case 1:
				// 伙伴排行在页面可见时才加载
				if (fgt_buddysTop == null)
					fgt_buddysTop = new BuddysTopFragment();
				fragment = fgt_buddysTop;
				break;
			}
			return fragment;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_top_user_back:
			finish();
			break;
		}
	}
}
