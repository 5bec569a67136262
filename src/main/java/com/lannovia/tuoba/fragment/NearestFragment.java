/*
 * Shows a paged list of recent talks fetched by POST from the server and keeps it current through
 * three kinds of load. The first load starts on whichever comes later: the page becoming visible
 * or its list being built. Reaching the end of the list appends the next page, using the current
 * list size as the offset. Pulling down inserts newer talks at the top, keyed by the first item's
 * create_time. All loads go through getNearestTalk, which allows one request at a time and owns
 * the footer that shows loading, empty or end-of-list state. Other screens can patch a talk's
 * counts in place or force a reload.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.adapter.TalkListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.constant.TuobaConstant;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最新说说列表
 * 
 *
 */
public class NearestFragment extends Fragment implements View.OnClickListener {
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * The host must be a MainActivity, because the loading dialog is opened and closed by casting
	 * this reference.
	 */
	private Activity mActvity;
	private TalkListAdapter mAdapter;
	private ArrayList<TalkBean> mListTalk;
	private View root;

	/**
	 * Holds the progress footer, but once a response leaves the list empty it is replaced by the
	 * empty view, which is then added as the footer instead.
	 */
	private LinearLayout footLoadingView;
	private LinearLayout footLastRecordView;
	/**
	 * Set once a response reports haveData "0". While true, scrolling to the end of the list no
	 * longer requests another page. A reload clears it.
	 */
	private boolean mIsLastPage = false;

	private final static int GET_DATA_FIRST = 1;
	private final static int GET_DATA_UP = 2;
	private final static int GET_DATA_DOWN = 3;
	/**
	 * Guards getNearestTalk against overlapping requests. Both the success and the error listener
	 * clear it, and so do a pause and a reload, which cancel the request.
	 */
	private boolean mLoadingStatus = false;
	/**
	 * Mirrors the last user-visible hint, which pager fragments receive before and after their
	 * views exist.
	 */
	private boolean isVisible = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActvity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.fragment_nearest, container, false);
		return root;
	}

	private static final String TAG = "NearestFragment";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(NearestFragment.class.getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Requests are tagged with TAG, so this drops responses still pending when the page leaves
		// the screen. A cancelled request calls neither listener, so its loading flag and dialog
		// are cleared here and the next load can run.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		if (mLoadingStatus) {
			mLoadingStatus = false;
			((MainActivity) mActvity).closeProgress();
		}
		MobclickAgent.onPageEnd(NearestFragment.class.getSimpleName());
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
		
		// The list, its adapter and the listeners are built here rather than in onCreateView, so
		// any load must wait until this has run.
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.listview_frg_nearest);
		mListTalk = new ArrayList<TalkBean>();

		mAdapter = new TalkListAdapter(mActvity, mListTalk,mPullRefreshListView);
		addFootFirst();
		mPullRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// getCount includes footer rows, so this holds only when the last row, usually
					// the footer, is on screen; a position below count minus one means the user is
					// not at the end yet.
					if (view.getLastVisiblePosition() < view.getCount() - 1) {
					} else {
						if (!mIsLastPage) {
							getNearestTalk(GET_DATA_DOWN);
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getNearestTalk(GET_DATA_UP);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

			}
		});
		// The page may have been made visible before its list existed.
		if (isVisible) {
			getNearestTalk(GET_DATA_FIRST);
		}
	}

	/**
	 * A call that finds a load in progress is dropped; for a pull-down, the refresh indicator is
	 * still closed so the header does not spin forever.
	 */
	private void getNearestTalk(final int operation) {
		if (!mLoadingStatus) {
			mLoadingStatus = true;
		} else {
			if (operation == GET_DATA_UP) {
				mPullRefreshListView.onRefreshComplete();
			}
			return;
		}
		((MainActivity) mActvity).createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		switch (operation) {
		case GET_DATA_FIRST:
			params.put("scroll", "back");
			// The offset is the number of talks already held: with 20 loaded, the next page asks
			// from begin 20.
			params.put("begin", String.valueOf(mListTalk.size()));
			break;
		case GET_DATA_UP:
			params.put("scroll", "forward");
			// An empty list sends an empty create_time, since there is no newest item to compare
			// against.
			params.put("create_time", mListTalk.size() > 0 ? mListTalk.get(0).getTalk_time() : "");
			break;
		case GET_DATA_DOWN:
			params.put("scroll", "back");
			params.put("begin", String.valueOf(mListTalk.size()));
			break;
		default:
			break;
		}
		// The token is read from shared preferences on every request, defaulting to an empty
		// string when none was stored.
		params.put("token", SpUtils.get(mActvity, "token_key", "").toString());
		params.put("size", String.valueOf(TuobaConstant.LOAD_TALK_SIZE));

		NormalPostRequest request = new NormalPostRequest("https://www.server.example/tuoba/speak/recentlyList",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						((MainActivity) mActvity).closeProgress();
						// The flag and dialog are cleared before parsing, so a JSONException below
						// still leaves the fragment free to load again.
						mLoadingStatus = false;
						try {
							JSONObject jb = response.getJSONObject("data");
							// A missing data, haveData or speaks key throws, which skips every
							// list and footer update below.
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
								String talkIcon = json.getString("photo");
								String timeString = json.getString("time_str");
								// praise_num feeds the like status and praise_count the like
								// total, so the two are easy to swap by mistake.
								int recommendStatus = json.getInt("praise_num");
								int commentTimes = json.getInt("response_count");
								int recommendTimes = json.getInt("praise_count");
								int attention_num = json.getInt("attention_num");
								String talkerId = json.getString("talker_id");
								TalkBean bean = new TalkBean();
								bean.setComment_times(commentTimes);
								bean.setId(talkId);
								bean.setNickName(nickName);
								bean.setTime_card(timeCard);
								bean.setTalk_time(talkTime);
								bean.setTalk_content(talkContent);
								bean.setRecommend_times(recommendTimes);
								bean.setPic_url(picUrl);
								bean.setIcon_url(talkIcon);
								bean.setRecommendStatus(recommendStatus);
								bean.setTime_string(timeString);
								bean.setTalkerId(talkerId);
								bean.setIsAttented(attention_num);
								switch (operation) {
								case GET_DATA_FIRST:
									mListTalk.add(bean);
									break;
								case GET_DATA_UP:
									// Each new item goes to index 0 in array order, so a response
									// of A then B ends up as B, A above the old items.
									mListTalk.add(0, bean);
									break;
								case GET_DATA_DOWN:
									mListTalk.add(bean);
									break;
								default:
									break;
								}

							}
							// The old footer is removed first so that the one added below is the
							// only footer on the list.
							removeFooterView();
							if (operation == GET_DATA_UP) {
								mPullRefreshListView.onRefreshComplete();
							}
							mAdapter.notifyDataSetChanged();
							// When nothing has loaded at all, the empty view replaces the progress
							// footer; since the last-record branch needs a non-empty list,
							// addFooterView then shows the empty view.
							if (mListTalk.size()
									== 0) {
								footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(
										R.layout.empty_view, null);
								if (root != null){
									TextView tv=(TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text);
									tv.setText(mActvity.getResources().getString(R.string.no_talk));
								}
							}
							// Only a final page with talks gets the end-of-list footer; otherwise
							// the progress footer returns and the next scroll to the end triggers
							// another page.
							if (mIsLastPage && mListTalk.size() != 0) {
								addFooterLastRecordView();
							} else {
								addFooterView();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						mLoadingStatus = false;
						((MainActivity) mActvity).closeProgress();
						if (operation == GET_DATA_UP) {
							mPullRefreshListView.onRefreshComplete();
						}
						Toast.makeText(mActvity, VolleyErrorHelper.getMessage(error, mActvity), Toast.LENGTH_LONG)
								.show();
					}
				}, params);
		HttpUtils.startVolley(request, TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	/**
	 * On older Android versions a ListView accepts footers only if one was present when its
	 * adapter was set. Adding and then removing a footer around setAdapter lets later
	 * addFooterView calls work.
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
			footLastRecordView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.already_last_record,
					null);
		}
		// Removing first keeps the end-of-list footer from being added twice when several final
		// responses arrive.
		mPullRefreshListView.getRefreshableView().removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(footLastRecordView);
	}

	public void removeFooterView() {
		if (null != footLoadingView) {
			mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
		}
	}

	public void addFooterView() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}

		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
	}

	/**
	 * Clearing first resets the offset, so the reload starts from begin 0. A load still in flight
	 * is cancelled so that the reload runs.
	 */
	public void filterTalks() {
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		mLoadingStatus = false;
		mPullRefreshListView.onRefreshComplete();
		mListTalk.clear();
		mIsLastPage = false;
		mAdapter.notifyDataSetChanged();
		getNearestTalk(GET_DATA_FIRST);
	}

	/**
	 * Exposes the last visibility hint so the host can tell whether this tab is the one on screen.
	 */
	public boolean getVisibleStatus() {
		return isVisible;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getUserVisibleHint()) {
			isVisible = true;
		} else {
			isVisible = false;
		}
		// mListTalk is null until onActivityCreated, so an early hint is remembered and the load
		// happens there instead. Later hints load only when the list is still empty, so switching
		// tabs does not reload a filled list.
		if (isVisible && mListTalk != null && mListTalk.size() == 0) {
			getNearestTalk(GET_DATA_FIRST);
		}
	}

	/**
	 * 当点赞或者评论时，无需通知服务器刷新列表，只需根据返回状态，更新本地状态
	 * 
	 * @param bean
	 */
	public void flushTalkbeanStatus(TalkBean bean) {
		// Only the first talk with a matching id is patched, and only its comment count, like
		// count and like status change. The adapter is refreshed even when no id matches.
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

	public void flushAddNewTalkbean() {
		// The null check skips the reload before onActivityCreated has built the list, because
		// that first load will run anyway. After that it behaves like filterTalks.
		if (mListTalk != null) {
			TuobaApplication.getInstance().cancelPendingRequests(TAG);
			mLoadingStatus = false;
			mPullRefreshListView.onRefreshComplete();
			mListTalk.clear();
			mIsLastPage = false;
			mAdapter.notifyDataSetChanged();
			getNearestTalk(GET_DATA_FIRST);
		}
	}

}
