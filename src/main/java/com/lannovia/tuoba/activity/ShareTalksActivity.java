/*
 * Shows a group's posts page by page and lets the user share the group title, with every loaded
 * post, to a chosen platform. The group id, title and member names come from intent extras.
 * getGroupTalks requests the page that starts at the number of posts already loaded, appends the
 * parsed posts to the list behind the adapter, and sets a last-page flag that the scroll listener
 * checks before asking for more. A loading flag allows one request at a time, and queued requests
 * under the activity's tag are cancelled on destroy.
 */
package com.lannovia.tuoba.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.adapter.ShareTalkiListAdapter;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.popupwindow.PopupwindowShareUI;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 浏览群说说并分享
 */
public class ShareTalksActivity extends BaseActivity {

	private static final String TAG = "ShareTalksActivity";

	private TextView mTv_members;
	private ListView mListView;
	private Button mBtn_share;
	private ShareTalkiListAdapter mAdapter;
	private ArrayList<TalkBean> mListTalk;
	private PopupwindowShareUI mSharePopupwindow;

	private String mGroupId;// 环信群id
	private String mGroupTitle;
	private String mGroupMemberNicks;

	/**
	 * Set once the server reports haveData "0" and never cleared, so scrolling to the end then
	 * loads nothing more.
	 */
	private boolean mIsLastPage = false;
	/**
	 * True from sending until the response or the error callback, both of which reset it; it
	 * blocks a second overlapping request.
	 */
	private boolean mLoadingStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_talks);
		mGroupId = getIntent().getStringExtra("groupId");
		mGroupTitle = getIntent().getStringExtra("groupTitle");
		mGroupMemberNicks = getIntent().getStringExtra("groupMemberNicks");
		initViews();
		getGroupTalks();
	}

	private void initViews() {
		initCommonHead(true, "", false, mGroupTitle, false, "", this);
		mTv_members = (TextView) findViewById(R.id.tv_share_talks_members);
		mTv_members.setText(getResources().getString(R.string.share_talks_members, mGroupMemberNicks));

		mListView = (ListView) findViewById(R.id.listview_share_talks);
		mListTalk = new ArrayList<TalkBean>();
		mAdapter = new ShareTalkiListAdapter(this, mListTalk);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when scrolling has stopped on the last row. Example: with 20 rows, a
				// last visible position of 19 is at least 19, so the next page is requested.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& view.getLastVisiblePosition() >= view.getCount() - 1 && !mIsLastPage) {
					// 加载更多
					getGroupTalks();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		mBtn_share = (Button) findViewById(R.id.btn_share_talks_share);
		mBtn_share.setOnClickListener(this);
	}

	/**
	 * 获取群说说，从当前条数往后取
	 */
	private void getGroupTalks() {
		if (mLoadingStatus) {
			return;
		}
		mLoadingStatus = true;
		createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		// The token comes from stored preferences and defaults to an empty string when absent.
		params.put("token", SpUtils.get(this, "token_key", "").toString());
		params.put("groupId", mGroupId);
		// The offset is the current list size. Example: with 20 posts loaded, begin is "20", so
		// the next page continues after them.
		params.put("begin", String.valueOf(mListTalk.size()));
		params.put("size", String.valueOf(TuobaConstant.LOAD_TALK_SIZE));
		HttpUtils.startVolley(new NormalPostRequest("https://www.app-server.example/app/speak/queryListByGroup",
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// The dialog is closed and the flag cleared before parsing, so a JSON
						// error cannot leave either one stuck.
						closeProgress();
						mLoadingStatus = false;
						try {
							String ret = response.getString("status");
							// Status is compared as an integer; any value other than 1 shows the
							// server's message as a toast.
							switch (Integer.valueOf(ret)) {
							case 1:
								JSONObject jb = response.getJSONObject("data");
								// haveData为0表示没有更多
								if (jb.getString("haveData").equals("0")) {
									mIsLastPage = true;
								}
								JSONArray array = jb.getJSONArray("speaks");
								for (int i = 0; i < array.length(); i++) {
									JSONObject json = array.optJSONObject(i);
									TalkBean bean = new TalkBean();
									// A missing field throws JSONException, which ends parsing of
									// this response in the catch below.
									bean.setId(json.getString("id"));
									bean.setNickName(json.getString("nick"));
									bean.setTalk_content(json.getString("context"));
									bean.setPic_url(json.getString("img_url"));
									bean.setTalk_time(json.getString("create_time"));
									mListTalk.add(bean);
								}
								mAdapter.notifyDataSetChanged();
								break;
							default:
								String message = response.getString("message");
								ToastUtils.showToast(ShareTalksActivity.this, message);
								break;
							}
						} catch (JSONException e) {
							// Parse errors are only printed; the flags were already reset above,
							// so a later scroll can retry.
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						closeProgress();
						mLoadingStatus = false;
						ToastUtils.showToast(ShareTalksActivity.this, VolleyErrorHelper.getMessage(error, ShareTalksActivity.this));
					}
				}, params), TAG);
	}

	/**
	 * 把群名和群说说交给选中的平台
	 *
	 * @param platform 0;微信 1;微信朋友圈 2;QQ 3:微博
	 */
	private void shareTalks(int platform) {
		SHARE_MEDIA media;
		// Maps the popup's index to a platform: 0 and 1 go to the two WeChat targets, 2 goes to
		// QQ, and 3 or any other value goes to Sina.
		switch (platform) {
		case 0:
			media = SHARE_MEDIA.WEIXIN;
			break;
		case 1:
			media = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case 2:
			media = SHARE_MEDIA.QQ;
			break;
		default:
			media = SHARE_MEDIA.SINA;
			break;
		}
		// The text is the title followed by one line per loaded post in the form nick：content.
		// Example: title "T" and one post by A saying "hi" gives "T\nA：hi". Posts not yet loaded
		// are not included.
		StringBuilder sb = new StringBuilder(mGroupTitle);
		for (TalkBean bean : mListTalk) {
			sb.append("\n").append(bean.getNickName()).append("：").append(bean.getTalk_content());
		}
		new ShareAction(this).setPlatform(media).withTitle(mGroupTitle).withText(sb.toString()).share();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels requests still queued under TAG, the tag sent with each page request, so their
		// callbacks do not run for this finished screen.
		TuobaApplication.getInstance().cancelPendingRequests(TAG);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share_talks_share:
			// The popup is built once and reused; its listener passes the chosen platform index to
			// shareTalks.
			if (mSharePopupwindow == null) {
				mSharePopupwindow = new PopupwindowShareUI(this);
				mSharePopupwindow.setPlatFormClickedListener(new PopupwindowShareUI.PlatFormClickedListener() {
					@Override
					public void shareToPlatform(int platform) {
						shareTalks(platform);
					}
				});
			}
			mSharePopupwindow.show(mBtn_share);
			break;
		case R.id.img_common_head_back:
		case R.id.tv_common_head_back:
			finish();
			break;
		}
	}
}
