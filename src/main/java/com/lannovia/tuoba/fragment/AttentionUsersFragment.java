/*
 * Lists the users followed by the current user, or by another user whose id FriendsActivity
 * supplies, paging ten entries at a time into a list. onActivityCreated sets up the list, adapter,
 * scroll and click listeners and requests the first page; an idle scroll that reaches the bottom
 * loads the next one with the current row count as the offset. getAttentionUsersList, its
 * callbacks and the lifecycle methods share mListTalk, mIsLastPage and mLoadingStatus, with the
 * flag allowing one request at a time. After each response a footer shows the end of the data, a
 * loading view or an empty message, and tapping a row opens that user's profile.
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

public class AttentionUsersFragment extends Fragment implements View.OnClickListener {

	private static final String TAG = "AttentionUsersFragment";

	private Activity mActvity;
	private View root;
	private PullToRefreshListView mPullRefreshListView;
	private FriendsListAdapter mAdapter;
	/**
	 * Rows shown by mAdapter; pages are only appended, so its size is the next request's offset.
	 */
	private ArrayList<TalkBean> mListTalk;
	/**
	 * footLoadingView holds either the progress footer or the empty-state view; footLastRecordView
	 * marks the end of the data.
	 */
	private LinearLayout footLoadingView, footLastRecordView;
	/**
	 * Set when the server reports haveData as "0"; scrolling and onResume then stop requesting.
	 */
	private boolean mIsLastPage = false;
	/**
	 * Guards against overlapping requests; cleared by both callbacks and by onPause.
	 */
	private boolean mLoadingStatus = false;

	public AttentionUsersFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for later callbacks; the casts to FriendsActivity throw ClassCastException under
		// any other host.
		mActvity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_nearest, container, false);
		return root;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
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
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.listview_frg_nearest);
		mPullRefreshListView.getRefreshableView()
				.setDividerHeight(0);
		// Reused when the view is recreated, so rows already loaded survive and paging resumes
		// from their count.
		if (mListTalk == null)
			mListTalk = new ArrayList<TalkBean>();
		mAdapter = new FriendsListAdapter(mActvity, mListTalk);
		addFootFirst();
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Fires only when scrolling has stopped, the last position (footer
						// included) is visible and the server has not reported the end.
						if (scrollState == SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() >= view.getCount() - 1
								&& !mIsLastPage)
							getAttentionUsersList();
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Footer taps are skipped so the position indexes mListTalk.
				if (view == footLastRecordView || view == footLoadingView)
					return;
				Intent intent = new Intent(mActvity,
						UserPersonalActivityVersion2.class);
				intent.putExtra("TalkBean", mListTalk.get(position));
				mActvity.startActivity(intent);
			}
		});
		// First page: begin is the current row count, 0 on a fresh fragment.
		getAttentionUsersList();
		
		
	}

	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onPageStart(AttentionUsersFragment.class.getSimpleName());
		// Runs after onActivityCreated, so mListTalk is set; mLoadingStatus blocks a duplicate of
		// the request just started there.
		if (mListTalk.isEmpty() && !mIsLastPage)
			getAttentionUsersList();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels requests tagged with this fragment's name; the flag is reset because a cancelled
		// request never reaches a callback.
		TuobaApplication.getInstance().cancelPendingRequests(
				"AttentionUsersFragment");
		mLoadingStatus = false;
		((FriendsActivity) mActvity).closeProgress();
	    MobclickAgent.onPageEnd(AttentionUsersFragment.class.getSimpleName());
	}

	/**
	 * Requests the next ten followed users and appends them; the callback then picks the footer.
	 */
	private void getAttentionUsersList() {
		if (mLoadingStatus)
			return;
		mLoadingStatus = true;
		((FriendsActivity) mActvity).createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token",
				SpUtils.get(mActvity, "token_key", "").toString());
		// Example: with 10 rows loaded the request asks for begin=10, size=10.
		params.put("begin", String.valueOf(mListTalk.size()));
		params.put("size", String.valueOf(10));
		// other_user is sent only when the host supplies a non-empty id, listing that user's
		// follows instead of the current user's.
		if (!TextUtils.isEmpty(((FriendsActivity) mActvity).getOtherUserId()))
			params.put("other_user", ((FriendsActivity) mActvity).getOtherUserId());
		String url = "https://www.appserver.example/tuoba/attentionuser/attentions";
		HttpUtils.startVolley(new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						((FriendsActivity) mActvity).closeProgress();
						mLoadingStatus = false;
						try {
							JSONObject jb = response.getJSONObject("data");
							if (jb.getString("haveData").equals("0"))
								mIsLastPage = true;
							JSONArray array = jb.getJSONArray("attentionUsers");
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								String speak_id = json.getString("speak_id");
								String talkContent = json
										.getString("speak_context");
								String nickName = json.getString("nick");
								String attentUserId = json
										.getString("attent_user");
								String icon_url = json.getString("photo");
								String speak_time_str = "";
								// speak_time_str is read only when speak_id is non-empty, so an
								// entry without a post does not need that field.
								if (!TextUtils.isEmpty(speak_id))
									speak_time_str = json
											.getString("speak_time_str");
								TalkBean bean = new TalkBean();
								bean.setId(speak_id);
								bean.setNickName(nickName);
								bean.setTalk_content(talkContent);
								bean.setIcon_url(icon_url);
								bean.setTalkerId(attentUserId);
								bean.setTime_string(speak_time_str);
								// Every entry comes from a follow list, so it is marked as
								// followed.
								bean.setIsAttented(1);
								mListTalk.add(bean);
							}
							// The old footer is always detached first; footLoadingView is then
							// null unless the empty case below refills it.
							removeFooterView();
							mAdapter.notifyDataSetChanged();
							// No rows at all: footLoadingView becomes the empty-state view, which
							// addFooterView attaches.
							if (mListTalk.size() == 0) {
								footLoadingView = (LinearLayout) LayoutInflater
										.from(mActvity).inflate(
												R.layout.empty_view, null);
								if (root != null)
									((TextView) footLoadingView
											.findViewById(R.id.tv_fgt_mine_empty_text))
											.setText(mActvity
													.getResources()
													.getString(
															R.string.empty_attent_users));
							}
							// Example: a last page bringing the total to 7 shows the end-of-data
							// footer; with zero rows the empty view is added; otherwise a new
							// progress footer is inflated and added.
							if (mIsLastPage && mListTalk.size() != 0)
								addFooterLastRecordView();
							else
								addFooterView();
						} catch (Exception e) {
							// Any parse failure stops the loop; rows already added remain, and the
							// flags were reset before parsing, so a later scroll retries.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						((FriendsActivity) mActvity).closeProgress();
						// Rows and mIsLastPage are untouched, so the same offset is requested
						// again on the next scroll or resume.
						mLoadingStatus = false;
						Toast.makeText(
								mActvity,
								VolleyErrorHelper.getMessage(error, mActvity),
								Toast.LENGTH_LONG).show();
					}
				}, params), "AttentionUsersFragment");
	}

	/**
	 * Adds a footer before setAdapter and then removes it, so the ListView wraps the adapter to
	 * accept footers added later.
	 */
	private void addFootFirst() {
		if (footLoadingView == null)
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity)
					.inflate(R.layout.groupon_progressbar, null);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView()
				.removeFooterView(footLoadingView);
	}

	private void addFooterLastRecordView() {
		if (footLastRecordView == null)
			footLastRecordView = (LinearLayout) LayoutInflater.from(mActvity)
					.inflate(R.layout.already_last_record, null);
		// Removal first keeps repeated responses from attaching this footer twice.
		mPullRefreshListView.getRefreshableView()
				.removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLastRecordView);
	}

	public void removeFooterView() {
		if (footLoadingView != null) {
			mPullRefreshListView.getRefreshableView()
					.removeFooterView(footLoadingView);
			// Nulling makes addFooterView inflate a fresh progress footer next time.
			footLoadingView = null;
		}
	}

	/**
	 * Attaches whatever footLoadingView holds, which may be the empty-state view.
	 */
	public void addFooterView() {
		if (footLoadingView == null)
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity)
					.inflate(R.layout.groupon_progressbar, null);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
	}

	/**
	 * Mirrors the user-visible hint each time the framework sets it; getVisibleStatus returns this
	 * value.
	 */
	private boolean isVisible = false;

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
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
		}
	}

}
