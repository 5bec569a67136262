/*
 * Shows three tabbed pages of friends, followed users and fans in a ViewPager driven by a
 * PagerSlidingTabStrip. onCreate reads the userId extra and then calls initViews, which builds the
 * pager and styles the tabs. The pager's adapter creates each page fragment once and keeps it in
 * an activity field. getOtherUserId and setCountsText are public, so other code can read the id
 * and set the header count text once initViews has bound mTv_count. The back image and the back
 * text both finish the activity.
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
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.fragment.AttentionUsersFragment;
import com.lannovia.tuoba.fragment.FansFragment;
import com.lannovia.tuoba.fragment.FriendsFragment;
import com.lannovia.tuoba.view.PagerSlidingTabStrip;

/**
 *我的朋友
 */
public class FriendsActivity extends BaseActivity implements View.OnClickListener {
    private ImageView mImg_back;
    private TextView mTv_back;
    private TextView mTv_count; //显示粉丝数的TextView

    private PagerSlidingTabStrip tabs;
    private FriendsFragment fgt_friend;//我的好友
    private AttentionUsersFragment fgt_attentionUsers;//我的关注
    private FansFragment fgt_fans;//我的粉丝
    private DisplayMetrics dm;

    private String mUserId;//我的id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);
        // This is null when the caller passes no userId extra. getOtherUserId returns it unchanged.
        mUserId = getIntent().getStringExtra("userId");
        // Must follow setContentView, because every findViewById in initViews looks up views in
        // that layout.
        initViews();
    }


    /**
     * 初始化控件
     */
    private void initViews() {
        // setTabsValue uses these metrics to turn dp and sp into pixels; e.g. at density 2.0 the
        // 2.5 dp indicator becomes 5 px, and 18 sp text becomes 36 px at the default font scale.
        dm = getResources().getDisplayMetrics();

        ViewPager pager = (ViewPager) findViewById(R.id.pager_friendsActivity);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs_friendsActivity);
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        // A limit of 3 is more than the 2 neighbours any page of a three-page pager can have, so
        // every page stays alive once created and switching tabs does not rebuild it.
        pager.setOffscreenPageLimit(3);//设置缓存页面的个数
        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                switch (position) {
                    case 0:

                        break;
                    case 1:

                        break;
                    case 2:
                        break;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        tabs.setViewPager(pager);
        // Styling runs after setViewPager and relies on dm, which was set at the top of initViews.
        setTabsValue();


        //返回
        mImg_back = (ImageView) findViewById(R.id.img_friendsActivity_back);
        mImg_back.setOnClickListener(this);
        mTv_back = (TextView) findViewById(R.id.tv_friendsActivity_back);
        mTv_back.setOnClickListener(this);

        mTv_count = (TextView) findViewById(R.id.tv_friendsActivity_counts);
    }

    /**
     * 设置顶部粉丝数的文字
     *
     * @param count 粉丝数的文字
     */
    public void setCountsText(String count) {
        // mTv_count is bound only in initViews, so this works only after onCreate has run.
        mTv_count.setText(count);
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


    /**
     * The titles indexes and the getItem positions line up: 0 is friends, 1 is followed users and
     * 2 is fans. getCount comes from the titles array, so adding a tab means changing both the
     * array and the switch.
     */
    public class MyPagerAdapter extends FragmentPagerAdapter {

        private final String[] titles = {"伙伴", "关注", "粉丝"};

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
            // Stays null only for positions outside 0 to 2, which getCount never allows.
            Fragment fragment = null;
            // 初始化fragment元素
            switch (position) {
                case 0:
                    // Each case reuses the fragment kept in its activity field, so repeated
                    // getItem calls for a position return the same instance.
                    if (fgt_friend == null)
                        fgt_friend = new FriendsFragment();
                    fragment = fgt_friend;
                    break;
                case 1:
                    if (fgt_attentionUsers == null)
                        fgt_attentionUsers = new AttentionUsersFragment();
                    fragment = fgt_attentionUsers;
                    break;
                case 2:
                    if (fgt_fans == null)
                        fgt_fans = new FansFragment();
                    fragment = fgt_fans;
                    break;
            }
            return fragment;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public String getOtherUserId() {
        return mUserId;
    }


    @Override
    public void onPause() {
        super.onPause();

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
    public void onClick(View v) {
        // Both back views share one branch that finishes the activity; any other id is ignored.
        switch (v.getId()) {
            case R.id.img_friendsActivity_back://返回
            case R.id.tv_friendsActivity_back://返回
                finish();
                break;
        }
    }
}
