/*
 * Shows a paged ranking of users inside TopUserListActivity, fetching ten entries at a time from
 * the server and appending them to one list. onActivityCreated builds the list, adapter and
 * listeners and starts the first fetch; an idle scroll that reaches the bottom fetches the next
 * page, sending the current row count as the offset. getTopUsers, its response callbacks and the
 * lifecycle methods share mListTop, mIsLastPage and mLoadingStatus, and that flag keeps at most
 * one request in flight. Footer views show loading, more to load, end of data or an empty result,
 * and tapping a row opens that user's profile.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.TopUserListActivity;
import com.lannovia.tuoba.activity.UserPersonalActivityVersion2;
import com.lannovia.tuoba.adapter.TopListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.bean.TopBean;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.Utils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllUserTopFragment extends Fragment {
	private static final String TAG = "AllUserTopFragment";
	private Activity mActvity;
	private View root;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Rows backing mAdapter; pages are only appended, so its size doubles as the offset of the
	 * next request.
	 */
	private ArrayList<TopBean> mListTop;
	private TopListAdapter mAdapter;
	/**
	 * footLoadingView is reused for the loading, scroll-for-more and empty footers;
	 * footLastRecordView marks the end of the data.
	 */
	private LinearLayout footLastRecordView, footLoadingView;
	/**
	 * Set once the server reports haveData as "0"; from then on scrolling and onResume no longer
	 * request pages.
	 */
	private boolean mIsLastPage = false;
	/**
	 * True while a request is outstanding; getTopUsers returns early while set, and both callbacks
	 * and onPause clear it.
	 */
	private boolean mLoadingStatus = false;

	public AllUserTopFragment() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for later callbacks; the casts to TopUserListActivity throw ClassCastException if
		// another activity hosts this fragment.
		mActvity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_nearest, container, false);
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels requests queued under this fragment's tag, so no response touches the views
		// while paused; the flag is reset because a cancelled request never reaches a callback to
		// clear it.
		TuobaApplication.getInstance().cancelPendingRequests(
				"AllUserTopFragment");
		mLoadingStatus = false;
		((TopUserListActivity) mActvity).closeProgress();
	    MobclickAgent.onPageEnd(AllUserTopFragment.class.getSimpleName());
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    MobclickAgent.onPageStart(AllUserTopFragment.class.getSimpleName());
		// mListTop exists by now because onActivityCreated runs first; this refetches on return to
		// an empty list, and mLoadingStatus blocks a duplicate of the request onActivityCreated
		// already started.
		if (mListTop.isEmpty() && !mIsLastPage)
			getTopUsers();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mPullRefreshListView = (PullToRefreshListView) root
				.findViewById(R.id.listview_frg_nearest);		
		mListTop = new ArrayList<TopBean>();
		mAdapter = new TopListAdapter(mActvity, mListTop,
				mPullRefreshListView);
		// Pull gestures are off; paging is driven only by the scroll listener below.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.getRefreshableView().setDividerHeight(
				Utils.dp2px(mActvity, 1.0f));
		// Must run after mAdapter exists, since it installs the adapter on the list.
		addFootFirst();
		mPullRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
							// Triggers when the last position, footer included, is visible after
							// scrolling stops and more pages remain. If exactly ten rows are
							// loaded, the footer is swapped for a fresh loading footer while the
							// second page is fetched.
							if (view.getLastVisiblePosition() >= view.getCount() - 1
									&& !mIsLastPage) {
								getTopUsers();
								if (mListTop.size() == 10) {
									removeFooterView();
									addFooterView();
								}
							}

						}

					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

				});

		// First page: mListTop is empty, so the request asks for begin=0.
		getTopUsers();
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Footer taps are ignored so the position below always indexes a real row.
				if (view == footLastRecordView || view == footLoadingView)
					return;
				Intent intent = new Intent(mActvity,
						UserPersonalActivityVersion2.class);
				// The row is repackaged as a TalkBean because the profile screen reads that type
				// from the "TalkBean" extra.
				TopBean bean = mListTop.get(position);
				TalkBean talkBean = new TalkBean();
				talkBean.setTalkerId(bean.getId());
				talkBean.setNickName(bean.getNickName());
				talkBean.setIsAttented(bean.getIsAttention());
				talkBean.setIcon_url(bean.getPhoto());
				intent.putExtra("TalkBean", talkBean);
				mActvity.startActivity(intent);
			}
		});
	}

	/**
	 * Requests the next page and appends it to mListTop; the response callback then chooses the
	 * footer.
	 */
	private void getTopUsers() {
		if (mLoadingStatus)
			return;
		mLoadingStatus = true;
		((TopUserListActivity) mActvity).createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token",
				SpUtils.get(mActvity, "token_key", "").toString());
		// Example: with 20 rows loaded the request asks for begin=20, size=10.
		params.put("begin", String.valueOf(mListTop.size()));
		params.put("size", String.valueOf(10));
		params.put("type", "1");
		String url = "https://www.appserver.example/tuoba/user/topUserList";
		HttpUtils.startVolley(new NormalPostRequest(url,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						((TopUserListActivity) mActvity).closeProgress();
						mLoadingStatus = false;
						try {
							JSONObject jb = response.getJSONObject("data");
							// haveData "0" marks the last page, though the users array in this
							// response is still appended.
							if (jb.getString("haveData").equals("0"))
								mIsLastPage = true;
							JSONArray array = jb.getJSONArray("users");
							for (int i = 0; i < array.length(); i++) {
								JSONObject json = array.optJSONObject(i);
								// A missing field throws JSONException, caught below; rows already
								// added from this page stay in the list.
								String nickName = json.getString("nick");
								String userId = json.getString("id");
								String talkIcon = json.getString("photo");
								int recommendTimes = json
										.getInt("praise_amount");
								int isAttention = json.getInt("isAttention");
								TopBean bean = new TopBean();
								bean.setId(userId);
								bean.setNickName(nickName);
								bean.setIsAttention(isAttention);
								bean.setPhoto(talkIcon);
								bean.setRecommendCounts(recommendTimes);
								mListTop.add(bean);
							}
							// Refreshes the list before footers change, so new rows appear even if
							// footer work fails.
							mAdapter.notifyDataSetChanged();
							// Only after the first full page with more to come: a fresh footer
							// with its progress bar hidden prompts the user to scroll for more.
							if (mListTop.size() == 10
									&& !mIsLastPage) {
								footLoadingView = (LinearLayout) LayoutInflater
										.from(mActvity).inflate(
												R.layout.groupon_progressbar,
												null);
								footLoadingView
										.findViewById(R.id.progressBar)
										.setVisibility(View.GONE);
								((TextView) footLoadingView
										.findViewById(R.id.tv_loading_msg))
										.setText(getResources().getString(
												R.string.pull_to_get_more));
								mPullRefreshListView
										.getRefreshableView()
										.addFooterView(footLoadingView);
							} else {
								// Otherwise any loading footer is removed and nulled, so the code
								// below sees a null footLoadingView unless the empty case fills
								// it.
								removeFooterView();
								// Nothing loaded at all: footLoadingView becomes the empty-state
								// view, which addFooterView below attaches instead of a progress
								// bar.
								if (mListTop.size() == 0) {
									footLoadingView = (LinearLayout) LayoutInflater
											.from(mActvity).inflate(
													R.layout.empty_view, null);
									((TextView) footLoadingView
											.findViewById(R.id.tv_fgt_mine_empty_text))
											.setText(getResources()
													.getString(
															R.string.no_recommend_me));
								}
								// Example: a final page bringing the total to 14 rows shows the
								// end-of-data footer; with zero rows the empty view is shown; with
								// more pages left a new loading footer is inflated and added.
								if (mIsLastPage && mListTop.size() != 0)
									addFooterLastRecordView();
								else
									addFooterView();
							}
						} catch (JSONException e) {
							// On a parse error the flags are already reset, so the next scroll can
							// retry.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						((TopUserListActivity) mActvity).closeProgress();
						// The loaded rows and mIsLastPage are unchanged, so a later scroll or
						// resume requests the same offset again.
						mLoadingStatus = false;
						Toast.makeText(
								mActvity,
								VolleyErrorHelper.getMessage(error, mActvity),
								Toast.LENGTH_LONG).show();
					}
				}, params), "AllUserTopFragment");
	}

	/**
	 * Attaches a footer before setAdapter and then removes it, so the ListView wraps the adapter
	 * in one that accepts footers added after the adapter is set.
	 */
	private void addFootFirst() {
		if (footLoadingView == null)
			footLoadingView = (LinearLayout) LayoutInflater
					.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView()
				.removeFooterView(footLoadingView);
	}

	private void addFooterLastRecordView() {
		if (footLastRecordView == null)
			footLastRecordView = (LinearLayout) LayoutInflater
					.from(mActvity)
					.inflate(R.layout.already_last_record, null);
		// Removing first keeps the end-of-data footer from being attached twice when this runs on
		// repeated responses.
		mPullRefreshListView.getRefreshableView()
				.removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLastRecordView);
	}

	public void removeFooterView() {
		if (footLoadingView != null) {
			mPullRefreshListView.getRefreshableView()
					.removeFooterView(footLoadingView);
			// Nulling the reference makes addFooterView inflate a new progress footer next time.
			footLoadingView = null;
		}
	}

	/**
	 * Adds whatever footLoadingView holds, inflating a progress-bar footer only when it is null;
	 * in the empty case that is the empty-state view.
	 */
	public void addFooterView() {
		if (footLoadingView == null)
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity)
					.inflate(R.layout.groupon_progressbar, null);
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
	}

}
