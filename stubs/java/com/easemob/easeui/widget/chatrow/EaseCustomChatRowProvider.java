// Stand-in for EaseUI 2.x's custom chat row provider (com.easemob.easeui.widget.chatrow.EaseCustomChatRowProvider).
// getCustomChatRowType returns 1..getCustomChatRowTypeCount() for the provider's rows, 0 for others.
package com.easemob.easeui.widget.chatrow;

import android.widget.BaseAdapter;

import com.easemob.chat.EMMessage;

public interface EaseCustomChatRowProvider {

    int getCustomChatRowTypeCount();

    int getCustomChatRowType(EMMessage message);

    EaseChatRow getCustomChatRow(EMMessage message, int position, BaseAdapter adapter);
}
