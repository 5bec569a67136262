/*
 * Lets the user write a post for a group, with an optional picture, publish it to the server and
 * then announce it in the group chat. A picture is chosen through a bottom popup, and
 * onActivityResult uploads the cropped file. The upload callback stores the returned URL in
 * mFileUrl, which then decides what a picture tap does and whether img_url is sent. The Done
 * action runs sendTalk, whose success hands the server's speak_id to sendMsgInGroup. Only a
 * successful chat send closes the progress dialog, sets RESULT_OK and finishes.
 */
package com.lannovia.tuoba.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.constant.ResPonseCodeConstant;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.popupwindow.PopupWindowSelectUserIcon;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImageUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.ScreenUtils;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.soundcloud.android.crop.Crop;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTalkActivityVersion3 extends BaseActivity
{
	private EditText mEd_talk;
	private ImageView mImg_pic_clear;
	private ImageView mImg_add_pic;
	private PopupWindowSelectUserIcon	mSelectPicPopupWindow;															//创建一个自定义对话框，用来显示选择图片窗口
	/**
	 * Null or empty means no picture. In that case a picture tap opens the picker, the post omits
	 * img_url and the chat message carries an empty talk_img.
	 */
	private String mFileUrl;                    //上传成功后得到的图片url

	//得到自定义对话框中显示的文件路径,这个是保存到sd卡之后的文件路径
	private String mFilePath;

	/**
	 * Read from the groupId intent extra. It is used to look up the group record through the DAO
	 * for the post, and as the chat message's receipt.
	 */
	private String mGroupId;

	private static final String TAG = "AddTalkActivityVersion3";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addtalk_version3);
		initViews();
	}
	private void initViews(){
		// The header's back and operate views are handled by the ids in onClick below, with this
		// activity passed as the listener.
		initCommonHead(false, getResources().getString(R.string.done), false, getResources().getString(R.string.show_talk), false, "", this);
		mEd_talk = (EditText) findViewById(R.id.ed_addtalkactivity_input_version3);
		mGroupId = getIntent().getStringExtra("groupId");
		mImg_pic_clear = (ImageView) findViewById(R.id.img_addtalkactivity_talk_pic_clear);
		mImg_pic_clear.setOnClickListener(this);
		mImg_add_pic = (ImageView) findViewById(R.id.img_addtalkactivity_talk_pic_version3);
		mImg_add_pic.setOnClickListener(this);
		mEd_talk.requestFocus();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(AddTalkActivityVersion3.class.getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(AddTalkActivityVersion3.class.getSimpleName());
	}
	

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	

	/**
	 * Builds a new popup on every call, that is, on each picture tap while no picture is set. The
	 * popup is full screen width, a third of the screen high, and shown at the bottom.
	 */
	private void initSelectPicPopupWindow(){
		View popupWindowView = LayoutInflater.from(AddTalkActivityVersion3.this).inflate(R.layout
				.popupwindow_select_pic_from_layout, null);

		mSelectPicPopupWindow = new PopupWindowSelectUserIcon(AddTalkActivityVersion3.this,
				popupWindowView, ScreenUtils.getScreenWidth(AddTalkActivityVersion3.this), ScreenUtils
				.getScreenHeight(AddTalkActivityVersion3.this) / 3, true);
		mSelectPicPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mSelectPicPopupWindow.setAnimationStyle(R.style.AnimBottom);
		mSelectPicPopupWindow.showAtLocation(mEd_talk, Gravity.BOTTOM, 0, 0);

		// Dismissing the popup undoes the dimming that onClick applies through
		// setActivityBgDarkOrLight(1).
		mSelectPicPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				setActivityBgDarkOrLight(2);
			}
		});

		// The result is applied on the UI thread. It is accepted only when the tag equals this
		// class's simple name, which is the tag passed to toUploadFile in onActivityResult, and
		// the code is 1; the message is then the picture URL. Either way, closeProgress dismisses
		// the dialog opened for the crop.
		mSelectPicPopupWindow.setFileUpLoadSuccessListener(new PopupWindowSelectUserIcon.FileUpLoadSuccessListener() {
			@Override
			public void uploadFileSuccess(final int responseCode, final String message, final String mUploadFileTag) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(mUploadFileTag.equals(AddTalkActivityVersion3.class.getSimpleName()) && responseCode == 1) {
							mFileUrl = message;
							setImgBgAfterUploadTalkPic();
						} else {
							ToastUtils.showToastByStringId(AddTalkActivityVersion3.this, R.string.upload_pic_failed);
						}
						closeProgress();
					}
				});
			}
		});
	}

	//这是一个用来调整activity页面的背景是深色的还是浅色的, 1 变暗, 2 恢复
	private void setActivityBgDarkOrLight(int operateType){
		// Type 1 sets window alpha to 0.5 to dim the page behind the popup. Type 2 restores alpha
		// 1.0 and zeroes dimAmount. Any other value reapplies the attributes unchanged.
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		switch (operateType){
			case 1:
				params.alpha = 0.5F;
				break;
			case 2:
				params.alpha = 1.0F;
				params.dimAmount = 0.0F;
				break;
		}
		getWindow().setAttributes(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored. The camera and gallery results are passed to the
		// popup. The crop result loads the saved image and uploads it under this class's tag.
		if(resultCode==RESULT_OK) {
			switch (requestCode) {
				case ResPonseCodeConstant.REQUEST_CODE_FROM_CAMERA:
					// mSelectPicPopupWindow is set only once the popup has been shown, so these
					// results are expected to follow a picture tap.
					mSelectPicPopupWindow.onActivityResult(requestCode, resultCode, data, false);
					break;
				case Crop.REQUEST_PICK:
					mSelectPicPopupWindow.onActivityResult(requestCode, resultCode, data, false);
					break;
				case Crop.REQUEST_CROP:

					// The upload listener closes this dialog.
					createLoadingDialog();                                                 //先弹出一个加载的动画
					// Passes the crop temp file user_icon.png and the talk-picture location to
					// ImageUtils; the returned path is the file that gets uploaded.
					mFilePath = ImageUtils.getSaveImage(TuobaConstant.CROP_PIC_TEMP_PATH + "user_icon.png", TuobaConstant.SAVE_TALK_PIC);

					// This tag must equal the one checked in the upload listener, or the upload is
					// treated as failed.
					mSelectPicPopupWindow.toUploadFile(mFilePath, AddTalkActivityVersion3.class
							.getSimpleName(), 1);
					break;
			}
		}
	}

	/**
	 * Shows the uploaded URL in the add-picture view and reveals the clear button. From then on, a
	 * picture tap opens the viewer instead of the picker.
	 */
	private void setImgBgAfterUploadTalkPic(){
		ImgLoaderMgr.getInstance(AddTalkActivityVersion3.this).display(AddTalkActivityVersion3.this, mImg_add_pic, mFileUrl, 0, 0,
				3, null, false);
		mImg_pic_clear.setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.img_addtalkactivity_talk_pic_version3:
				Utils.hideSoftKeyBoard(AddTalkActivityVersion3.this);


				// With no picture yet, the tap opens the picker and dims the page. Once mFileUrl
				// is set, it opens ViewImageActivity with the URL under picUrl.
				if(TextUtils.isEmpty(mFileUrl)){
					initSelectPicPopupWindow();
					setActivityBgDarkOrLight(1);
				}else{
					Intent picIntent = new Intent(AddTalkActivityVersion3.this, ViewImageActivity.class);
					picIntent.putExtra("picUrl", mFileUrl);
					startActivity(picIntent);
				}
				break;
			case R.id.img_addtalkactivity_talk_pic_clear:
				// Clearing the URL sends the next picture tap back to the picker, drops img_url
				// from the next post and leaves talk_img empty. The icon is reset to ic_add.
				mFileUrl = null;
				mImg_pic_clear.setVisibility(View.GONE);
				mImg_add_pic.setImageResource(R.drawable.ic_add);
				break;

			case R.id.img_common_head_back:
			case R.id.tv_common_head_back:
				finish();
				break;
			case R.id.tv_common_head_operate:
				//先把说说发送到服务器，成功后再在群聊中发送一条消息
				if(Utils.isFastDoubleClick()){
					ToastUtils.showToast(AddTalkActivityVersion3.this, getResources().getString(R.string.not_too_fast_click));
					return;
				}
				sendTalk();
				break;
		}
	}

	private void sendTalk(){
		// Only empty text is rejected; whitespace-only text passes TextUtils.isEmpty and is
		// posted.
		if(TextUtils.isEmpty(mEd_talk.getText().toString())){
			ToastUtils.showToastByStringId(AddTalkActivityVersion3.this, R.string.talk_not_null);
			return;
		}
		Utils.hideSoftKeyBoard(AddTalkActivityVersion3.this);

		createLoadingDialog();                                //弹出一个加载对话框

		Map<String, String> params = new HashMap<String, String>();     //创建一个Map用作传递参数
		//填充参数
		params.put("token", SpUtils.get(AddTalkActivityVersion3.this, "token_key", "").toString());
		params.put("title_id", "aa");
		// groupId is the id from the DAO's group record for mGroupId, not the intent extra itself.
		params.put("groupId",TuobaApplication.getInstance().getMyDao().getGroupInfoById(mGroupId).getId());
		params.put("context", mEd_talk.getText().toString());
		params.put("operation", String.valueOf(1));
		// img_url is sent only when a picture has been uploaded.
		if(!TextUtils.isEmpty(mFileUrl)) {
			params.put("img_url", mFileUrl);
		}

		//新建一个volley请求
		NormalPostRequest volleyRequest = new NormalPostRequest("https://www.server.example/api/speak/create", new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					//解析json
					String ret = response.getString("status");

					// On status 1 the progress dialog stays open, and sendMsgInGroup closes it
					// after the chat send. Status 101 and any other value close it and toast the
					// server's message; for example, "101" leaves the user on this screen with
					// that text.
					switch (Integer.valueOf(ret)) {
						case 1:
							String speak_id = response.getJSONObject("data").getString("speak_id");

							sendMsgInGroup(speak_id);
							break;
						case 101:
							closeProgress();
							ToastUtils.showToast(AddTalkActivityVersion3.this, response.getString("message"));
							break;
						default:
							closeProgress();
							ToastUtils.showToast(AddTalkActivityVersion3.this, response.getString("message"));
							break;					}
				} catch (JSONException e) {
					closeProgress();
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors close the dialog without any toast.
				closeProgress();
			}
		}, params);
		//开始访问服务器数据
		HttpUtils.startVolley(volleyRequest, "AddTalkActivityVersion3");
		}

	/**
	 * Builds a text chat message for the group that carries the post as attributes: the content,
	 * the picture URL, the server's speak_id and two flags. talk_img is always set, as an empty
	 * string when there is no picture.
	 */
	private void sendMsgInGroup(String speak_id){
		final EMMessage sendMessage = EMMessage.createSendMessage(EMMessage.Type.TXT);
		sendMessage.setAttribute("is_talk_msg", true);
		sendMessage.setAttribute("is_talk_recommend_aready", false);
		sendMessage.setAttribute("talk_content", mEd_talk.getText().toString());
		if(!TextUtils.isEmpty(mFileUrl)) {
			sendMessage.setAttribute("talk_img", mFileUrl);
		}else{
			sendMessage.setAttribute("talk_img", "");
		}
		sendMessage.setAttribute("talk_id", speak_id);

		sendMessage.setChatType(EMMessage.ChatType.GroupChat);
		sendMessage.setReceipt(mGroupId);

		// The body is the send_talk_in_group format filled with the nickname stored under
		// user_nick_key, or an empty string if none is stored.
		TextMessageBody msgBody = new TextMessageBody(String.format(getResources().getString(R.string.send_talk_in_group), SpUtils.get(AddTalkActivityVersion3.this, "user_nick_key", "").toString()));
		sendMessage.addBody(msgBody);

		EMChatManager.getInstance().sendMessage(sendMessage, new EMCallBack() {
			@Override
			public void onSuccess() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// On success the sent message is also added to the local conversation for
						// mGroupId before the screen returns RESULT_OK.
						EMConversation conversation =  EMChatManager.getInstance().getConversation(mGroupId);
						conversation.addMessage(sendMessage);

						closeProgress();
						setResult(RESULT_OK);
						finish();

					}
				});

			}
			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, final String message) {
				// On failure the dialog closes and the SDK's message is shown, and the activity
				// stays open.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						closeProgress();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
}
