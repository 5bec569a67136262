/*
 * Shows a dialog where the user writes a self-introduction and posts it as a text message to a
 * group chat. The group is identified by the fragment's tag, so the dialog must be shown with the
 * group id as its tag. A counter beside the box follows the text length. Pressing send checks for
 * fast repeat taps and a minimum length before sending. When the chat SDK reports the outcome, the
 * dialog is closed on the UI thread, and on success the listener refreshes the chat list.
 */
package com.lannovia.tuoba.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.Utils;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.umeng.analytics.MobclickAgent;

/**
 * 填写群自我介绍
 * 
 */
public class SelfIntroduceInGroupDialogFragment extends DialogFragment {




    // 该弹窗点击发送后，需要刷新聊天列表
    public interface SendIntroduceSuccessListener {
        public void refreshChatList();
    }

    /**
     * Must be set through setmListener before a send can succeed, because the success path calls
     * it without a null check.
     */
    private SendIntroduceSuccessListener mListener;
    private TextView mTv_textLengthLimited;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.popupwindow_group_self_introduce, null);
        builder.setView(view);
        final EditText ed = (EditText) view.findViewById(R.id.ed_self_introduce);
        mTv_textLengthLimited = (TextView) view.findViewById(R.id.tv_introduce_text_count);
        TextWatcher watcher = new MyTextWathcer();
        ed.addTextChangedListener(watcher);
        // The format receives the current length and the literal "200", so it starts at the length
        // of any prefilled text, usually 0.
        mTv_textLengthLimited.setText(String.format(getResources().getString(R.string.text_length_limit), ed.getText()
                .toString().length(), "200"));
        TextView tv = (TextView) view.findViewById(R.id.tv_self_introduce);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A second tap right after the first only shows a toast, so one tap cannot send
                // two messages.
                if (Utils.isFastDoubleClick()) {

                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.not_too_fast_click));
                    return;
                }
                if (TextUtils.isEmpty(ed.getText().toString())) {
                    ToastUtils.showToast(getActivity(), getString(R.string.nick_null));
                } else if (ed.getText().toString().length() <= 10) {
                    ToastUtils.showToast(getActivity(), getString(R.string.length_not_enough));

                } else {
                    sendIntroduceText(ed.getText().toString());
                }

            }

        });
        return builder.create();
    }

    public void setmListener(SendIntroduceSuccessListener mListener) {
        this.mListener = mListener;
    }


    
    private static final String TAG=SelfIntroduceInGroupDialogFragment.class.getSimpleName();
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
    @Override
    public void onPause() {
    	super.onPause();
    	MobclickAgent.onPageEnd(TAG);
    }

    private class MyTextWathcer implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so the counter always shows the full current length,
            // including pasted text.
            mTv_textLengthLimited.setText(String.format(getResources().getString(R.string.text_length_limit), s
                    .toString().length(), "200"));
        }

    }

    private void sendIntroduceText(String content) {
        // The tag serves as both the conversation id and the message receipt, so local history and
        // delivery target the same group.
        EMConversation conversation = EMChatManager.getInstance().getConversation(getTag());
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);
        TextMessageBody txtBody = new TextMessageBody(content);
        message.addBody(txtBody);
        message.setReceipt(getTag());
        // The message goes into the local conversation before sending starts, so it is there
        // whether or not the send succeeds.
        conversation.addMessage(message);
        // The dialog may be gone by the time the callback arrives, so the activity is kept here.
        final Activity activity = getActivity();
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getDialog() != null) {
                            getDialog().cancel();
                        }
                        // The dialog is closed before the chat list is refreshed, and the refresh
                        // runs only on success.
                        mListener.refreshChatList();
                    }
                });

            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(int code, String error) {
                // On failure the dialog is only closed: the chat list is not refreshed and no
                // message is shown.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (getDialog() != null) {
                            getDialog().cancel();
                        }
                    }
                });

            }
        });
    }

}
