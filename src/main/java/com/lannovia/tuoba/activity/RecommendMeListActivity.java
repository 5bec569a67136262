/*
 * Shows a paged list of users returned by the praiseUsers endpoint, turns each one into a
 * TalkBean, and opens that user's personal page when a row is tapped. onCreate builds the views
 * and requests the first page. Reaching the bottom of the list once scrolling stops requests the
 * next page, using the current list size as the offset. getDataList, the scroll listener and the
 * response handler share mListTalk, mIsLastPage and mLoadingStatus, and they swap footer views to
 * show a "more" hint, a "last record" marker or an empty message. onPause cancels requests tagged
 * with TAG and resets the loading flag.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.adapter.RecommendMeListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendMeListActivity extends BaseActivity {
	private static final String TAG = "RecommendMeListActivity";

	/**
	 * Backing list shared with the adapter. Rows are only ever appended here, so its size is also
	 * the "begin" offset sent for the next page.
	 */
	private ArrayList<TalkBean> mListTalk;
	private RecommendMeListAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Footer added once the server reports that no data is left; the item click handler ignores
	 * it.
	 */
	private LinearLayout footLastRecordView;
	/**
	 * Reused footer whose layout depends on which inflate last assigned it: the progress layout,
	 * the "pull to get more" layout, or the empty-list layout.
	 */
	private LinearLayout footLoadingView;
	/**
	 * Set when a response carries haveData "0" and never reset here; it stops any further loads
	 * triggered by scrolling.
	 */
	private boolean mIsLastPage = false;
	/**
	 * Blocks overlapping requests. It is set before a request is sent and cleared on response, on
	 * error and in onPause.
	 */
	private boolean mLoadingStatus = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend_me);
		initViews();
		getDataList();
	}

	private void initViews() {
		initCommonHead(true, "", false, getResources().getString(R.string.recommend_me), false, "", this);

		mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.listview_frg_nearest);
		mListTalk = new ArrayList<TalkBean>();
		mAdapter = new RecommendMeListAdapter(this, mListTalk,
				mPullRefreshListView);

		addFootFirst();
		// 设置下刷新
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullRefreshListView.getRefreshableView().setOnScrollListener(
				new AbsListView.OnScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// The last visible position counts the footer too. getDataList ignores
						// this call while a request is still in flight.
						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
								&& view.getLastVisiblePosition() >= view
										.getCount() - 1 && !mIsLastPage) {
							getDataList();
							// When exactly one full page of 10 rows is shown, footLoadingView is
							// detached and attached again before the next response arrives.
							if(mListTalk.size() == 10) {
								removeFooterView();
								addFooterView();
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
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Footer rows also fire item clicks, so they are filtered out by identity.
						// Passing the bean as an extra requires TalkBean to be Serializable or
						// Parcelable.
						if (view != footLastRecordView
								&& view != footLoadingView) {
							Intent intent = new Intent(
									RecommendMeListActivity.this,
									UserPersonalActivityVersion2.class);

							TalkBean tb = mListTalk.get(position);
							intent.putExtra("TalkBean", tb);

							startActivity(intent);
						}
					}
				});

	}
	@Override
	protected void onResume() {
		super.onResume();
		// Starts page statistics; the matching onPageEnd call is in onPause.
		MobclickAgent.onPageStart(RecommendMeListActivity.class.getSimpleName()); // 统计页面
	}
	/**
	 * 获取列表数据
	 */
	private void getDataList() {
		// Fetches at most one page at a time with a fixed size of 10. For example, after one full
		// page the request sends begin=10 and size=10. The token falls back to an empty string
		// when none is stored.
		if (!mLoadingStatus) {
			mLoadingStatus = true;
			createLoadingDialog();
			Map<String, String> params = new HashMap<String, String>();
			params.put("begin", String.valueOf(mListTalk.size()));
			params.put("token",
					SpUtils.get(this, "token_key", "").toString());
			params.put("size", String.valueOf(10));
			HttpUtils.startVolley(
					new NormalPostRequest("https://www.app-server.example/app/attentionuser/praiseUsers",
							new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									closeProgress();
									mLoadingStatus = false;
									try {
										JSONObject jb = response
												.getJSONObject("data");

										// The rows in a final response are still appended below;
										// this flag only stops later requests.
										if (jb.getString("haveData").equals("0")) {
											mIsLastPage = true;
										}

										// 获取个人图片地址的前缀
										String pre_address = jb
												.getString("userphotosDomainName");

										//设置推荐总数
										findViewById(R.id.tv_common_head_operate)
												.setVisibility(View.VISIBLE);

										// myPraiseAmount is formatted into get_recommendcount_top
										// and shown in the header's operate text view, which every
										// successful response makes visible.
										String show_recommendCount = String
												.format(getResources()
														.getString(
																R.string.get_recommendcount_top),
														jb.getString("myPraiseAmount"));
										((TextView) findViewById(R.id.tv_common_head_operate))
												.setText(show_recommendCount);

										// Photo paths are joined to the userphotosDomainName
										// prefix. A missing key in any element throws
										// JSONException. Rows added before that point stay in the
										// list, but the footer and notify steps below are skipped.
										JSONArray array = jb
												.getJSONArray("attentionUsers");
										for (int i = 0; i < array.length(); i++) {
											JSONObject json = array
													.optJSONObject(i);
											String userId = json
													.getString("id");
											String nickName = json
													.getString("nick");
											String adomnish = json
													.getString("target");

											// Both an empty target and the literal text "null" are
											// replaced by default_target.
											if (TextUtils.isEmpty(adomnish)
													|| adomnish.equals("null")) {
												adomnish = getResources()
														.getString(
																R.string.default_target);
											}
											String talkIcon = json
													.getString("photo");
											int isAttention = json
													.getInt("isAttention");

											TalkBean bean = new TalkBean();
											bean.setNickName(nickName);
											bean.setTalk_content(adomnish);
											bean.setIcon_url(pre_address
													+ talkIcon);
											bean.setIsAttented(isAttention);
											bean.setTalkerId(userId);

											mListTalk.add(bean);
										}
										removeFooterView();
										mAdapter.notifyDataSetChanged();

										//设置底部,获取时如果为10个则显示点击获取更多
										if (mListTalk.size() == 10
												&& !mIsLastPage) {
											footLoadingView = (LinearLayout) LayoutInflater
													.from(RecommendMeListActivity.this)
													.inflate(
															R.layout.groupon_progressbar,
															null);
											footLoadingView.findViewById(R.id.progressBar).setVisibility(View.GONE);
											((TextView) footLoadingView.findViewById(R.id.tv_loading_msg)).setText(getResources().getString(R.string.pull_to_get_more));
											mPullRefreshListView
													.getRefreshableView()
													.addFooterView(
															footLoadingView);
										} else {
											if (mListTalk.size() == 0) {
												footLoadingView = (LinearLayout) LayoutInflater
														.from(RecommendMeListActivity.this)
														.inflate(
																R.layout.empty_view,
																null);
												((TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text))
														.setText(getResources().getString(R.string.no_recommend_me));
											
											}
											if (mIsLastPage && mListTalk.size() != 0) {
												//没有更多了
												addFooterLastRecordView();
											} else {
												addFooterView();
											}
											
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									// No message is shown on failure. The next time scrolling
									// stops at the bottom, a new request is made.
									mLoadingStatus = false;
									closeProgress();
								}
							}, params), TAG);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Requests tagged with TAG are cancelled through the application. Clearing the flag lets a
		// later scroll send a fresh request.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		mLoadingStatus = false;
		closeProgress();
		MobclickAgent.onPageEnd(RecommendMeListActivity.class.getSimpleName()); // 统计页面
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Before API 19, ListView only accepts footers after setAdapter if one was added before it.
	 * The temporary add and remove makes the later footer calls legal.
	 */
	private void addFootFirst() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);

		mPullRefreshListView.getRefreshableView()
				.removeFooterView(footLoadingView);
	}

	/**
	 * Removing the footer first keeps it from being attached twice when several responses reach
	 * the last-page branch.
	 */
	private void addFooterLastRecordView() {
		if (footLastRecordView == null) {
			footLastRecordView = (LinearLayout) LayoutInflater.from(this)
					.inflate(R.layout.already_last_record, null);
		}
		mPullRefreshListView.getRefreshableView().removeFooterView(
				footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(
				footLastRecordView);
	}

	public void removeFooterView() {
		// Does nothing if no footer has been inflated yet.
		if (footLoadingView != null)
			mPullRefreshListView.getRefreshableView().removeFooterView(
					footLoadingView);
	}

	/**
	 * Adds footLoadingView without removing an existing copy, inflating the progress layout if
	 * none exists. The scroll listener and the response handler call removeFooterView first.
	 */
	public void addFooterView() {
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout) LayoutInflater.from(this).inflate(
					R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView()
				.addFooterView(footLoadingView);
	}
	@Override
	public void onClick(View v) {
		// The back arrow and the back text both close the screen.
		switch (v.getId()) {
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			finish();						
			break;
		}
	}
}
