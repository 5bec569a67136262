// Stand-in for EaseUI 2.x's chat screen (com.easemob.easeui.ui.EaseChatFragment) as this app had it:
// a head (back, title, details), the conversation's messages, a text input with a send button and
// the app's floating "晒" button. Arguments: "chatType" (1 single, 2 group, 3 chat room), "userId".
package com.easemob.easeui.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.R;
import com.easemob.easeui.widget.EaseChatMessageList;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;

/**
 * Sends text only and has no voice, emoji or extend-menu input, unlike the real EaseUI chat
 * fragment.
 */
public class EaseChatFragment extends Fragment implements EMEventListener {

    public interface EaseChatFragmentListener {
        void onSetMessageAttributes(EMMessage message);

        void onEnterToChatDetails();

        void onAvatarClick(String username);

        boolean onMessageBubbleClick(EMMessage message);

        void onMessageBubbleLongClick(EMMessage message);

        boolean onExtendMenuItemClick(int itemId, View view);

        EaseCustomChatRowProvider onSetCustomChatRowProvider();
    }

    protected int chatType;
    protected String toChatUsername;
    protected EMConversation conversation;
    protected EaseChatMessageList messageList;
    protected ClipboardManager clipboard;
    protected EMMessage contextMenuMessage;
    protected View mFloatShaiButton;
    protected TextView titleView;
    protected EditText inputView;
    protected EaseChatFragmentListener chatFragmentListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_chat, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        chatType = args == null ? 1 : args.getInt("chatType", 1);
        toChatUsername = args == null ? null : args.getString("userId");
        initView();
        setUpView();
    }

    public void setChatFragmentListener(EaseChatFragmentListener listener) {
        this.chatFragmentListener = listener;
    }

    protected void initView() {
        View root = getView();
        titleView = (TextView) root.findViewById(R.id.tv_ease_chat_title);
        inputView = (EditText) root.findViewById(R.id.et_ease_chat_input);
        messageList = (EaseChatMessageList) root.findViewById(R.id.list_ease_chat_messages);
        mFloatShaiButton = root.findViewById(R.id.floatbutton_shai);
        clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        registerExtendMenuItem();
    }

    /** No extend menu in this stand-in. */
    protected void registerExtendMenuItem() {
    }

    protected void setUpView() {
        View root = getView();
        EMGroup group = chatType == 2 ? EMGroupManager.getInstance().getGroup(toChatUsername) : null;
        titleView.setText(group != null ? group.getGroupName() : toChatUsername);
        root.findViewById(R.id.tv_ease_chat_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        root.findViewById(R.id.tv_ease_chat_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatFragmentListener != null) {
                    chatFragmentListener.onEnterToChatDetails();
                }
            }
        });
        root.findViewById(R.id.btn_ease_chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = inputView.getText().toString().trim();
                if (!TextUtils.isEmpty(text)) {
                    inputView.setText("");
                    sendTextMessage(text);
                }
            }
        });
        conversation = EMChatManager.getInstance().getConversation(toChatUsername);
        conversation.markAllMessagesAsRead();
        messageList.init(conversation,
                chatFragmentListener == null ? null : chatFragmentListener.onSetCustomChatRowProvider(),
                new RowListener());
    }

    protected void sendTextMessage(String text) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        if (chatType == 2) {
            message.setChatType(EMMessage.ChatType.GroupChat);
        } else if (chatType == 3) {
            message.setChatType(EMMessage.ChatType.ChatRoom);
        }
        message.addBody(new TextMessageBody(text));
        message.setReceipt(toChatUsername);
        if (chatFragmentListener != null) {
            chatFragmentListener.onSetMessageAttributes(message);
        }
        conversation.addMessage(message);
        messageList.refresh();
        final Activity activity = getActivity();
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
            @Override
            public void onSuccess() {
                refreshMessageList();
            }

            @Override
            public void onError(int code, final String error) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.ease_send_fail) + error,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    /** Reloads the message list; safe from any thread. */
    public void refreshMessageList() {
        if (messageList != null) {
            messageList.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        EMChatManager.getInstance().registerEventListener(this);
        EMChatManager.getInstance().setChattingUser(toChatUsername);
        refreshMessageList();
    }

    @Override
    public void onPause() {
        super.onPause();
        EMChatManager.getInstance().unregisterEventListener(this);
        EMChatManager.getInstance().setChattingUser(null);
    }

    /**
     * Only new messages already in this conversation trigger a refresh. Delivery and read
     * acknowledgements, which the real fragment also refreshes on, are ignored.
     */
    @Override
    public void onEvent(EMNotifierEvent event) {
        if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage && conversation != null
                && conversation.getMessage(event.getData().getMsgId()) != null) {
            conversation.markAllMessagesAsRead();
            refreshMessageList();
        }
    }

    /** Passes row clicks on to the listener; a long click first remembers the message. */
    private class RowListener implements EaseChatFragmentListener {
        @Override
        public void onSetMessageAttributes(EMMessage message) {
        }

        @Override
        public void onEnterToChatDetails() {
        }

        @Override
        public void onAvatarClick(String username) {
            if (chatFragmentListener != null) {
                chatFragmentListener.onAvatarClick(username);
            }
        }

        @Override
        public boolean onMessageBubbleClick(EMMessage message) {
            return chatFragmentListener != null && chatFragmentListener.onMessageBubbleClick(message);
        }

        @Override
        public void onMessageBubbleLongClick(EMMessage message) {
            contextMenuMessage = message;
            if (chatFragmentListener != null) {
                chatFragmentListener.onMessageBubbleLongClick(message);
            }
        }

        @Override
        public boolean onExtendMenuItemClick(int itemId, View view) {
            return false;
        }

        @Override
        public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
            return null;
        }
    }
}
