/*
 * Shows a paged list of the users who follow the current user, or who follow the user whose id the
 * host FriendsActivity supplies, and opens that user's profile when a row is tapped. getFansList
 * posts the stored token, an offset equal to the rows already loaded and a page size of 10. It
 * turns each returned entry into a TalkBean, appends it to the list the adapter reads, and then
 * swaps the list footer. mLoadingStatus allows one request at a time and mIsLastPage stops further
 * paging. onPause cancels requests queued under TAG so that onResume or a scroll can start again.
 * The host must be a FriendsActivity, because every load casts to it for the progress dialog and
 * the other user id.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.FriendsActivity;
import com.lannovia.tuoba.activity.UserPersonalActivityVersion2;
import com.lannovia.tuoba.adapter.FriendsListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FansFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "FansFragment";

	/**
	 * Inflated layout, kept so onActivityCreated can look up the list view after onCreateView has
	 * returned.
	 */
	private View root;
	private PullToRefreshListView mPullRefreshListView;
	private FriendsListAdapter mAdapter;
	private Activity mActvity;
	/**
	 * footLoadingView holds either the progress footer or, when nothing was returned, the
	 * empty-state view. footLastRecordView marks the end of the data. The item click handler
	 * compares taps against both so that footers never open a profile.
	 */
	private LinearLayout footLoadingView, footLastRecordView;

	/**
	 * Rows shared with the adapter; its size also serves as the server offset for the next page.
	 */
	private ArrayList<TalkBean> mListFansTalk;
	/**
	 * Set once the server answers haveData "0" and never cleared here, so after that neither
	 * scrolling nor onResume requests more.
	 */
	private boolean mIsLastPage = false;
	/**
	 * True while a request is out; it stops the calls from onActivityCreated, onResume and
	 * scrolling from overlapping.
	 */
	private boolean mLoadingStatus = false;
	private boolean isVisible = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActvity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_nearest, container, false);// 关联布局文件
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(FansFragment.class.getSimpleName());
		// On first display onActivityCreated has already started a load, so this call stops at the
		// mLoadingStatus check. It matters after onPause cancelled a load before any row arrived.
		if (mListFansTalk.isEmpty() && !mIsLastPage) {
			getFansList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling drops the pending callback, so the flag is reset by hand here; otherwise
		// every later getFansList call would be ignored.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		mLoadingStatus = false;
		((FriendsActivity) mActvity).closeProgress();
		MobclickAgent.onPageEnd(FansFragment.class.getSimpleName());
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
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.listview_frg_nearest);
		mPullRefreshListView.getRefreshableView().setDividerHeight(0);

		// Only created when absent, so rows already loaded survive a rebuilt view on the same
		// fragment instance.
		if (null == mListFansTalk) {
			mListFansTalk = new ArrayList<TalkBean>();
		}
		mAdapter = new FriendsListAdapter(mActvity, mListFansTalk);

		// Must run before the scroll and click listeners depend on the adapter, because it is the
		// step that attaches the adapter to the list.
		addFootFirst();
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);

		// 滚动到底部且不是最后一页时加载下一页
		mPullRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// getCount includes footer views. For example, with 10 rows and a spinner
					// footer the count is 11, so resting on position 10 asks for the next page
					// with begin 10.
					if (view.getLastVisiblePosition() >= view.getCount() - 1 && !mIsLastPage) {
						getFansList();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any other position is used directly as an index into mListFansTalk.
				if ((view != footLastRecordView) && (view != footLoadingView)) {
					Intent intent = new Intent(mActvity, UserPersonalActivityVersion2.class);
					intent.putExtra("TalkBean", mListFansTalk.get(position));
					mActvity.startActivity(intent);
				}
			}
		});
		getFansList();
	}

	private void getFansList() {
		// A call made while a request is pending does nothing, including its dialog.
		if (!mLoadingStatus) {
			mLoadingStatus = true;
			((FriendsActivity) mActvity).createLoadingDialog();
			String url = "https://api.example/service/attentionuser/fans";
			Map<String, String> params = new HashMap<String, String>();
			params.put("token", SpUtils.get(mActvity, "token_key", "").toString());
			// Offset paging: after two full pages the list holds 20 rows, so begin is "20" and the
			// server returns rows 20 to 29.
			params.put("begin", String.valueOf(mListFansTalk.size()));
			params.put("size", String.valueOf(10));

			// 当查看朋友时，发另外一个userid
			if (!TextUtils.isEmpty(((FriendsActivity) mActvity).getOtherUserId())) {
				// Sent only when the host supplies a non-empty id; without it the server uses the
				// token's own user.
				params.put("other_user", ((FriendsActivity) mActvity).getOtherUserId());
			}

			NormalPostRequest mNormalPostRequest = new NormalPostRequest(url, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					((FriendsActivity) mActvity).closeProgress();
					mLoadingStatus = false;
					try {
						JSONObject jb = response.getJSONObject("data");
						// Compared as a string, so only the exact value "0" ends paging; a page
						// that still has data leaves the flag false.
						if (jb.getString("haveData").equals("0")) {
							mIsLastPage = true;
						}
						JSONArray fansEntry = jb.getJSONArray("fans");// 获取数据内容

						for (int i = 0; i < fansEntry.length(); i++) {
							JSONObject json_talk = fansEntry.optJSONObject(i);
							String speak_id = json_talk.getString("speak_id");
							String talkContent = json_talk.getString("speak_context");
							String nickName = json_talk.getString("nick");
							String fanUserId = json_talk.getString("user_id");
							String icon_url = json_talk.getString("photo");
							// The time is read only when the entry carries a speech id; otherwise
							// it stays empty, so a missing time key is not required for such
							// entries.
							String speak_time_str = "";
							if (!TextUtils.isEmpty(speak_id)) {
								speak_time_str = json_talk.getString("speak_time_str");
							}
							TalkBean mTalkBean = new TalkBean();
							mTalkBean.setId(speak_id);
							mTalkBean.setNickName(nickName);
							mTalkBean.setTalk_content(talkContent);
							mTalkBean.setIcon_url(icon_url);
							mTalkBean.setTalkerId(fanUserId);
							mTalkBean.setTime_string(speak_time_str);
							// Fans are stored as not followed (0), unlike the friends list, which
							// stores 1.
							mTalkBean.setIsAttented(0);
							mListFansTalk.add(mTalkBean);
						}
						// 取消底部加载更多条目
						removeFooterView();

						// The removal just above nulled footLoadingView, so the steps below either
						// inflate a new footer or use the empty-state view.
						mAdapter.notifyDataSetChanged();

						if (mListFansTalk.size() == 0) {
							// With no rows at all, the empty-state view takes the loading footer's
							// slot, so addFooterView below attaches it in place of a spinner.
							footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.empty_view, null);
							if (root != null) {
								((TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text)).setText(mActvity.getResources().getString(R.string.empty_fans));
							}
						}

						// 再次添加底部加载更多条目
						if (mIsLastPage && mListFansTalk.size() != 0) {
							// 已经是最后一页
							addFooterLastRecordView();
						} else {
							// Reached for a page that is not the last one (adds a spinner) and for
							// an empty result (adds the empty-state view prepared above).
							addFooterView();
						}
					} catch (Exception e) {
						// A missing key or wrong type stops parsing here; mLoadingStatus was
						// already cleared, so a later scroll can request again.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					((FriendsActivity) mActvity).closeProgress();
					// mIsLastPage is left as it was, so the next idle scroll at the bottom retries
					// the same offset.
					mLoadingStatus = false;
					Toast.makeText(mActvity, VolleyErrorHelper.getMessage(error, mActvity), Toast.LENGTH_LONG).show();

				}
			}, params);

			HttpUtils.startVolley(mNormalPostRequest, TAG);
		}

	}

	/**
	 * Adds a footer only while setAdapter runs, then removes it. On older ListView versions,
	 * footers can be added after setAdapter only if one was present when the adapter was set.
	 */
	private void addFootFirst() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
	}

	private void addFooterLastRecordView() {
		if (footLastRecordView == null) {
			footLastRecordView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.already_last_record, null);
		}
		// Removing before adding keeps repeated last-page responses from stacking several end
		// markers.
		mPullRefreshListView.getRefreshableView().removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(footLastRecordView);
	}

	public void removeFooterView() {
		if (footLoadingView != null) {
			mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
			// Nulling the field makes the next addFooterView inflate a fresh spinner instead of
			// reusing one already detached.
			footLoadingView = null;
		}
	}

	public void addFooterView() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Mirrors the pager's visibility hint into isVisible, which getVisibleStatus exposes to
		// callers.
		super.setUserVisibleHint(isVisibleToUser);
		if (this.getUserVisibleHint()) {
			isVisible = true;
		} else {
			isVisible = false;
		}
	}

	public boolean getVisibleStatus() {
		return isVisible;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}
}
