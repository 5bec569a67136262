/*
 * Extends the chat library's conversation list with a home header showing the user's background
 * image, a praise count, a ranking and an admonish text, all loaded from the app server with
 * Volley when the fragment attaches. Header taps open other activities, or a popup that either
 * previews one of eight preset background URLs or starts a gallery pick and crop whose result is
 * uploaded and then saved as the user's background. The preset and upload paths both hand their
 * URL to modifyUserHomeBg through the mFileUrl field. Push callbacks and a local broadcast refresh
 * the praise count and the list. The host activity must be a MainActivity, since loading dialogs
 * and the unread label are reached through that cast.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.EaseMobHelper;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.AddMatchActivity;
import com.lannovia.tuoba.activity.ChatActivity;
import com.lannovia.tuoba.activity.MainActivity;
import com.lannovia.tuoba.activity.ModifyAdmonishActivity;
import com.lannovia.tuoba.activity.RecommendMeListActivity;
import com.lannovia.tuoba.activity.TopUserListActivity;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.interfaces.OnReceiveJpushListener;
import com.lannovia.tuoba.popupwindow.PopupwindowSelectHomeBg;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImageUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.MyLog;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.ScreenUtils;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.UploadUtil;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.easeui.ui.EaseConversationListFragment;
import com.easemob.util.NetUtils;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationListFragment extends EaseConversationListFragment implements View.OnClickListener, UploadUtil.OnUploadProcessListener, OnReceiveJpushListener{
	
	/**
	 * Filled by onConnectionDisconnected with one of two messages, chosen by whether any network
	 * is present.
	 */
	private TextView errorText;
	private Activity mActivity;
	/**
	 * Path of the cropped image, set after a successful crop and read by toUploadFile.
	 */
	private String mFilePath;
	/**
	 * Background URL to save: written by getHomeBgUrl for a preset or by onUploadDone with the
	 * uploaded file's URL, then read by modifyUserHomeBg both for the request and for displaying
	 * the image on success.
	 */
	private String mFileUrl;
	
	/**
	 * Created in onCreate and reused in onDestroy, so unregistering removes the same instance that
	 * was registered.
	 */
	private GroupCreateReceiver mReceiver;
	private IntentFilter mFilter;

	@Override
	protected void initView() {
		super.initView();
		View errorView = View.inflate(getActivity(), R.layout.em_chat_neterror_item, null);
		errorItemContainer.addView(errorView);
		errorText = (TextView) errorView.findViewById(R.id.tv_connect_errormsg);
		
		//顶部相关点击事件
        mTv_RecommendCount.setOnClickListener(this);
        // These header views and the two set in setUpView all route to onClick, which dispatches
        // by view id.
        mTv_GuysCount.setOnClickListener(this);
        ly_admonish.setOnClickListener(this);
	}
	
	
	 @Override  
	    public void onAttach(Activity activity) {  
	        super.onAttach(activity);
	        // mActivity must be assigned before the request starts, because the loading dialog and
	        // every callback use it; loading here runs before onCreate, once per attach.
	        this.mActivity = activity; 
	        //从服务器读取数据
	        getHomeDataFromServer();
	    }


	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initReceiver();
		// initReceiver must run first, since registration needs both mReceiver and mFilter; paired
		// with unregisterReceiver in onDestroy.
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mReceiver, mFilter);
		MyLog.d("------------------ConversationFragment registerReceiver");
	}
	
    private void initReceiver() {
		mReceiver = new GroupCreateReceiver();
		mFilter = new IntentFilter();
		mFilter.addAction("action_cmd_create_group");
	}
    
	@Override
	public void onDestroy() {
		super.onDestroy();
		LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mReceiver);
		//取消还未返回的个人资料请求，它的回调要用到已销毁的fragment
		TuobaApplication.getInstance().cancelPendingRequests("getuserinfo");
		//取消推送监听
		if (EaseMobHelper.onReceivJpushListener == this) {
			EaseMobHelper.onReceivJpushListener = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shows the cached admonish text, or the default string when nothing is cached; the server
		// load can replace both the text and the cache.
		mTv_target.setText(SpUtils.get(mActivity, "useradmonish_key", 
				getResources().getString(R.string.default_target_tuoba)).toString());
		// Paired with onPageEnd in onPause.
		MobclickAgent.onPageStart(ConversationListFragment.class.getSimpleName()); //统计页面
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(ConversationListFragment.class.getSimpleName()); 
	}
	
    /**
     * 从服务器获取最新信息
     */
	private void getHomeDataFromServer() {
		((MainActivity)mActivity).createLoadingDialog();
		// The loading dialog opened above is closed by the success, JSON error and network error
		// paths alike.
		Map<String,String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
        HttpUtils.startVolley(new NormalPostRequest("https://www.appserver.example/tuoba/checktoken/info", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				((MainActivity)mActivity).closeProgress();
				
				try {
					String ret = response.getString("status");
					// Status arrives as a string and is parsed; 1 fills the header, any other
					// value shows the server's message as a toast.
					switch (Integer.valueOf(ret)) {
						case 1:
							JSONObject user = response.getJSONObject("data").getJSONObject("user");
							//背景
							String home_bg_url = user.getString("background_img_url");
							// An empty URL falls back to the bundled first cover drawable.
							if (!TextUtils.isEmpty(home_bg_url)) {
								ImgLoaderMgr.getInstance(mActivity).display(mActivity, mImg_home_bg, 
										home_bg_url, 0, 0, 3, null, false);
							} else {
								mImg_home_bg.setImageResource(R.drawable.cover_01);
							}
							
							//推荐人数
							String tv_recommendCount = user.getString("praiseAmount");
							setPraiseCount(tv_recommendCount);
							//存储一下用户的oil总数
							SpUtils.put(mActivity, "oil_total_key", Integer.valueOf(tv_recommendCount));
							
							//帅人数
							String tv_guysCount = user.getString("ranking");
							String show_guysCount = String.format(getResources().getString(R.string.get_guyscount), tv_guysCount);
							
							//一次性显示整个字符串
							SpannableStringBuilder mGuysCount_SpannableStringBuilder = new SpannableStringBuilder(show_guysCount);
							// Colors from index 2 to the end of the formatted text, leaving the
							// first two characters plain; for a formatted string of length 7,
							// characters 2 through 6 are colored.
							mGuysCount_SpannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textview_foucs)), 
									2, show_guysCount.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
							mTv_GuysCount.setText(mGuysCount_SpannableStringBuilder);
							
							//警醒
							String target = user.getString("target");
							// An empty target leaves the text set in onResume and the cached value
							// unchanged.
							if (!TextUtils.isEmpty(target)) {
								mTv_target.setText(target);
								SpUtils.put(mActivity, "useradmonish_key", target);
							}
							break;
					
						default:
							String message = response.getString("message");
							ToastUtils.showToast(mActivity, message);
							break;
					}
				} catch (JSONException e) {
					((MainActivity)mActivity).closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				((MainActivity)mActivity).closeProgress();
				ToastUtils.showToast(mActivity, VolleyErrorHelper.getMessage(error, mActivity));
			}
		}, params), "getuserinfo");
	}
	
	/**
	 * 设置oils数量
	 * @param tv_recommendCount
	 */
	private void setPraiseCount(String tv_recommendCount ) {
		// Also called by onReceiveJpush, which shows a pushed total without a server call.
		String show_recommendCount = String.format(getResources().getString(R.string.get_recommendcount), tv_recommendCount);
         
        //一次性显示整个字符串
        SpannableStringBuilder mRecommendCount_SpannableStringBuilder = new SpannableStringBuilder(show_recommendCount); 
        // Same rule as the ranking text: index 2 through the end is colored.
        mRecommendCount_SpannableStringBuilder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textview_foucs)), 
        		2, show_recommendCount.length(), 
			     Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        mTv_RecommendCount.setText(mRecommendCount_SpannableStringBuilder);
	}
	
	@Override
	protected void setUpView() {
		super.setUpView();
		//拨开页面下拉
		registerForContextMenu(conversationListView.getPullRootView());
	    //设置推送监听
        EaseMobHelper.onReceivJpushListener = this;
		
		conversationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position is one higher than the index getItem expects, so position 1
				// opens the first conversation.
				EMConversation conversation = conversationListView.getItem(position-1);
				String username = conversation.getUserName();
				if (username.equals(EMChatManager.getInstance().getCurrentUser()))
					Toast.makeText(getActivity(), R.string.Cant_chat_with_yourself, Toast.LENGTH_SHORT).show();
				else {
					// start chat acitivity
					Intent intent = new Intent(getActivity(), ChatActivity.class);
					// Group conversations get chatType 3 for a chat room and 2 otherwise; single
					// chats carry no chatType extra.
					if(conversation.isGroup()){
						if(conversation.getType() == EMConversation.EMConversationType.ChatRoom){
							// it's chat room
							intent.putExtra("chatType", 3);
						}else{
							intent.putExtra("chatType", 2);
						}
						
					}
					intent.putExtra("userId", username);
					startActivity(intent);
				}
			}
		});
		
		//add_match 点击事件
		mImgBtn_add_match.setOnClickListener(this);
		// home bg 点击事件
		mImg_home_bg.setOnClickListener(this);
	}


	@Override
	protected void onConnectionDisconnected() {
		super.onConnectionDisconnected();
		// Separates a lost chat-server connection while the device is online from having no
		// network at all.
		if(NetUtils.hasNetwork(getActivity())){
			errorText.setText(R.string.can_not_connect_chat_server_connection);
		}else{
			errorText.setText(R.string.the_current_network);
		}
	}
	
	/**
	 * 显示选择背景图片的popupwindow
	 */
	private void initPopupWindow() {
		//初始化Popupwindow相关信息
	    View view = LayoutInflater.from(mActivity).inflate(R.layout.popupwindow_home_select_bg, null);
	    
	    // Full screen width and one third of the height; on a 1920-pixel-tall screen the popup is
	    // 640 pixels tall.
	    PopupwindowSelectHomeBg mHomeBgPopipWindow = new PopupwindowSelectHomeBg(mActivity, view, 
    		  ScreenUtils.getScreenWidth(mActivity), ScreenUtils.getScreenHeight(mActivity) / 3, true);
	    
	    //控制背景的亮暗
	    mHomeBgPopipWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				// Undoes the dimming applied right after the popup is shown.
				setActivityBgDarkOrLight(2);
			}
		});
	    mHomeBgPopipWindow.setAnimationStyle(R.style.AnimBottom);
	    mHomeBgPopipWindow.showAtLocation(mImgBtn_add_match, Gravity.BOTTOM, 0, 0);
	    mHomeBgPopipWindow.setOutsideTouchable(false);
	    //让背景变暗
	    setActivityBgDarkOrLight(1);
	    
	    //选择背景
	    mHomeBgPopipWindow.setItemClickedListener(new PopupwindowSelectHomeBg.ItemClickedListener() {
			@Override
			public void setHomeBg(int pos) {
				//加载网络图片
				ImgLoaderMgr.getInstance(mActivity).display(mActivity, mImg_home_bg, getHomeBgUrl(pos), 0, 0, 3, null, false);
			}
		});  

	    //从相册选取照片
	    mHomeBgPopipWindow.setFromGallaryListener(new PopupwindowSelectHomeBg.FromGallaryClickedListener() {
			
			@Override
			public void jumpToGallary() {
				// Result returns as Crop.REQUEST_PICK in onActivityResult.
				Crop.pickImage(mActivity);
			}
		});
	    
	    //取消和确认响应
	    mHomeBgPopipWindow.setCancelOkClickedListener(new PopupwindowSelectHomeBg.CancelOkClickedListener() {
			
			@Override
			public void uploadLoacalBgtoServer(int pos) {
			     //需要打开进度条
				((MainActivity)mActivity).createLoadingDialog();
				// The return value is dropped; the call matters because it sets mFileUrl, which
				// modifyUserHomeBg sends.
				getHomeBgUrl(pos);
				modifyUserHomeBg(pos);
			}
		});
	}
	//获取默认背景图片地址
	private String getHomeBgUrl(int pos) {
		// Positions 0 to 7 map to covers one to eight; any other value, such as -1 or 8, falls
		// back to the first cover. Every call overwrites mFileUrl.
		switch (pos) {
		case 0:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_01.png";
			break;
		case 1:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_02.png";
			break; 
		case 2:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_03.png";
			break;
		case 3:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_04.png";
			break;
		case 4:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_05.png";
			break;
		case 5:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_06.png";
			break;
		case 6:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_07.png";
			break;
		case 7:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_08.png";
			break;
		default:
			mFileUrl = "http://www.appserver.example/tuobaimgs/userphotos/defaultHomebg/cover_01.png";
			break;
		}
		return mFileUrl;
	}
	
	
	/**
	 * 剪切
	 * @param source
	 */
	private void beginCrop(Uri source) {
		// A fixed temp file, so each crop replaces the last; onActivityResult reads the same path
		// after REQUEST_CROP.
		File temFile = new File(TuobaConstant.CROP_PIC_TEMP_PATH + "talk_pic.png");
		Uri destination = Uri.fromFile(temFile);
		new Crop(source).setIsCrop(false).output(destination).setCropType(false).start(mActivity);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Crop.REQUEST_PICK:            //选取图片
			// A cancelled pick or crop does nothing and opens no dialog.
			if (resultCode == Activity.RESULT_OK) {
				beginCrop(data.getData());
			}
			break;

		case Crop.REQUEST_CROP:           //剪切图片
			if (resultCode == Activity.RESULT_OK) {
				((MainActivity)mActivity).createLoadingDialog();
				
				// The dialog opened above stays open until onUploadDone fails or the later save
				// request returns.
				mFilePath = ImageUtils.getSaveImage(TuobaConstant.CROP_PIC_TEMP_PATH + "talk_pic.png", TuobaConstant.SAVE_HOME_BG);
		        //上传文件
				toUploadFile();
			}
			break;
		}
	}

	/**
	 * 控制Activity的颜色
	 * @param operateType
	 */
	private void setActivityBgDarkOrLight(int operateType) {
		// Type 1 halves window alpha while the popup shows; type 2 restores alpha 1 and clears
		// dimAmount; any other value re-applies the attributes unchanged.
		WindowManager.LayoutParams lp = mActivity.getWindow().getAttributes(); 
	    switch (operateType) {
		case 1:
			lp.alpha = 0.5f;
			break;

		case 2:
			lp.alpha = 1.0f; 
			lp.dimAmount = 0f;
			break; 
		}
	    // The changed attributes take effect only once set back on the window.
	    mActivity.getWindow().setAttributes(lp);
	}
	
	@Override
	public void onClick(View view) {
		// Ids not listed here are ignored.
		switch (view.getId()) {
		case R.id.imageView:                           //设置主页背景
			initPopupWindow();
			break;
		case R.id.img_add_match:                       //加号匹配点击事件
			Intent intent = new Intent(mActivity,AddMatchActivity.class);
			startActivity(intent);
			break;
		case R.id.ly_user_admonish:                    //忠告
			Intent intent_admonish = new Intent(mActivity, ModifyAdmonishActivity.class);
			startActivity(intent_admonish);
			break;
		case R.id.tv_home_recommmends:
			Intent intent_recommend_list = new Intent(mActivity, RecommendMeListActivity.class);
			startActivity(intent_recommend_list);
			break;
		case R.id.tv_home_guys:	
			Intent intent_friends = new Intent(mActivity, TopUserListActivity.class);
			mActivity.startActivity(intent_friends);
			break;
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getActivity().getMenuInflater().inflate(R.menu.em_delete_message, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		boolean deleteMessage = false;
		// Only delete_conversation marks the event handled and asks for the messages to be deleted
		// along with the conversation.
		if (item.getItemId() == R.id.delete_conversation) {
			handled = true;
			deleteMessage = true;
		}
		// Same minus-one position offset as the item click handler.
		EMConversation tobeDeleteCons = conversationListView.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position-1);
		// 删除此会话
		EMChatManager.getInstance().deleteConversation(tobeDeleteCons.getUserName(), tobeDeleteCons.isGroup(), deleteMessage);
		// The list is reloaded and MainActivity's unread badge recomputed after the deletion.
		refresh();
		((MainActivity) getActivity()).updateUnreadLabel();
		return handled ? true : super.onContextItemSelected(item);
	}
	
	/**
	 * 更新背景图片
	 * @pos  位置
	 */
    private void modifyUserHomeBg(int pos) {
    	// pos is not read; the URL comes from mFileUrl, set just before each call by getHomeBgUrl
    	// or onUploadDone. Every call sends type "1".
    	Map<String,String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(mActivity, "token_key", "").toString());
        params.put("img_url", mFileUrl);
        params.put("type", "1");
        HttpUtils.startVolley(new NormalPostRequest("https://www.appserver.example/tuoba/checktoken/edituserphoto", new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				try {
					((MainActivity)mActivity).closeProgress();
					String ret = response.getString("status");
					switch (Integer.valueOf(ret)) {
					case 1:
						// On status 1 the saved URL is shown in the header, replacing any preview.
						ImgLoaderMgr.getInstance(mActivity).display(mActivity, mImg_home_bg, mFileUrl, 0, 0, 3, null, false);
						break;
					default:
						String message = response.getString("message");
						ToastUtils.showToast(mActivity, message);
						break;
					}
				} catch (JSONException e) {
					((MainActivity)mActivity).closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				((MainActivity)mActivity).closeProgress();
				ToastUtils.showToast(mActivity, VolleyErrorHelper.getMessage(error, mActivity));
			}
		}, params), "modifyuserhomebg");
    }
    
    //上传文件
    private void toUploadFile() {
    	String fileKey = "pic";
    	UploadUtil uploadUtil = UploadUtil.getInstance();
    	// The shared UploadUtil instance reports back to this fragment through onUploadDone,
    	// onUploadProcess and initUpload.
    	uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态

    	Map<String, String> params = new HashMap<String, String>();
    	params.put("token", SpUtils.get(mActivity, "token_key", "").toString());

    	// The file goes up as form field "pic" along with the token.
    	uploadUtil.uploadFile(mFilePath, fileKey, "https://www.appserver.example/tuoba/file/uploadPhoto", params);
    }
    
	@Override
	public void onUploadDone(int responseCode, String message) {
		// Code 1 means success and message carries the uploaded URL; any other code closes the
		// dialog and shows a failure toast.
		if (responseCode != 1) {
			((MainActivity)mActivity).closeProgress();
			ToastUtils.showToastByStringId(mActivity, R.string.upload_pic_failed);
		} else {
			mFileUrl = message;
			// The -1 is not read; the mFileUrl just set is what gets saved, and that request
			// closes the dialog.
			modifyUserHomeBg(-1);
		}
	}
	
	@Override
	public void onUploadProcess(int uploadSize) {
		
	}

	@Override
	public void initUpload(int fileSize) {
		
	}

	/*************** 推送监听*********************/
	@Override
	public void onReceiveJpush(int type, int totalCount) {
		// Only type 1 updates the header, formatting totalCount like a server-loaded count; other
		// types are ignored.
		if (type == 1) {
			setPraiseCount(String.valueOf(totalCount));
		}
	}
	
	@Override
	public void onReceiveJpushGroupCreate() {
		refresh();
	}
	
	/**
	 * Receives only the "action_cmd_create_group" action, through the local broadcast manager.
	 */
	class GroupCreateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(final Context ctx, final Intent intent) {
			if(intent.getAction().equals("action_cmd_create_group")){
					//收到建群cmd，重新加载群组数据并刷新
					reLoadGroupData();
					refresh();
					MyLog.d("ACTION_CMD_CREATE_GROUP  refresh");
			}
		}
	}

}
