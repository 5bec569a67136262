// Stand-in for EaseUI 2.x's conversation list (com.easemob.easeui.widget.EaseConversationList) as this
// app had it: a pull-to-zoom list whose zoom header is one extra row above the conversations.
package com.easemob.easeui.widget;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.easeui.R;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;

import java.util.ArrayList;
import java.util.List;

public class EaseConversationList extends PullToZoomListViewEx {

    private final List<EMConversation> conversations = new ArrayList<EMConversation>();
    private ConversationAdapter adapter;

    public EaseConversationList(Context context) {
        super(context);
    }

    public EaseConversationList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows these conversations (call on the UI thread). */
    public void setConversations(List<EMConversation> list) {
        conversations.clear();
        conversations.addAll(list);
        if (adapter == null) {
            adapter = new ConversationAdapter();
            setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /** The conversation of a data row (not counting the header row). */
    public EMConversation getItem(int position) {
        return conversations.get(position);
    }

    private class ConversationAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return conversations.size();
        }

        @Override
        public EMConversation getItem(int position) {
            return conversations.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.ease_row_conversation, parent, false);
            EMConversation conversation = getItem(position);
            EMGroup group = EMGroupManager.getInstance().getGroup(conversation.getUserName());
            ((TextView) row.findViewById(R.id.tv_ease_conversation_name))
                    .setText(group != null ? group.getGroupName() : conversation.getUserName());
            EMMessage last = conversation.getLastMessage();
            TextView message = (TextView) row.findViewById(R.id.tv_ease_conversation_message);
            TextView time = (TextView) row.findViewById(R.id.tv_ease_conversation_time);
            if (last != null) {
                // A message that is not text leaves the preview empty here, whereas EaseUI shows a
                // short digest of the message kind through EaseCommonUtils.getMessageDigest.
                message.setText(last.getBody() instanceof TextMessageBody
                        ? ((TextMessageBody) last.getBody()).getMessage() : "");
                time.setText(DateFormat.format("MM-dd HH:mm", last.getMsgTime()));
            } else {
                message.setText("");
                time.setText("");
            }
            int unread = conversation.getUnreadMsgCount();
            TextView unreadView = (TextView) row.findViewById(R.id.tv_ease_conversation_unread);
            unreadView.setText(String.valueOf(unread));
            unreadView.setVisibility(unread > 0 ? VISIBLE : GONE);
            return row;
        }
    }
}
