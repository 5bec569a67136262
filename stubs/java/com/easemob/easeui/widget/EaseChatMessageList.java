// Stand-in for EaseUI 2.x's message list (com.easemob.easeui.widget.EaseChatMessageList): a ListView
// of one conversation's messages, text rows plus the rows of a custom chat row provider.
package com.easemob.easeui.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.ui.EaseChatFragment;
import com.easemob.easeui.widget.chatrow.EaseChatRow;
import com.easemob.easeui.widget.chatrow.EaseChatRowText;
import com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider;

import java.util.ArrayList;
import java.util.List;

public class EaseChatMessageList extends ListView {

    private static final int TYPE_RECEIVED_TEXT = 0;
    private static final int TYPE_SENT_TEXT = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EMMessage> messages = new ArrayList<EMMessage>();
    private EMConversation conversation;
    private EaseCustomChatRowProvider provider;
    private EaseChatFragment.EaseChatFragmentListener listener;
    private MessageAdapter adapter;

    public EaseChatMessageList(Context context) {
        super(context);
    }

    public EaseChatMessageList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EMConversation conversation, EaseCustomChatRowProvider provider,
            EaseChatFragment.EaseChatFragmentListener listener) {
        this.conversation = conversation;
        this.provider = provider;
        this.listener = listener;
        adapter = new MessageAdapter();
        setAdapter(adapter);
        refresh();
    }

    /** Reloads the conversation's messages and scrolls to the last; safe from any thread. */
    public void refresh() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
            return;
        }
        if (adapter == null) {
            return;
        }
        messages.clear();
        messages.addAll(conversation.getAllMessages());
        adapter.notifyDataSetChanged();
        if (!messages.isEmpty()) {
            setSelection(messages.size() - 1);
        }
    }

    private class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public EMMessage getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2 + (provider == null ? 0 : provider.getCustomChatRowTypeCount());
        }

        @Override
        public int getItemViewType(int position) {
            EMMessage message = getItem(position);
            int custom = provider == null ? 0 : provider.getCustomChatRowType(message);
            if (custom > 0) {
                return TYPE_SENT_TEXT + custom;
            }
            // Apart from the provider's rows, only text rows exist here, so an image, voice,
            // location, file or video message gets a text row with empty text; EaseUI has a row
            // type for each of these.
            return message.direct == EMMessage.Direct.RECEIVE ? TYPE_RECEIVED_TEXT : TYPE_SENT_TEXT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EMMessage message = getItem(position);
            if (convertView instanceof EaseChatRow
                    && ((EaseChatRow) convertView).getMessage().getMsgId().equals(message.getMsgId())) {
                ((EaseChatRow) convertView).updateView();
                return convertView;
            }
            EaseChatRow row = null;
            if (getItemViewType(position) > TYPE_SENT_TEXT) {
                row = provider.getCustomChatRow(message, position, this);
            }
            if (row == null) {
                row = new EaseChatRowText(getContext(), message, position, this);
            }
            row.setUpView(message, position, listener);
            return row;
        }
    }
}
