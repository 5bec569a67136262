/*
 * Shows a pull-to-refresh list of talk items loaded page by page from a POST endpoint, for a
 * fragment hosted by MainActivity. onActivityCreated wires the list, adapter and listeners, then
 * starts the first load. Every load goes through getHotestTalk: it builds the paging parameters,
 * shows the host's progress dialog and queues a request tagged with TAG. The callbacks parse the
 * response into TalkBean objects, merge them into mListTalk and adjust the list footer.
 * mLoadingStatus allows only one request at a time, and mIsLastPage stops further paging until the
 * list is reloaded.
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

public class HotestVersion2Fragment extends Fragment implements View.OnClickListener{
	private View 					 root;
	private static final String 	 TAG = "HotestVersion2Fragment";
	private PullToRefreshListView	 mPullRefreshListView;
	/**
	 * Backing list shared with mAdapter, so every change to it must be followed by
	 * notifyDataSetChanged to reach the screen.
	 */
	private ArrayList<TalkBean>  	 mListTalk;
	private TalkListAdapter      	 mAdapter;
	private static final int GET_DATA_FIRST	 = 1;
	private static final int GET_DATA_UP	 = 2;
	private static final int GET_DATA_DOWN	 = 3;
	/**
	 * Set once the server reports haveData "0"; only filterTalks and flushTalkListView reset it.
	 */
	private boolean 				 mIsLastPage = false;
	/**
	 * Cast to MainActivity for the progress dialog calls, so the host activity must be a
	 * MainActivity.
	 */
	private Activity  mActvity;
	
	/**
	 * Holds the progress footer, or the empty-list view when a load leaves the list empty; null
	 * means no such footer is attached.
	 */
	private LinearLayout footLoadingView;
	private LinearLayout footLastRecordView;
	
	/**
	 * True while a request is in flight; getHotestTalk starts nothing new while it is set.
	 */
	private boolean mLoadingStatus = false;
	private boolean isVisible = false; // 判断是否处于可见状态
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActvity = activity;
		
	}
	
	@Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        	root = inflater.inflate(R.layout.fragment_nearest, container, false);
            return root;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(HotestVersion2Fragment.class.getSimpleName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels every queued request tagged with TAG, including a load started by getHotestTalk.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		if (mLoadingStatus) {
			//取消的请求不再回调，复位加载状态并关闭它打开的进度框
			mLoadingStatus = false;
			((MainActivity) mActvity).closeProgress();
		}
		MobclickAgent.onPageEnd(HotestVersion2Fragment.class.getSimpleName());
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

		//初始化下拉刷新
		mPullRefreshListView = (PullToRefreshListView)root.findViewById(R.id.listview_frg_nearest);
		mListTalk 		  = new ArrayList<TalkBean>();
		//设置适配器
		mAdapter = new TalkListAdapter(mActvity, mListTalk, mPullRefreshListView);
		// Must run before the first load so the adapter is set before any response reaches
		// notifyDataSetChanged.
		addFootFirst();
		//监听滚动
		mPullRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// getCount includes footer views, so reaching the progress footer at the bottom
				// counts as reaching the end.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
			            (view.getLastVisiblePosition()  >= view.getCount() - 1) && !mIsLastPage) {
					//加载更多
					getHotestTalk(GET_DATA_DOWN);
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		
		//下拉刷新
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				getHotestTalk(GET_DATA_UP);
			}

			// Left empty because paging is driven by the scroll listener, not by pulling up.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
			}
		});

		getHotestTalk(GET_DATA_FIRST);
	}
    

    /**
	 * 往后添加数据(获取)
	 * @param operation 1:首次加载 2:下拉刷新 3:加载更多
	 */
	private void getHotestTalk(final int operation) {

		if (!mLoadingStatus) {
			mLoadingStatus = true;
			((MainActivity) mActvity).createLoadingDialog();
			Map<String, String> params = new HashMap<String, String>();
			// First load and load-more both request the items after the ones already held; with 20
			// items held, begin is "20". Pull-down instead sends the first item's hot_count, or an
			// empty string when the list is empty.
			switch (operation) {
			case GET_DATA_FIRST:
				//从当前条数往后取
				params.put("scroll", "back");
				params.put("begin", String.valueOf(mListTalk.size()));
				break;
			case GET_DATA_UP:
				//下拉刷新时使用
				//本地不存在信息时，hot_count传空
				params.put("scroll", "forward");
				params.put("hot_count", mListTalk.size() > 0 ? mListTalk.get(0).getHot_count() : "");
				break;
			case GET_DATA_DOWN:
				//从当前条数往后取(加载更多时使用)
				params.put("scroll", "back");
				params.put("begin", String.valueOf(mListTalk.size()));
				break;
			default:
				break;
			}

			//登录后返回的token
			params.put("token", SpUtils.get(mActvity, "token_key", "").toString());
			params.put("size", String.valueOf(TuobaConstant.LOAD_TALK_SIZE));

			//请求过程终了
			Response.Listener<JSONObject> volleyCompletedListener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					//取消进度框
					((MainActivity) mActvity).closeProgress();
					// Cleared before parsing so the next load can start even if parsing throws.
					mLoadingStatus = false;
					try {
						JSONObject jb = response.getJSONObject("data");
						//haveData为0是数据全都加载不在有更多
						if (jb.getString("haveData").equals("0")) {
							mIsLastPage = true;
						}
						JSONArray array = jb.getJSONArray("speaks");
						for (int i=0; i<array.length(); i++) {
							// optJSONObject returns null for a non-object entry, and the getString
							// call below would then fail.
							JSONObject json = array.optJSONObject(i);
							
							//请求过来的数据
							String talkId       		= json.getString("id");
							String nickName 	 	 	= json.getString("nick");
							String timeCard	 		= json.getString("time_title");
							String picUrl 		= json.getString("img_url");
							String talkContent 		= json.getString("context");
							String talkTime	 		= json.getString("create_time");
							String hot_count				= json.getString("hot_count");
							String talkIcon			= json.getString("photo");
							String timeString 		= json.getString("time_str");
							int    recommendStatus    = json.getInt("praise_num");
							int    commentTimes 	 	= json.getInt("response_count");
							int	   recommendTimes = json.getInt("praise_count");
							String talkerId           = json.getString("talker_id");
							int    attention_num      = json.getInt("attention_num");

							//封装到bean中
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
							bean.setHot_count(hot_count);
							//添加到集合中
							switch (operation) {
							case GET_DATA_FIRST:
								//加载add到后
								mListTalk.add(bean);
								break;
							case GET_DATA_UP:
								// 下拉刷新，先比较，再add
								int size = mListTalk.size();
								for (int k=0; k<size; k++) {
									if (mListTalk.get(k).getId().equals(talkId)) {
										//下拉刷新add到前（先删除再add）
										mListTalk.remove(k);
										break;
									}
								}
								mListTalk.add(0, bean);
								break;
							case GET_DATA_DOWN:
								//加载更多add到后
								mListTalk.add(bean);
								break;
							default:
								break;
							}
						}

						//清除脚步
						removeFooterView();
						
						if (operation == GET_DATA_UP) {
							//下拉刷新停止
							mPullRefreshListView.onRefreshComplete();
						}
						
						mAdapter.notifyDataSetChanged();
						// With an empty list, footLoadingView is replaced by the empty-state view;
						// because the last-record branch needs a non-empty list, addFooterView
						// then attaches this empty view instead of a spinner.
						if (mListTalk.size() == 0) {
							footLoadingView = (LinearLayout)LayoutInflater.from(mActvity).
									inflate(R.layout.empty_view, null);
							if (root != null) {
								TextView textView = (TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text);
								textView.setText(mActvity.getResources().getString(R.string.no_talk));
							}
						}
						// A spinner footer stays attached whenever more pages may exist, which is
						// what the scroll listener reaches to trigger the next load.
						if (mIsLastPage && mListTalk.size() != 0) {
							//加脚步已经加载完毕
							addFooterLastRecordView();
						} else {
							addFooterView();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};

			//请求过程失败
			Response.ErrorListener volleyCompletedErrorListener = new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					//取消进度框
					((MainActivity) mActvity).closeProgress();
					mLoadingStatus = false;
					// The pull-to-refresh header keeps spinning until onRefreshComplete is called,
					// so both callbacks stop it for pull-down loads.
					if (operation == GET_DATA_UP) {
						//下拉刷新停止
						mPullRefreshListView.onRefreshComplete();
					}
					Toast.makeText(mActvity, VolleyErrorHelper.getMessage(error, mActvity), Toast.LENGTH_LONG).show();
				}
			};

			// POST请求
			NormalPostRequest request = new NormalPostRequest("https://www.talkservice.example/app/speak/hotList",
					volleyCompletedListener, volleyCompletedErrorListener, params);
			// 请求队列
			HttpUtils.startVolley(request, TAG);
		} else if (operation == GET_DATA_UP) {
			//正在加载时忽略下拉，下拉刷新停止
			mPullRefreshListView.onRefreshComplete();
		}
	}

	/**
	 * 第一次listview加载之前加一个空白
	 */
	private void addFootFirst() {
		// A footer added before setAdapter makes ListView wrap the adapter so that footers can
		// still be added after setAdapter. The temporary footer is removed at once, and
		// footLoadingView stays set for the next addFooterView call.
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout)LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
	}

	private void addFooterLastRecordView() {
		if (footLastRecordView == null) {
			footLastRecordView = (LinearLayout)LayoutInflater.from(mActvity).inflate(R.layout.already_last_record, null);
		}
		// Removing first keeps the last-record footer from being attached twice when several loads
		// end on the last page.
		mPullRefreshListView.getRefreshableView().removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(footLastRecordView);
	}
	
	/**
	 * 去除footLoadingVew
	 */
	public void removeFooterView() {
		// Nulling the field makes addFooterView inflate a new footer.
		if (footLoadingView != null) {
			mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
			footLoadingView = null;
		}
	}
	/**
	 * 添加footLoadingVew
	 */
	public void addFooterView() {
		// Reuses the current view, which after an empty result is the empty-state layout rather
		// than a spinner.
		if (footLoadingView == null) {
			footLoadingView = (LinearLayout)LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
	}
	
	/**
	 * Cancelled requests never call back, so the flag and refresh header are reset by hand before
	 * the list is cleared and loaded again from begin 0.
	 */
	public void filterTalks() {
		//取消进行中的请求，从头重新加载
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		mLoadingStatus = false;
		mPullRefreshListView.onRefreshComplete();
		mListTalk.clear();
		mIsLastPage = false;
		mAdapter.notifyDataSetChanged();
		getHotestTalk(GET_DATA_FIRST);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Mirrors the visibility hint into isVisible, which getVisibleStatus reports to callers.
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
	
	/**
	 * Copies the comment count, praise count and praise status from the given bean onto the first
	 * held item with the same id. Other fields stay as they are, and an unknown id changes nothing
	 * except a redraw.
	 */
	public void flushTalkbeanStatus(TalkBean bean) {
		int size = mListTalk.size();
		for (int i=0; i<size; i++) {
			if (mListTalk.get(i).getId().equals(bean.getId())) {
				mListTalk.get(i).setComment_times(bean.getComment_times());
				//更新bean中点赞状态
				mListTalk.get(i).setRecommend_times(bean.getRecommend_times());
				mListTalk.get(i).setRecommendStatus(bean.getRecommendStatus());
				break;
			}
		}
		//更新adapter
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 更新数据
	 */
	public void flushTalkListView() {
		//取消进行中的请求，从头重新加载
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		// Same reset as filterTalks: clear the in-flight flag, refresh header, list and last-page
		// state, then reload the first page.
		mLoadingStatus = false;
		mPullRefreshListView.onRefreshComplete();
		mListTalk.clear();
		mIsLastPage = false;
		mAdapter.notifyDataSetChanged();
		//重新获取热门说说数据
		getHotestTalk(GET_DATA_FIRST);
	}

}
