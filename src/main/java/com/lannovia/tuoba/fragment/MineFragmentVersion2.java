/*
 * Shows the signed-in user's profile header above a paged pull-to-refresh list of that user's own
 * talks. onActivityCreated builds the views, starts the request for the follow, fan and buddy
 * counts, and loads the first page. onResume rewrites the nickname, motto and icon from SpUtils.
 * getHistoryTalk pages through the server list, using the current list size as the offset and
 * mLoadingStatus so that only one page request runs at a time. Other screens call the flush
 * methods to patch or reload the list, and all page requests carry TAG so onPause can cancel them.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.FriendsActivity;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.activity.ModifyUserInfoActivity;
import com.lannovia.tuoba.activity.SettingsActivity;
import com.lannovia.tuoba.activity.ViewImageActivity;
import com.lannovia.tuoba.adapter.MineTalkListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFragmentVersion2 extends Fragment implements View.OnClickListener {
	private static final String TAG = "MineFragmentVersion2";
	private CircleImageView mImg_icon;
	/**
	 * Cast to MainActivity for the loading dialogs, so the host activity must be a MainActivity or
	 * those casts throw ClassCastException.
	 */
	private Activity mActivity;
	private TextView mTv_buddys, mTv_nick, mTv_watchs, mTv_fans, mTv_admo;
	private PullToRefreshListView mPullRefreshListView;
	private MineTalkListAdapter mAdapter;
	private ArrayList<TalkBean> mListTalk;
	private LinearLayout footLoadingView, footLastRecordView;
	/**
	 * mIsLastPage turns true once the server reports haveData "0", which stops scroll loading;
	 * mLoadingStatus is true while a page request is in flight.
	 */
	private boolean mIsLastPage = false, mLoadingStatus = false;
	/**
	 * root is set in onCreateView and headView in initHeadView, and both must exist before
	 * initListView runs.
	 */
	private View headView, root;
	/**
	 * Tag for the counts request, kept apart from TAG so that cancelling page requests in onPause
	 * leaves it running.
	 */
	private static final String FANS_TAG = "getFans";
	private String mAttentUser_counts, mFans_counts, mFriends_counts;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mActivity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_mine_version2, container, false);
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onResume() {
		super.onResume();
		// mAdapter is created in onActivityCreated, which runs before onResume, so setViewValue
		// can notify it here.
		setViewValue();
		MobclickAgent.onPageStart(MineFragmentVersion2.class.getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		if (mLoadingStatus) {
			// 取消的请求不再回调，复位加载状态并关闭它打开的进度框
			mLoadingStatus = false;
			((MainActivity) mActivity).closeProgress();
		}
		MobclickAgent.onPageEnd(MineFragmentVersion2.class.getSimpleName());
	}

	/**
	 * Rereads the profile values from SpUtils on every resume, so edits saved by other screens
	 * show up; the nickname falls back to the app name and the motto to a default string.
	 */
	private void setViewValue() {
		mAdapter.notifyDataSetChanged();
		mTv_nick.setText(SpUtils.get(mActivity, "user_nick_key", mActivity.getResources().getString(R.string.app_name))
				.toString());
		mTv_admo.setText(SpUtils.get(mActivity, "useradmonish_key", mActivity.getResources().getString(R.string.default_target_tuoba))
				.toString());
		ImgLoaderMgr.getInstance(mActivity).display(mActivity, mImg_icon, SpUtils.get(mActivity, "user_icon_key", "").toString(), 0, 0, 3,
				null, false);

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
		// The order matters: initViews needs root, the header views must exist before the counts
		// response writes to them, and initListView attaches headView as a list header.
		initViews();
		initHeadView();
		initHeadViewData();
		initListView();
	}

	// 控件初始化
	private void initViews() {
		ImageView mImg_set = (ImageView) root.findViewById(R.id.img_minefragment_set);
		mImg_set.setOnClickListener(this);
	}

	private void initHeadView() {
		headView = LayoutInflater.from(mActivity).inflate(R.layout.headview_minefragment_version2, null);

		mTv_buddys = (TextView) headView.findViewById(R.id.tv_headview_minefragment_watch_counts);
		mTv_nick = (TextView) headView.findViewById(R.id.tv_headview_minefragment_nickname);
		mTv_watchs = (TextView) headView.findViewById(R.id.tv_headview_minefragment_eyes_on_counts);
		mTv_fans = (TextView) headView.findViewById(R.id.tv_headview_minefragment_fans_counts);
		mTv_admo = (TextView) headView.findViewById(R.id.tv_headview_minefragment_admonition);
		mImg_icon = (CircleImageView) headView.findViewById(R.id.img_headview_minefragment_icon);
		mImg_icon.setOnClickListener(this);

		LinearLayout ly_attent = (LinearLayout) headView.findViewById(R.id.ly_minefragment_attent);
		LinearLayout ly_buddys = (LinearLayout) headView.findViewById(R.id.ly_minefragment_buddys);
		LinearLayout ly_fans = (LinearLayout) headView.findViewById(R.id.ly_minefragment_fans);
		LinearLayout ly_head_icon = (LinearLayout) headView.findViewById(R.id.ly_minefragment_icon);

		ly_attent.setOnClickListener(this);
		ly_fans.setOnClickListener(this);
		ly_buddys.setOnClickListener(this);
		ly_head_icon.setOnClickListener(this);
	}

	private void initListView() {
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.listview_minefragment);
		// The header is added before setAdapter, which addFootFirst calls next; older ListView
		// versions require headers to be added before the adapter.
		mPullRefreshListView.getRefreshableView().addHeaderView(headView);

		mListTalk = new ArrayList<TalkBean>();
		mAdapter = new MineTalkListAdapter(mActivity, mListTalk, mPullRefreshListView);

		addFootFirst();

		// flush is false and the list is empty, so this first request asks for begin 0.
		getHistoryTalk(false);

		mPullRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes the header and any footer, so this fires only when scrolling
				// stops with the very last row visible. The mLoadingStatus guard in getHistoryTalk
				// drops repeat triggers.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() >= view.getCount() - 1 && !mIsLastPage) {
					getHistoryTalk(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});
	}

	/**
	 * Adding a footer before setAdapter makes the ListView wrap the adapter for footers, and
	 * removing it right away leaves the list bare. Later addFooterView calls then work after the
	 * adapter is set, even on older platforms.
	 */
	private void addFootFirst() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
	}

	/**
	 * Removing before adding keeps at most one copy of the last-record footer, even when this runs
	 * after several pages.
	 */
	private void addFooterLastRecordView() {
		if (footLastRecordView == null) {
			footLastRecordView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.already_last_record, null);
		}
		mPullRefreshListView.getRefreshableView().removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(footLastRecordView);
	}

	/**
	 * Nulling the field makes the next addFooterView inflate a fresh progress view, even if the
	 * field held the empty-state view.
	 */
	public void removeFooterView() {
		if (footLoadingView != null) {
			mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
			footLoadingView = null;
		}
	}

	public void addFooterView() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
	}

	// 获取数据
	public void getHistoryTalk(boolean flush) {
		// Only one page request runs at a time; calls made while one is pending are dropped
		// without queueing.
		if (!mLoadingStatus) {
			mLoadingStatus = true;
			((MainActivity) mActivity).createLoadingDialog();
			Map<String, String> params = new HashMap<String, String>();
			params.put("scroll", "back");
			params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
			// The offset is the number of talks already held: with a page size of 10 and two pages
			// loaded, begin is "20"; flush=true asks again from 0.
			if (flush) {
				params.put("begin", "0");
			} else {
				params.put("begin", String.valueOf(mListTalk.size()));
			}
			params.put("size", String.valueOf(TuobaConstant.LOAD_TALK_SIZE));

			HttpUtils.startVolley(new NormalPostRequest("https://www.app-server.example/app/speak/privateList", new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {

					// The flag is cleared before parsing, so a JSONException below still leaves
					// the list able to load again.
					mLoadingStatus = false;
					((MainActivity) mActivity).closeProgress();

					try {
						JSONObject jb = response.getJSONObject("data");
						// A page flagged haveData "0" is still appended below; the flag only stops
						// further scroll loading.
						if (jb.getString("haveData").equals("0")) {
							mIsLastPage = true;
						}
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
							// praise_num becomes the recommend status and praise_count the
							// recommend count.
							int recommendStatus = json.getInt("praise_num");
							String rootCategoryTitle = json.getString("title_name");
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
							// The icon and talker id come from local preferences, not from the
							// response, and are the same for every row.
							bean.setIcon_url(SpUtils.get(mActivity, "user_icon_key", "").toString());
							bean.setRecommendStatus(recommendStatus);
							bean.setTime_string(timeString);
							bean.setRootCategoryTitle(rootCategoryTitle);
							bean.setTalkerId(SpUtils.get(mActivity, "userid_key", "").toString());
							mListTalk.add(bean);
						}
						// Footer choice, traced: with an empty list, footLoadingView is replaced
						// by the inflated empty view, and the else branch adds it as the footer.
						// On the last page with items, the last-record footer is added. Otherwise
						// a new progress footer is added for the next page.
						removeFooterView();
						mAdapter.notifyDataSetChanged();
						if (mListTalk.size() == 0) {
							footLoadingView = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.empty_view, null);
							if (root != null) {
								TextView tv_empty = (TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text);
								tv_empty.setText(mActivity.getResources().getString(R.string.empty_default_mine));
							}
						}
						if (mIsLastPage && mListTalk.size() != 0) {
							addFooterLastRecordView();
						} else {
							addFooterView();
						}

					} catch (JSONException e) {
						((MainActivity) mActivity).closeProgress();
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					((MainActivity) mActivity).closeProgress();
					// Clearing the flag lets the next scroll to the bottom retry the same offset,
					// because nothing was appended.
					mLoadingStatus = false;
					Toast.makeText(mActivity, VolleyErrorHelper.getMessage(error, mActivity), Toast.LENGTH_LONG).show();
				}
			}, params), TAG);
		}
	}

	/**
	 * Fetches the follow, fan and buddy counts once, when the view is created. A status of 1 fills
	 * the three header counters; any other status, or a JSON error, sets all three to the not_know
	 * string.
	 */
	private void initHeadViewData() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
		HttpUtils.startVolley(new NormalPostRequest("https://www.app-server.example/app/attentionuser/count", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:

						JSONObject json = response.getJSONObject("data");
						mAttentUser_counts = json.getString("attentions");
						mFans_counts = json.getString("fans");
						mFriends_counts = json.getString("buddys");
						mTv_fans.setText(mFans_counts);
						mTv_watchs.setText(mAttentUser_counts);
						mTv_buddys.setText(mFriends_counts);
						break;
					default:
						mTv_fans.setText(mActivity.getResources().getString(R.string.not_know));
						mTv_watchs.setText(mActivity.getResources().getString(R.string.not_know));
						mTv_buddys.setText(mActivity.getResources().getString(R.string.not_know));
						break;
					}
				} catch (JSONException e) {
					mTv_fans.setText(mActivity.getResources().getString(R.string.not_know));
					mTv_watchs.setText(mActivity.getResources().getString(R.string.not_know));
					mTv_buddys.setText(mActivity.getResources().getString(R.string.not_know));
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(mActivity, VolleyErrorHelper.getMessage(error, mActivity), Toast.LENGTH_LONG).show();
			}
		}, params), FANS_TAG);
	}

	// 刷新头像
	public void flushPhoto() {
		ImgLoaderMgr.getInstance(mActivity).display(mActivity, mImg_icon,
				SpUtils.get(mActivity, "user_icon_key", "").toString(), 0, 0, 3, null, false);
	}

	public void flushTalkList(String deleteTalkId) {

	}

	/**
	 * Finds the first talk with the same id and copies only its comment count, recommend count and
	 * recommend status. If no id matches, the list stays as it is, but the adapter is still
	 * notified.
	 */
	public void flushTalkbeanStatus(TalkBean bean) {
		int size = mListTalk.size();
		for (int i = 0; i < size; i++) {
			if (mListTalk.get(i).getId().equals(bean.getId())) {
				mListTalk.get(i).setComment_times(bean.getComment_times());
				mListTalk.get(i).setRecommend_times(bean.getRecommend_times());
				mListTalk.get(i).setRecommendStatus(bean.getRecommendStatus());
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	// 刷新当前fragment
	public void flushAddNewTalkbean() {
		// mListTalk is null until onActivityCreated runs, so calls made before then do nothing.
		if (mListTalk != null) {
			// 取消进行中的请求，从头重新加载
			TuobaApplication.getInstance().cancelPendingRequests(TAG);
			// A cancelled request never calls back, so the flag is reset here; otherwise the guard
			// in getHistoryTalk would block the reload.
			mLoadingStatus = false;
			mListTalk.clear();
			mIsLastPage = false;
			mAdapter.notifyDataSetChanged();
			// The list was just cleared, so this reload starts at begin 0.
			getHistoryTalk(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_minefragment_set:
			Intent intent = new Intent(mActivity, SettingsActivity.class);
			mActivity.startActivity(intent);
			break;
		case R.id.img_headview_minefragment_icon:
			Intent picIntent = new Intent(mActivity, ViewImageActivity.class);
			// The full-size viewer gets the same stored icon URL that the header shows.
			picIntent.putExtra("picUrl", SpUtils.get(mActivity, "user_icon_key", "").toString());
			mActivity.startActivity(picIntent);
			break;
		case R.id.ly_minefragment_attent:
		case R.id.ly_minefragment_fans:
		case R.id.ly_minefragment_buddys:
			Intent intent_friends = new Intent(mActivity, FriendsActivity.class);
			mActivity.startActivity(intent_friends);
			break;
		case R.id.ly_minefragment_icon:
			Intent userInfo_intent = new Intent(mActivity, ModifyUserInfoActivity.class);
			mActivity.startActivity(userInfo_intent);

			break;
		}
	}

}
