/*
 * Renders a chat row for messages flagged as talk messages, showing their text, an optional image
 * and, on received rows, a recommend button. A tap starts a Handler-driven fill animation and at
 * the same time posts a praise request. The animation and the request callbacks share the progress
 * field and the handler's queue, and failures cancel the ticks and reset the button. On success
 * the message is marked recommended and persisted, and a cheer is sent to its group; onSetUpView
 * restores the button from that stored flag.
 */
package com.lannovia.tuoba.chatrow;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.activity.ChatActivity;
import com.lannovia.tuoba.activity.ViewImageActivity;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.view.CustomButton;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.exceptions.EaseMobException;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRowTalk extends EaseChatRow implements View.OnClickListener {

	/**
	 * Assigned only for received rows, so setbtnRecommendStatus may only run on paths that start
	 * from a received message.
	 */
	private CustomButton btnRecommend;
	private int progress = 0;
	private Activity mActivity;
	/**
	 * Bound to the looper of the thread that builds the row; every animation tick runs through it,
	 * and removeCallbacksAndMessages(null) cancels the whole animation.
	 */
	private Handler handler = new Handler();

	public ChatRowTalk(Activity context, EMMessage message, int position,
			BaseAdapter adapter) {
		super(context, message, position, adapter);
		mActivity = context;

	}

	@Override
	protected void onInflatView() {
		// Nothing is inflated unless is_talk_msg is true; received messages get the layout with
		// the button.
		if (message.getBooleanAttribute("is_talk_msg", false)) {
			inflater.inflate(
					message.direct == EMMessage.Direct.RECEIVE ? R.layout.em_row_received_talk
							: R.layout.em_row_sent_talk, this);
		}
	}

	@Override
	protected void onFindViewById() {
		if (message.direct == EMMessage.Direct.RECEIVE) {
			btnRecommend = (CustomButton) findViewById(R.id.talk_btn);
			btnRecommend.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// sendPraise throws EaseMobException when the message has no talk_id
					// attribute, and here it is only logged.
					try {
						// The fill animation starts before the request goes out. It ends in the
						// recommended state after ten 100 ms ticks, about one second, and failure
						// callbacks stop it and reset the button. No second tap while it runs.
						v.setClickable(false);
						animatedCustomButton();
						sendPraise();
					} catch (EaseMobException e) {
						e.printStackTrace();
					}
				}
			});
		}
		TextView tv_content = (TextView) findViewById(R.id.talk_text);
		tv_content.setText(message.getStringAttribute("talk_content", ""));

		ImageView img_talk = (ImageView) findViewById(R.id.talk_img);
		// A missing or empty talk_img hides the image; otherwise Picasso shows default_icon until
		// the download arrives.
		if (!TextUtils.isEmpty(message.getStringAttribute("talk_img", ""))) {
			img_talk.setVisibility(View.VISIBLE);
			Picasso.with(context)
					.load(message.getStringAttribute("talk_img", ""))
					.placeholder(R.drawable.default_icon).into(img_talk);
		} else {
			img_talk.setVisibility(View.GONE);
		}
		img_talk.setOnClickListener(this);
	}

	@Override
	protected void onUpdateView() {

	}

	private void setbtnRecommendStatus(boolean recommedStatus) {
		// Clears any partial fill first, so both states start from an empty bar; true also blocks
		// taps.
		btnRecommend.setProgress(0);
		if (recommedStatus) {
			btnRecommend.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
			btnRecommend.setClickable(false);
			btnRecommend.setText(context.getResources().getString(
					R.string.already_come_on));
			btnRecommend.setTextColor(context.getResources().getColor(
					R.color.white));
		} else {
			btnRecommend.setBackgroundResource(R.drawable.tuoba_shape_come_on);
			btnRecommend.setClickable(true);
			btnRecommend.setText(context.getResources().getString(
					R.string.come_on));
			btnRecommend.setTextColor(context.getResources().getColor(
					R.color.textview_foucs));
		}
		btnRecommend.invalidate();
	}

	@Override
	protected void onSetUpView() {
		if (message.direct == EMMessage.Direct.RECEIVE) {
			try {
				// Reading without a default throws when the flag was never set, so such a message
				// falls into the catch and shows the disabled, already-recommended button.
				boolean recommedStatus = message
						.getBooleanAttribute("is_talk_recommend_aready");
				if (recommedStatus) {
					setbtnRecommendStatus(true);
				} else {
					setbtnRecommendStatus(false);
				}
			} catch (EaseMobException e) {
				setbtnRecommendStatus(true);
				e.printStackTrace();
			}

		}

	}

	@Override
	protected void onBubbleClick() {

	}

	private void sendPraise() throws EaseMobException {
		Map<String, String> params = new HashMap<String, String>();
		// The token falls back to "" when none is stored; speak_id is this message's talk_id.
		params.put("token", SpUtils.get(context, "token_key", "")
				.toString());
		params.put("speak_id", message.getStringAttribute("talk_id"));

		NormalPostRequest normalPostResquest = new NormalPostRequest(
				"https://api.chatapp.example/app/speakpraise/create",
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {

						try {
							String ret = response.getString("status");
							switch (Integer.valueOf(ret)) {
							case 1:// 成功
								// Leaves the animation alone, since it finishes by itself in the
								// recommended state. Storing the flag through updateMessageBody is
								// what lets onSetUpView show the row as recommended when it is
								// rebuilt. The cheer goes to message.getTo(), using the sender's
								// nickname looked up locally.
								mActivity.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										message.setAttribute(
												"is_talk_recommend_aready",
												true);
										EMChatManager.getInstance()
												.updateMessageBody(message);

										sendRecommendInGroup(message.getTo(),
												TuobaApplication.getInstance()
														.getMyDao()
														.getUserInfoById(
																message.getFrom())
														.getNickName()
														+ "加油！");

									}
								});

								break;

							default:
								// Cancels pending ticks and zeroes progress so the next tap
								// refills from 0; the String named message below shadows the
								// EMMessage field.
								handler.removeCallbacksAndMessages(null);
								progress = 0;
								setbtnRecommendStatus(false);
								String message = response.getString("message");
								ToastUtils.showToast(context, message);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtils.showToast(context, error.toString());
						handler.removeCallbacksAndMessages(null);
						progress = 0;
						setbtnRecommendStatus(false);
					}
				}, params);
		HttpUtils.startVolley(normalPostResquest, "praise");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The viewer gets the same talk_img URL that Picasso loaded.
		case R.id.talk_img:
			Intent picIntent = new Intent(context, ViewImageActivity.class);
			picIntent.putExtra("picUrl",
					message.getStringAttribute("talk_img", ""));
			context.startActivity(picIntent);
			break;

		default:
			break;
		}

	}

	private void sendRecommendInGroup(String groupId, String content) {
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(groupId);
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		TextMessageBody txtBody = new TextMessageBody(content);
		message.addBody(txtBody);
		message.setReceipt(groupId);
		// Added to the local conversation before sending; onSuccess refreshes the list and
		// requires the host activity to be a ChatActivity.
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {
				((ChatActivity) mActivity).refreshMessageList();
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {

			}
		});
	}

	private void animatedCustomButton() {

		// 每100毫秒进度加10，到100时切换为已推荐状态
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// Because the runnable is started with post, the first tick fills 10 at once.
				// Steps of 10 from 0 land exactly on 100, which is the only value the equality
				// check below tests for.
				progress += 10;
				btnRecommend.setProgress(progress);
				if (progress == 100) {
					handler.removeCallbacks(this);
					progress = 0;
					setbtnRecommendStatus(true);
				} else
					handler.postDelayed(this, 100);
			}
		};
		handler.post(r);

	}
}
