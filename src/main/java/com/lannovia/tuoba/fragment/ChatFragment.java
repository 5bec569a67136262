/*
 * A chat screen built on EaseChatFragment that adds group behaviour: a floating button to post a
 * talk, a non-cancelable self-introduction dialog, and an "ended group" panel. The
 * self-introduction is reported to the server and then marked in the local group table. The ended
 * panel appears from setUpView when the stored end time has passed, or when a local
 * "action_group_end" broadcast arrives. It then loads the member list, which fills a grid and a
 * nickname string that is handed on when browsing the group's talks. The fragment also supplies
 * chat rows for messages flagged is_talk_msg, and turns a bubble long press into a context-menu
 * activity whose copy or delete result is applied in onActivityResult.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.AddMatchActivity;
import com.lannovia.tuoba.activity.AddTalkActivityVersion3;
import com.lannovia.tuoba.activity.ChatActivity;
import com.lannovia.tuoba.activity.ContextMenuActivity;
import com.lannovia.tuoba.activity.GroupInfoActivity;
import com.lannovia.tuoba.activity.ShareTalksActivity;
import com.lannovia.tuoba.activity.UserPersonalActivityVersion2;
import com.lannovia.tuoba.adapter.GroupMemberGridAdapter;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.bean.UserBean;
import com.lannovia.tuoba.constant.ResPonseCodeConstant;
import com.lannovia.tuoba.chatrow.ChatRowTalk;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * chat fragment, 继承EaseChatFragment并做一些个性化修改 
 *
 */
public class ChatFragment extends EaseChatFragment implements EaseChatFragment.EaseChatFragmentListener, View.OnClickListener {
	private static final int REQUEST_CODE_GROUP_DETAIL = 13;//进群详情
	/**
	 * Request code for ContextMenuActivity; onActivityResult treats its result code 1 as copy and
	 * 2 as delete.
	 */
	private static final int REQUEST_CODE_CONTEXT_MENU = 14;
	/**
	 * Both talk row types are nonzero because the provider returns 0 for messages that should use
	 * the default rows.
	 */
	private static final int MESSAGE_TYPE_SENT_TALK = 1;
	private static final int MESSAGE_TYPE_RECV_TALK = 2;
	private GroupEndReceiver mReceiver;
	private IntentFilter mFilter;
	/**
	 * Member nicknames joined by "、" and rebuilt on every successful member-list response; it
	 * stays empty until then and is passed to ShareTalksActivity.
	 */
	private StringBuilder mSbGroupMemberNicks = new StringBuilder();
	/**
	 * Null until the member list loads; the grid click handler indexes it by the clicked position.
	 */
	private ArrayList<UserBean> mMemberList;
	private GridView mGridview;
	/**
	 * Loaded in setUpView from the local DAO by toChatUsername, for every chat type.
	 */
	private GroupBean mGroupBean;
	/**
	 * Set in onAttach and used as the Context throughout, including receiver registration in
	 * onCreate, so it depends on onAttach running before onCreate.
	 */
	private Activity mActivity;
	/**
	         * if it is chatBot
	 */
	private boolean isRobot;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
		// Registration here is paired with unregisterReceiver in onDestroy, using the same
		// receiver instance.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, mFilter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Page start here is paired with onPageEnd in onPause, under the same class-name key.
		MobclickAgent.onPageStart(ChatFragment.class.getSimpleName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ChatFragment.class.getSimpleName());
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
	}
	
	private void initReceiver() {
		mReceiver = new GroupEndReceiver();
		mFilter = new IntentFilter();
		// The same action string is checked again in GroupEndReceiver.onReceive.
		mFilter.addAction("action_group_end");
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	protected void setUpView() {
		setChatFragmentListener(this);
		// When chatType is 1 the floating talk button is hidden; for any other value it is shown
		// and its clicks go to onClick.
		if (chatType == 1) {
			mFloatShaiButton.setVisibility(View.GONE);
		} else {
			mFloatShaiButton.setVisibility(View.VISIBLE);
			mFloatShaiButton.setOnClickListener(this);
		}
		super.setUpView();
		
		//添加群聊 进群自我介绍
		mGroupBean =  TuobaApplication.getInstance().getMyDao().getGroupInfoById(toChatUsername);
		// In chatType 2, a stored self-intro value of 0 opens the introduction dialog each time
		// the view is set up.
		if (chatType == 2 && mGroupBean.getSelfIntro() == 0) {
			createPopupWindow();
		}
		
		//添加群结束后显示信息界面
		if (chatType == 2 && System.currentTimeMillis() >= TuobaApplication.getInstance().getMyDao().getGroupEndTimeByCid(toChatUsername)
				&& TuobaApplication.getInstance().getMyDao().getGroupEndTimeByCid(toChatUsername) != 0) {
			groupEnd(toChatUsername);
		}
		
		
	}

	private void createPopupWindow() {
		// The dialog is shown with the group id as its tag and is made non-cancelable, so it
		// cannot be dismissed by back press or an outside tap.
		SelfIntroduceInGroupDialogFragment dialog = new SelfIntroduceInGroupDialogFragment();
		dialog.show(mActivity.getFragmentManager(), toChatUsername);
		dialog.setCancelable(false);
		dialog.setmListener(new SelfIntroduceInGroupDialogFragment.SendIntroduceSuccessListener() {
			
			@Override
			public void refreshChatList() {
				// After the introduction is sent, the message list is refreshed first and then the
				// server is told the group has been greeted.
				refreshMessageList();
				
				//请求网络 修改群聊自我介绍状态
				sendHelloToServer();
			}
		});
		
	}

	/**
	 * 请求网络 修改群聊自我介绍状态
	 */
	private void sendHelloToServer() {
		Map<String, String> params = new HashMap<String, String>();
		// The request posts the group id and the stored login token.
		params.put("group_id", mGroupBean.getId());
		params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
		HttpUtils.startVolley(new NormalPostRequest("https://api.server.example/api/group/sayHello", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:
						// 自我介绍简单显示成功 ，界面未刷新
						ContentValues values = new ContentValues();
						// On status 1, self_introduce_in_group is set to "1" for this group id in
						// table_group_info; the on-screen view is not refreshed.
						values.put("self_introduce_in_group", "1");
						String[] args = {mGroupBean.getId()};
						TuobaApplication.getInstance().getMyDao().update("table_group_info", values, "_id=?", args);
						
						break;
					default:
						// Any other status shows the server's message text.
						String message = response.getString("message");
						ToastUtils.showToast(mActivity, message);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtils.showToast(mActivity, VolleyErrorHelper.getMessage(error, mActivity));
			}
		}, params), "sayHello");
	}

	/**
	 * 群结束后界面
	 */
	private void groupEnd(String groupId) {
		// The broadcast may name another group; the panel is built only when the id matches the
		// open conversation. setUpView also calls this method with toChatUsername.
		if (groupId.equals(toChatUsername)) {
			//隐藏输入区
			getView().findViewById(R.id.input_menu).setVisibility(View.GONE);
			//隐藏浮窗
			getView().findViewById(R.id.floatbutton_shai).setVisibility(View.GONE);
			//显示系列界面
			getView().findViewById(R.id.ly_group_end).setVisibility(View.VISIBLE);
			TextView groupEnd = (TextView) getView().findViewById(R.id.tv_group_end);
			// 群名高亮显示
			String groupEndText = String.format(getResources().getString(R.string.group_end_show_talk),
					EMGroupManager.getInstance().getGroup(toChatUsername).getGroupName());
			SpannableStringBuilder groupEndSpan = new SpannableStringBuilder(
					groupEndText);
			groupEndSpan.setSpan(
					new ForegroundColorSpan(getResources().getColor(R.color.textview_foucs)), 0,
					EMGroupManager.getInstance().getGroup(toChatUsername).getGroupName().length(),
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			groupEnd.setText(groupEndSpan);
			//加载点击效果
			getView().findViewById(R.id.btn_repeat_group).setOnClickListener(this);
			getView().findViewById(R.id.btn_view_group_talks).setOnClickListener(this);
			
			//gridview
			mGridview = (GridView) getView().findViewById(R.id.gridview_group_members_talks);
			mGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					Intent intent = new Intent(mActivity,
							UserPersonalActivityVersion2.class);
					// The position matches mMemberList because the grid adapter is built from that
					// same list in the same order.
					UserBean bean = mMemberList.get(position);
					TalkBean talkBean = new TalkBean();
					talkBean.setTalkerId(bean.getId());
					talkBean.setNickName(bean.getNickName());
					talkBean.setIsAttented(bean.getIsAttention());
					talkBean.setIcon_url(bean.getPhoto());
					intent.putExtra("TalkBean", talkBean);
					mActivity.startActivity(intent);
				}
			});
			// Members are fetched with mGroupBean's id, not with the groupId parameter.
			getGroupTalksByGroupId(mGroupBean.getId());
		}
		
	}
	/**
	 * 获取群成员列表
	 */
	private void getGroupTalksByGroupId(String groupId) {
		((ChatActivity) mActivity).createLoadingDialog();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
		params.put("group_id", groupId);
		params.put("type", "1");
		HttpUtils.startVolley(new NormalPostRequest("https://api.server.example/api/group/memberList", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:
						((ChatActivity) mActivity).closeProgress();
						JSONObject jb = response.getJSONObject("data");
						// The photo domain from the response is prefixed to each member's relative
						// photo path.
						String userPhotoPre = jb.getString("userPhotosDomainName");
						JSONArray array = jb.getJSONArray("memberList");
						mMemberList = new ArrayList<UserBean>();
						// The list and nickname string are replaced rather than appended to, so a
						// repeated response does not duplicate members.
						mSbGroupMemberNicks = new StringBuilder();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.optJSONObject(i);
							String user_id = json.getString("user_id");
							String nick = json.getString("nick");
							String photo = json.getString("photo");
							String speakCount = json.getString("speakCount");
							int isAttention = json.getInt("isAttention");

							UserBean bean = new UserBean();
							bean.setId(user_id);
							bean.setNickName(nick);
							bean.setPhoto(userPhotoPre + photo);
							bean.setTalkCount(speakCount);
							bean.setIsAttention(isAttention);
							
							mMemberList.add(bean);
							// Each nickname is followed by a separator, and the trailing one is
							// removed after the loop: "A" and "B" become "A、B、" and then "A、B".
							mSbGroupMemberNicks.append(nick).append("、");
						}
						// This guard skips deleteCharAt(-1) when the member array is empty.
						if (mSbGroupMemberNicks.length() > 0) {
							mSbGroupMemberNicks.deleteCharAt(mSbGroupMemberNicks.length() - 1);
						}
						
						GroupMemberGridAdapter mAdapter = new GroupMemberGridAdapter(mActivity, mMemberList, 2);
						mGridview.setAdapter(mAdapter);
						
						break;

					default:
						((ChatActivity) mActivity).closeProgress();
						String message = response.getString("message");
						ToastUtils.showToast(mActivity, message);
						break;
					}
				} catch (JSONException e) {
					((ChatActivity) mActivity).closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				((ChatActivity) mActivity).closeProgress();
				ToastUtils.showToast(mActivity, VolleyErrorHelper.getMessage(error, mActivity));
			}
		}, params), "getGroupTalksByGroupId");
	}
	
	@Override
	protected void registerExtendMenuItem() {
		//use the menu in base class
		super.registerExtendMenuItem();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles results from the long-press context menu started in onMessageBubbleLongClick.
		if (requestCode == REQUEST_CODE_CONTEXT_MENU) {
			switch (resultCode) {
			case 1: // 复制消息
				// The message body is cast to TextMessageBody before its text is copied.
				clipboard.setText(((TextMessageBody) contextMenuMessage.getBody()).getMessage());
				break;
			case 2: // 删除消息
				// The message is removed from the conversation first, and then the list is
				// refreshed so the row disappears.
				conversation.removeMessage(contextMenuMessage.getMsgId());
				messageList.refresh();
				break;

			default:
				break;
			}
		}

		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// After a talk is posted, the chat is refreshed and "action_flush_talks" is broadcast
			// locally so talk lists elsewhere reload.
			case ResPonseCodeConstant.REQUEST_CODE_ADD_TALK_SUC:
				refreshMessageList();
				// 刷新我的说说列表
				Intent intent = new Intent();
				intent.setAction("action_flush_talks");
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);

				break;

			default:
				break;
			}
		}
	}
	@Override
	public void onSetMessageAttributes(EMMessage message) {
		// The robot attribute is added to outgoing messages only when isRobot is true.
		if(isRobot){
			//设置消息扩展属性
			message.setAttribute("em_robot_message", isRobot);
		}
	}
	@Override
	public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
		return new CustomChatRowProvider();
	}

	@Override
	public void onEnterToChatDetails() {
		// Details open only for chatType 2; if the group manager has no group with this id, a
		// toast is shown instead.
		if (chatType == 2) {
			EMGroup group = EMGroupManager.getInstance().getGroup(toChatUsername);
			if (group == null) {
				Toast.makeText(mActivity, R.string.gorup_not_found, Toast.LENGTH_SHORT).show();
				return;
			}
			startActivity(new Intent(mActivity, GroupInfoActivity.class).putExtra("groupId", toChatUsername));
		}
	}

	@Override
	public void onAvatarClick(String username) {
		//点击头像
		if (!username.equals(SpUtils.get(mActivity, "userid_key", "").toString())) {
			Intent intent = new Intent(mActivity, UserPersonalActivityVersion2.class);
			UserBean user = TuobaApplication.getInstance().getMyDao().getUserInfoById(username); 
			TalkBean talkBean = new TalkBean();
			talkBean.setTalkerId(username);
			talkBean.setNickName(user.getNickName());
			// The stored followed ids are comma-separated, and a leading comma is added so that
			// ",id," matches whole ids only. For example, with a stored value of "12,345,", user
			// "34" gives 0 and user "345" gives 1.
			talkBean.setIsAttented(("," + SpUtils.get(mActivity, "attend_user_ids_key", "").toString()).contains("," + username + ",") ? 1 : 0);
			talkBean.setIcon_url(user.getPhoto());
			intent.putExtra("TalkBean", talkBean);
			startActivity(intent);
		}
	}

	@Override
	public boolean onMessageBubbleClick(EMMessage message) {
		//消息框点击事件，demo这里不做覆盖，如需覆盖，return true
		return false;
	}

	@Override
	public void onMessageBubbleLongClick(EMMessage message) {
		//消息框长按
		startActivityForResult((new Intent(mActivity, ContextMenuActivity.class)).putExtra("message", message), REQUEST_CODE_CONTEXT_MENU);
	}

	@Override
	public boolean onExtendMenuItemClick(int itemId, View view) {
		//不拦截listener，保留EaseChatFragment中的点击事件处理
		return false;
	}
	
	/**
	 * chat row provider
	 *
	 */
	private final class CustomChatRowProvider implements EaseCustomChatRowProvider {
		@Override
		public int getCustomChatRowTypeCount() {
			//自定义chatrow类型：发送的说说+接收的说说
			return 2;
		}

		@Override
		public int getCustomChatRowType(EMMessage message) {
			//说说消息按收发方向区分类型
			if (message.getType() == EMMessage.Type.TXT && message.getBooleanAttribute("is_talk_msg", false)) {
				return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TALK : MESSAGE_TYPE_SENT_TALK;
			}
			return 0;
		}
		
		@Override
		public EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
			//说说消息使用说说chatrow
			if (message.getType() == EMMessage.Type.TXT && message.getBooleanAttribute("is_talk_msg", false)) {
				return new ChatRowTalk(mActivity, message, position, adapter);
			}
			// Null leaves the message to the default chat row.
			return null;
		}

	}
	
	//GroupEnd_Receiver 接收群结束广播
			class GroupEndReceiver extends BroadcastReceiver{

				@Override
				public void onReceive(Context ctx, Intent intent) {
					if (intent.getAction().equals("action_group_end")) {
						String groupId = intent.getStringExtra("groupId");
						groupEnd(groupId);
					}
				}
				
			}
			
			@Override
			public void onClick(View v) {
				switch (v.getId()) {

				// The floating button opens the add-talk screen for this group. It is started from
				// the host activity with REQUEST_CODE_ADD_TALK_SUC.
				case R.id.floatbutton_shai:
					Intent intent = new Intent(mActivity, AddTalkActivityVersion3.class);
					intent.putExtra("groupId", toChatUsername);
					mActivity.startActivityForResult(intent, ResPonseCodeConstant.REQUEST_CODE_ADD_TALK_SUC);
					break;
				case R.id.btn_repeat_group:
					//再约一次
					Intent intent_repeat = new Intent(mActivity, AddMatchActivity.class);
					mActivity.startActivity(intent_repeat);
					mActivity.finish();
					break;
				case R.id.btn_view_group_talks:
					//浏览说说
					Intent intent_view_talks = new Intent(mActivity, ShareTalksActivity.class);
					intent_view_talks.putExtra("groupId", toChatUsername);
					// The nickname string is empty if the member list has not loaded yet.
					intent_view_talks.putExtra("groupTitle", EMGroupManager.getInstance().getGroup(toChatUsername).getGroupName());
					intent_view_talks.putExtra("groupMemberNicks", mSbGroupMemberNicks.toString());
					mActivity.startActivity(intent_view_talks);
					break;
				default:
					break;
				}
			}
}
