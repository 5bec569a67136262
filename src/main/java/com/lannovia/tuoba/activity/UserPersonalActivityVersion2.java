/*
 * Shows another user's profile page as a pull-to-zoom list. The header holds the user's avatar,
 * nickname, background, counts and a follow toggle, and the rows are that user's talks, loaded
 * page by page. onCreate reads the TalkBean from the intent, builds the list and adapter before
 * looking up the header views, then sends the profile request; the first talk page is requested
 * from initListView. Each further page is requested when scrolling stops at the last row, with the
 * offset taken from the number of talks already held. Follow state is kept locally in SpUtils as a
 * comma-terminated id list, which labels the button and is rewritten after each successful toggle.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.adapter.PersonalTalkListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用来展示别人首页的Activity
 */
public class UserPersonalActivityVersion2 extends BaseActivity {
    private PullToZoomListViewEx mPullToZoomListView;
    /**
     * Backing list shared with the adapter. Each page is appended to it, and its size is the
     * offset for the next request.
     */
    private ArrayList<TalkBean> mListTalk;
    private PersonalTalkListAdapter mAdapter;
    private ImageView mImg_back, mImg_home_bg;
    private CircleImageView mImg_icon;
    private TextView mTv_nick, mTv_admonish, mTv_RecommendCount, mTv_buddys, mTv_focus;
    /**
     * The user whose page is shown, passed in as the "TalkBean" extra. Its talker id and icon url
     * are used by every request and copied into each loaded row.
     */
    private TalkBean mTalkBean;
    /**
     * Set once a response reports haveData "0". It stops scroll-triggered loading for the rest of
     * the activity's life.
     */
    private boolean mIsLastPage = false;
    /**
     * footLoadingView is the progress footer, but it is replaced by an empty-state view when a
     * response leaves the list empty. footLastRecordView marks the end of the list.
     */
    private LinearLayout footLoadingView, footLastRecordView;
    /**
     * Volley tags for the talk and profile requests, used by onDestroy to cancel them.
     */
    private final static String TAG = "UserPersonalActivity_getTalks";
    private final static String FANS_TAG = "UserPersonalActivity_getFans";
    /**
     * True while a talk request is in flight, so at most one page request runs at a time.
     */
    private boolean mLoadingStatus = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_personal_version2);
        // The bean must be present, because initViews and every request read from it without a
        // null check.
        mTalkBean = getIntent().getParcelableExtra("TalkBean");
        // initListView must run first because initViews finds the header views through
        // mPullToZoomListView.
        initListView();
        initViews();
        initHeadViewData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(UserPersonalActivityVersion2.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(UserPersonalActivityVersion2.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops Volley from delivering these responses after the activity is
        // destroyed. The follow request uses its own tag and is not cancelled here.
        TuobaApplication.getInstance().cancelPendingRequests(TAG);
        TuobaApplication.getInstance().cancelPendingRequests(FANS_TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initViews() {
        mTv_nick = (TextView) mPullToZoomListView.findViewById(R.id.tv_userPersonalActivity_headview_nick);
        mTv_nick.setText(mTalkBean.getNickName());
        mImg_back = (ImageView) mPullToZoomListView.findViewById(R.id.img_userPersonalActivity_headview_back);
        // The activity itself is the click listener, and onClick dispatches by view id.
        mImg_back.setOnClickListener(this);
        mImg_home_bg = (ImageView) mPullToZoomListView.findViewById(R.id.imageView);
        mTv_admonish = (TextView) mPullToZoomListView.findViewById(R.id.tv_userPersonalActivity_headview_admonish);
        mTv_RecommendCount = (TextView) mPullToZoomListView.findViewById(R.id.tv_userPersonalActivity_headview_recommmends);
        mTv_buddys = (TextView) mPullToZoomListView.findViewById(R.id.tv_userPersonalActivity_headview_guys);
        mTv_focus = (TextView) mPullToZoomListView.findViewById(R.id.tv_userPersonalActivity_headview_foucs);
        // The stored list looks like "12,34,". Prefixing a comma gives ",12,34,", so searching for
        // ",34," matches whole ids only and never "134". A followed user gets the eyes_not_on
        // text, otherwise eyes_on.
        mTv_focus.setText(("," + SpUtils.get(this, "attend_user_ids_key", "")).contains("," + mTalkBean.getTalkerId() + ",") ? getResources().getText(R.string.eyes_not_on) :
                getResources().getText(R.string.eyes_on));
        mTv_focus.setOnClickListener(this);
        // Hides the follow toggle on the viewer's own page. INVISIBLE keeps its space in the
        // header layout.
        if (mTalkBean.getTalkerId().equals(SpUtils.get(this, "userid_key", "").toString())) {
            mTv_focus.setVisibility(View.INVISIBLE);
        }

        mImg_icon = (CircleImageView) mPullToZoomListView.findViewById(R.id.img_userPersonalActivity_headview_icon);
        mImg_icon.setOnClickListener(this);
        // The avatar comes from the passed bean; the profile request in initHeadViewData does not
        // refresh it.
        ImgLoaderMgr.getInstance(this).display(this, mImg_icon, mTalkBean.getIcon_url(), 0, 0, 3, null, false);
    }

    private void initListView() {
        mPullToZoomListView = (PullToZoomListViewEx) findViewById(R.id.listview_userPersonalActivity_version2);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int mScreenHeight = metrics.heightPixels;
        int mScreenWidth = metrics.widthPixels;
        // The header spans the full width at 3/8 of the screen height, e.g. a 1920 px tall screen
        // gives a 720 px header.
        AbsListView.LayoutParams headerParams = new AbsListView.LayoutParams(mScreenWidth, (int) (3.0F * (mScreenHeight / 8.0F)));
        mPullToZoomListView
                .setHeaderLayoutParams(headerParams);
        mListTalk = new ArrayList<>();
        // The adapter holds the same list instance, so appending to mListTalk and calling
        // notifyDataSetChanged is enough to show new rows.
        mAdapter = new PersonalTalkListAdapter(this, mListTalk, mPullToZoomListView);
        // Also attaches the adapter to the list, which must happen before the first page arrives.
        addFootFirst();
        // 监听scroll事件
        mPullToZoomListView.getPullRootView().setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling has stopped, the last item (footers
                // included in getCount) is visible, and more pages remain.
                if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1 && !mIsLastPage)
                    getHistoryTalk();  // 加载更多功能的代码
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // 获取首页数据
        getHistoryTalk();

    }

    /**
     * Requests the next page of the shown user's talks, starting at the current list size and
     * asking for TuobaConstant.LOAD_TALK_SIZE items, then appends the parsed rows. Calls made
     * while a request is pending are ignored.
     */
    private void getHistoryTalk() {
        if (!mLoadingStatus) {
            mLoadingStatus = true;
            createLoadingDialog();
            Map<String, String> map = new HashMap<>();
            map.put("scroll", "back");
            map.put("other_user", mTalkBean.getTalkerId());
            map.put("token", SpUtils.get(this, "token_key", "").toString());
            // Offset-based paging: after two pages of 10 talks, begin is 20.
            map.put("begin", String.valueOf(mListTalk.size()));
            map.put("size", String.valueOf(TuobaConstant.LOAD_TALK_SIZE));
            NormalPostRequest postRequest = new NormalPostRequest("https://www.app-server.example/tuoba/speak/privateList", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The spinner and the in-flight flag are reset before parsing, so a malformed
                    // response still lets the next scroll retry.
                    closeProgress();
                    mLoadingStatus = false;
                    try {
                        JSONObject jb = response.getJSONObject("data");
                        // Only the exact string "0" ends paging, and the speaks in this same
                        // response are still appended.
                        if (jb.getString("haveData").equals("0"))
                            mIsLastPage = true;
                        JSONArray array = jb.getJSONArray("speaks");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.optJSONObject(i);
                            String talkId = json.getString("id");
                            String nickName = json.getString("nick");
                            String timeCard = json.getString("time_title");
                            String picUrl = json.getString("img_url");
                            String talkContent = json.getString("context");
                            String talkTime = json.getString("create_time");
                            json.getString("photo");
                            String timeString = json.getString("time_str");
                            int recommendStatus = json.getInt("praise_num");
                            int commentTimes = json.getInt("response_count");
                            int recommendTimes = json.getInt("praise_count");
                            TalkBean bean = new TalkBean();
                            bean.setComment_times(commentTimes);
                            bean.setId(talkId);
                            bean.setNickName(nickName);
                            bean.setTime_card(timeCard);
                            bean.setTalk_time(talkTime);
                            bean.setTalk_content(talkContent);
                            bean.setRecommend_times(recommendTimes);
                            bean.setPic_url(picUrl);
                            // All rows share one author, so the icon and talker id are copied from
                            // the profile bean rather than read from each item.
                            bean.setIcon_url(mTalkBean.getIcon_url());
                            bean.setRecommendStatus(recommendStatus);
                            bean.setTime_string(timeString);
                            bean.setTalkerId(mTalkBean.getTalkerId());
                            mListTalk.add(bean);
                        }
                        // The progress footer is removed before choosing which footer to show, so
                        // only one of them is attached after each response.
                        removeFooterView();
                        mAdapter.notifyDataSetChanged();
                        // With no talks at all, the empty-state view takes over footLoadingView,
                        // and the else branch below attaches it as the footer.
                        if (mListTalk.size() == 0) {
                            footLoadingView = (LinearLayout) LayoutInflater.from(UserPersonalActivityVersion2.this).inflate(R.layout.empty_view, null);
                            TextView tv = (TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text);
                            tv.setText(getResources().getString(R.string.empty_talk_other));
                        }

                        // The end marker appears only when paging is over and at least one talk
                        // was loaded. Otherwise the loading footer, or the empty view, is added
                        // back.
                        if (mIsLastPage && mListTalk.size() != 0)
                            addFooterLastRecordView();
                        else addFooterView();
                    } catch (JSONException e) {
                        closeProgress();
                        e.printStackTrace();
                    }

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Clears the in-flight flag so a later scroll can retry the same offset, since
                    // nothing was appended.
                    mLoadingStatus = false;
                    closeProgress();
                    Toast.makeText(UserPersonalActivityVersion2.this, VolleyErrorHelper.getMessage(error, UserPersonalActivityVersion2.this), Toast.LENGTH_LONG).show();
                }
            }, map);
            HttpUtils.startVolley(postRequest, TAG);
        }
    }

    /**
     * Adds a footer, sets the adapter, then removes the footer again. On older Android versions
     * ListView wraps the adapter for footers only if one is present when setAdapter is called, and
     * that wrapping is what lets addFooterView work later.
     */
    private void addFootFirst() {
        if (footLoadingView == null) {
            footLoadingView = (LinearLayout) LayoutInflater.from(UserPersonalActivityVersion2.this).inflate(R.layout.groupon_progressbar, null);
        }
        mPullToZoomListView.getPullRootView().addFooterView(footLoadingView);
        mPullToZoomListView.setAdapter(mAdapter);
        mPullToZoomListView.getPullRootView().removeFooterView(footLoadingView);
    }

    private void addFooterLastRecordView() {
        if (footLastRecordView == null) {
            footLastRecordView = (LinearLayout) LayoutInflater.from(UserPersonalActivityVersion2.this).inflate(R.layout.already_last_record, null);
        }
        // Removing first ensures the end marker is attached at most once.
        mPullToZoomListView.getPullRootView().removeFooterView(footLastRecordView);
        mPullToZoomListView.getPullRootView().addFooterView(footLastRecordView);
    }

    public void removeFooterView() {
        if (footLoadingView != null)
            mPullToZoomListView.getPullRootView().removeFooterView(footLoadingView);
    }

    public void addFooterView() {
        if (footLoadingView == null) {
            footLoadingView = (LinearLayout) LayoutInflater.from(UserPersonalActivityVersion2.this).inflate(R.layout.groupon_progressbar, null);
        }
        mPullToZoomListView.getPullRootView().addFooterView(footLoadingView);
    }

    /**
     * Fetches the shown user's profile and fills the header background, praise count,
     * received-attention count and target text. Any status other than 1 shows the server's message
     * instead.
     */
    private void initHeadViewData() {
        Map<String, String> map = new HashMap<>();
        map.put("token", SpUtils.get(this, "token_key", "").toString());
        map.put("other_user", mTalkBean.getTalkerId());
        NormalPostRequest request = new NormalPostRequest("https://www.app-server.example/tuoba/checktoken/info", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String ret = response.getString("status");
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            JSONObject data = response.getJSONObject("data");
                            JSONObject user = data.getJSONObject("user");
                            String home_bg_url = user.getString("background_img_url");
                            // An empty url falls back to the bundled cover_01 drawable.
                            if (!TextUtils.isEmpty(home_bg_url))
                                ImgLoaderMgr.getInstance(UserPersonalActivityVersion2.this).display(UserPersonalActivityVersion2.this, mImg_home_bg, home_bg_url, 0, 0, 3, null, false);
                            else
                                mImg_home_bg.setImageResource(R.drawable.cover_01);
                            String tv_recommendCount = user.getString("praiseAmount");
                            String show_recommendCount = String.format(getResources().getString(R.string.get_recommendcount), tv_recommendCount);
                            SpannableStringBuilder mRecommendCount_SpannableStringBuilder = new SpannableStringBuilder(show_recommendCount);
                            // Colors the text from index 2 to the end of the formatted string.
                            // SPAN_EXCLUSIVE_INCLUSIVE makes text appended at the end take the
                            // color too.
                            mRecommendCount_SpannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textview_foucs)), 2, show_recommendCount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            mTv_RecommendCount.setText(mRecommendCount_SpannableStringBuilder);
                            String tv_guysCount = user.getString("receive_private_attention");
                            String show_guysCount = String.format(getResources().getString(R.string.get_guyscount), tv_guysCount);
                            SpannableStringBuilder mGuysCount_SpannableStringBuilder = new SpannableStringBuilder(show_guysCount);
                            mGuysCount_SpannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textview_foucs)), 2, show_guysCount.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            mTv_buddys.setText(mGuysCount_SpannableStringBuilder);
                            String target = user.getString("target");
                            // The literal "null" is treated as absent, because org.json's
                            // getString returns "null" for a JSON null value.
                            if (!TextUtils.isEmpty(target) && !target.equals("null"))
                                mTv_admonish.setText(target);
                            else mTv_admonish.setText(getResources().getString(R.string.default_target));
                            break;

                        default:
                            String message = response.getString("message");
                            ToastUtils.showToast(UserPersonalActivityVersion2.this, message);
                            break;
                    }
                } catch (JSONException e) {
                    closeProgress();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgress();
                ToastUtils.showToast(UserPersonalActivityVersion2.this, VolleyErrorHelper.getMessage(error, UserPersonalActivityVersion2.this));
            }
        }, map);
        HttpUtils.startVolley(request, FANS_TAG);
    }

    /**
     * Toggles following of the shown user. One endpoint both creates and deletes the relation, and
     * the local id list decides which of the two just happened.
     */
    private void attentUser() {
        createLoadingDialog();
        Map<String, String> map = new HashMap<>();
        map.put("token", SpUtils.get(this, "token_key", "").toString());
        map.put("attent_user", mTalkBean.getTalkerId());
        NormalPostRequest request = new NormalPostRequest("https://www.app-server.example/tuoba/attentionuser/createOrdelete", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    closeProgress();
                    String ret = response.getString("status");
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            String attend_user_ids_before =
                                    SpUtils.get(UserPersonalActivityVersion2.this, "attend_user_ids_key", "").toString();
                            // If the id was not in the list before, this call followed the user,
                            // so the id plus a comma is appended, e.g. "12," becomes "12,34,".
                            if (!("," + attend_user_ids_before).contains("," + mTalkBean.getTalkerId() + ",")) {
                                ToastUtils.showToastByStringId(UserPersonalActivityVersion2.this, R.string.eyes_on_success);
                                mTv_focus.setText(getResources().getText(R.string.eyes_not_on));
                                mTalkBean.setIsAttented(1);
                                SpUtils.put(UserPersonalActivityVersion2.this, "attend_user_ids_key"
                                        , attend_user_ids_before + mTalkBean.getTalkerId() + ",");
                            } else {
                                ToastUtils.showToastByStringId(UserPersonalActivityVersion2.this, R.string.eyes_not_on_success);
                                mTv_focus.setText(getResources().getText(R.string.eyes_on));
                                mTalkBean.setIsAttented(0);
                                // Removal prefixes a comma, replaces ",34," with ",", and drops
                                // the leading comma: "12,34," becomes ",12,34,", then ",12,", then
                                // "12,". A list of only "34," becomes "", which is still a valid
                                // empty list.
                                SpUtils.put(UserPersonalActivityVersion2.this, "attend_user_ids_key"
                                        , ("," + attend_user_ids_before).replace("," + mTalkBean.getTalkerId() + ",", ",").substring(1));
                            }
                            break;

                        default:
                            String message = response.getString("message");
                            ToastUtils.showToast(UserPersonalActivityVersion2.this, message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgress();
                Toast.makeText(UserPersonalActivityVersion2.this, VolleyErrorHelper.getMessage(error, UserPersonalActivityVersion2.this), Toast.LENGTH_LONG).show();
            }
        }, map);
        HttpUtils.startVolley(request, "attentUser");
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_userPersonalActivity_headview_back:
                finish();
                break;

            case R.id.tv_userPersonalActivity_headview_foucs:
                // Taps that Utils.isFastDoubleClick reports as too quick are refused with a toast
                // and send no request.
                if (Utils.isFastDoubleClick()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
                    return;
                }
                attentUser();
                break;

            case R.id.img_userPersonalActivity_headview_icon:
                // Opens the avatar full screen. ViewImageActivity loads it from the picUrl extra.
                Intent picIntent = new Intent(UserPersonalActivityVersion2.this, ViewImageActivity.class);
                picIntent.putExtra("picUrl", mTalkBean.getIcon_url());
                startActivity(picIntent);
                break;

            default:
                break;
        }
    }
}
