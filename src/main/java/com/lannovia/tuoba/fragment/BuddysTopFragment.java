/*
 * Shows a ranking list of users that it fetches by POST from a remote service, ten rows at a time,
 * in a pull-to-refresh list whose pull gestures are turned off. The first load runs once the
 * fragment is both resumed and visible to the user, from either onResume or setUserVisibleHint.
 * Later pages load when scrolling stops at the end of the list. mLoadingStatus prevents
 * overlapping requests, mIsLastPage ends paging, and after each response the footer rows are
 * swapped for a hint, an empty message or an end-of-list row.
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
 * 类描述：玩家排行榜
 */
public class BuddysTopFragment extends Fragment{

	/**
	 * Used as the Volley request tag, so onPause can cancel this fragment's pending requests.
	 */
	private static final String TAG = "BuddysTopFragment";
	
	/**
	 * Set only when a response reports haveData "0" and never cleared, so scroll-triggered loads
	 * stop for good after that.
	 */
	private boolean mIsLastPage = false;//标识是否已经取到最后一页了
	private boolean mLoadingStatus = false;//标识是否已经在连接服务器上获取资料了
	
	/**
	 * Cleared only by a successful response, so a failed first load is retried on the next resume
	 * or visibility change.
	 */
	private boolean mFirstLoading = true;
	private Activity mActvity;
	private TopListAdapter mAdapter;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Holds every row loaded so far; its size is also sent as the paging offset.
	 */
	private ArrayList<TopBean> mListTop;
	/**
	 * Reassigned in the success listener to either the loading hint or the empty view, so
	 * addFooterView adds whichever was inflated last.
	 */
	private LinearLayout footLoadingView;
	private LinearLayout footLastRecordView;
	
	private View root;
	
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
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(BuddysTopFragment.class.getSimpleName());
		// setUserVisibleHint handles the opposite order, where visibility arrives after the
		// fragment has already resumed.
		if(getUserVisibleHint() && mFirstLoading){
			getTopUsers();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A cancelled request delivers no callback, so the flag is reset here; otherwise
		// getTopUsers would stay blocked.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
		mLoadingStatus = false;
		((TopUserListActivity)mActvity).closeProgress();
		MobclickAgent.onPageEnd(BuddysTopFragment.class.getSimpleName());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mPullRefreshListView = (PullToRefreshListView) root.findViewById(R.id.listview_frg_nearest);
		mListTop = new ArrayList<TopBean>();
		mAdapter = new TopListAdapter(mActvity, mListTop, mPullRefreshListView);
		// Pull gestures are disabled, so the refresh listener below never fires; paging is driven
		// by the scroll listener instead.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		addFootFirst();
		
		mPullRefreshListView.getRefreshableView().setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// getCount includes footer rows, so this fires when the list settles with its
					// last row, or a footer, in view.
					if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= view.getCount() - 1 && !mIsLastPage){
						getTopUsers();
						// The request is asynchronous, so the size here is still the old count.
						// Example: after the first page (10 rows), the footer is re-added while
						// rows 10 to 19 load.
						if(mListTop.size() == 10){					
							removeFooterView();
							addFooterView();
						}
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		
				}
			}
		);
		
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				
			}
		});
				
	}
	
	private void getTopUsers(){
		if(!mLoadingStatus){
			// Set before the request is queued, so scroll events during the request do nothing
			// until a listener clears it.
			mLoadingStatus = true;
			((TopUserListActivity)mActvity).createLoadingDialog();
			Map<String,String> params = new HashMap<String, String>();
			params.put("token", SpUtils.get(mActvity, "token_key", "").toString());
			// Example: with 10 rows loaded, this requests begin "10", size "10", which is the
			// second page.
			params.put("begin", String.valueOf(mListTop.size()));
			params.put("size", String.valueOf(10));
			params.put("type", "2");
			HttpUtils.startVolley(new NormalPostRequest("https://www.app.example/service/user/topUserList", 
					new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					((TopUserListActivity)mActvity).closeProgress();
					mLoadingStatus = false;
					mFirstLoading = false;
					try {
						JSONObject jb = response.getJSONObject("data");
						// Rows in this last response are still parsed and appended below.
						if(jb.getString("haveData").equals("0")){
							mIsLastPage = true;
						}
						
						JSONArray array = jb.getJSONArray("users");
						for(int i=0;i< array.length();i++){
							JSONObject json = array.optJSONObject(i);
							String nickName = json.getString("nick");
							String userId = json.getString("id");
							String talkIcon = json.getString("photo");
							int recommendTimes = json.getInt("praise_amount");
							// Every row is marked as followed, whatever the server returns.
							int isAttention = 1;
							TopBean bean = new TopBean();
							bean.setId(userId);
							bean.setNickName(nickName);
							bean.setPhoto(talkIcon);
							bean.setIsAttention(isAttention);
							bean.setRecommendCounts(recommendTimes);
							mListTop.add(bean);
						}
						
						
						// The footer is removed first so the branches below never add the same
						// view twice.
						removeFooterView();
						mAdapter.notifyDataSetChanged();
		            	
		                // Only the first full page, with exactly 10 rows, gets a fresh hint
		                // footer: the spinner is hidden and the "get more" text is set.
		                if (mListTop.size() == 10 && !mIsLastPage) {			            	
		                	footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
			                footLoadingView.findViewById(R.id.progressBar).setVisibility(View.GONE);
			                TextView tv= (TextView) footLoadingView.findViewById(R.id.tv_loading_msg);
			            	tv.setText(getResources().getString(R.string.pull_to_get_more));
			            	mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
			            }else {			            	
		                	// With no rows at all, footLoadingView becomes the empty-message view,
		                	// and one of the addFooterView calls below shows it.
		                	if(mListTop.size() == 0){			                	
			                	footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.empty_view, null);
			                	if(root != null){
				                	TextView tv= (TextView) footLoadingView.findViewById(R.id.tv_fgt_mine_empty_text);
				                	tv.setText(mActvity.getResources().getString(R.string.empty_friends));			                		
			                	}
		                	}
		                	// Last page with rows gives the end-of-list row. In every other case
		                	// footLoadingView is added, which is the empty view when nothing was
		                	// loaded.
		                	if(mIsLastPage){
		                		if(mListTop.size() != 0){
		                			addFooterLastRecordView();
		                		}else{	
				                	addFooterView();			                			
		                		}
		                	}else {
		                		addFooterView();				                
		                	}			                	
		                }
						
						
					} catch (JSONException e) {
						// Both loading flags were already cleared above, so a later scroll or
						// resume can request again.
						e.printStackTrace();
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					((TopUserListActivity)mActvity).closeProgress();
					mLoadingStatus = false;
					// mFirstLoading stays true, so the next resume or visibility change retries
					// the first load.
					Toast.makeText(mActvity, VolleyErrorHelper.getMessage(error, mActvity), Toast.LENGTH_LONG).show();
				}
			}, params), TAG);
		}
	}
	
	/**
	 * 第一次添加footView
	 */
	private void addFootFirst(){
		if(footLoadingView == null){
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		// On older ListView versions, footers can only be added before setAdapter; adding and
		// removing one here lets footers be added later.
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
		mPullRefreshListView.setAdapter(mAdapter);
		mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
		
		mPullRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) { 
				// Footer rows are ignored; any other position is used directly as an index into
				// mListTop.
				if(view == footLastRecordView || view == footLoadingView)return;//foot 不可点击
				Intent intent = new Intent(mActvity, UserPersonalActivityVersion2.class);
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
	 * 添加最后一条footView
	 */
	private void addFooterLastRecordView(){
		if(footLastRecordView == null){
			footLastRecordView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.already_last_record, null);
		}
		// Removing first keeps the end-of-list row from appearing twice when this runs again.
		mPullRefreshListView.getRefreshableView().removeFooterView(footLastRecordView);
		mPullRefreshListView.getRefreshableView().addFooterView(footLastRecordView);		
	}
	
	/**
	 * 移除footerview
	 */
	public void removeFooterView(){
		// footLoadingView is null until something inflates it, and removal is skipped until then.
		if(footLoadingView!=null){
			mPullRefreshListView.getRefreshableView().removeFooterView(footLoadingView);
		}
	}
	
	/**
	 * 添加footerview
	 */
	public void addFooterView(){
		if(footLoadingView == null){
			footLoadingView = (LinearLayout) LayoutInflater.from(mActvity).inflate(R.layout.groupon_progressbar, null);
		}
		// No removal is done here, so callers must call removeFooterView first to avoid
		// duplicates.
		mPullRefreshListView.getRefreshableView().addFooterView(footLoadingView);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		boolean isVisible = getUserVisibleHint();
		// isResumed keeps a load from starting while the fragment is not running; onResume covers
		// that case later.
		if(isVisible && mFirstLoading && isResumed()){
			getTopUsers();
		}
	}

}
