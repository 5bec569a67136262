// Stand-in for EaseUI 2.x's chat row base (com.easemob.easeui.widget.chatrow.EaseChatRow): a row
// of the chat list that inflates its own layout and shows the sender's avatar, the time and a bubble.
package com.easemob.easeui.widget.chatrow;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.easeui.R;
import com.easemob.easeui.ui.EaseChatFragment;

public abstract class EaseChatRow extends LinearLayout {

    /** Rows further apart than this show their time. */
    private static final long TIME_GAP_MS = 5 * 60 * 1000;

    protected Context context;
    protected LayoutInflater inflater;
    protected EMMessage message;
    protected int position;
    protected BaseAdapter adapter;

    protected ImageView userAvatarView;
    protected View bubbleLayout;
    protected TextView timeStampView;
    protected EaseChatFragment.EaseChatFragmentListener itemClickListener;

    public EaseChatRow(Context context, EMMessage message, int position, BaseAdapter adapter) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.message = message;
        this.position = position;
        this.adapter = adapter;
        setOrientation(VERTICAL);
        onInflatView();
        onFindViewById();
        userAvatarView = (ImageView) findViewById(R.id.iv_userhead);
        bubbleLayout = findViewById(R.id.bubble);
        timeStampView = (TextView) findViewById(R.id.timestamp);
    }

    public EMMessage getMessage() {
        return message;
    }

    /** Binds the common views and clicks, then lets the row show its content. */
    public void setUpView(EMMessage message, int position, EaseChatFragment.EaseChatFragmentListener listener) {
        this.message = message;
        this.position = position;
        this.itemClickListener = listener;
        if (timeStampView != null) {
            if (showTime()) {
                timeStampView.setText(DateFormat.format("yyyy-MM-dd HH:mm", message.getMsgTime()));
                timeStampView.setVisibility(VISIBLE);
            } else {
                timeStampView.setVisibility(GONE);
            }
        }
        // No picture is ever loaded into the avatar here, only its click is bound; EaseUI also
        // sets the sender's avatar through EaseUserUtils and shows send status and read-receipt
        // views.
        if (userAvatarView != null) {
            userAvatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onAvatarClick(EaseChatRow.this.message.getFrom());
                    }
                }
            });
        }
        if (bubbleLayout != null) {
            bubbleLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener == null || !itemClickListener.onMessageBubbleClick(EaseChatRow.this.message)) {
                        onBubbleClick();
                    }
                }
            });
            bubbleLayout.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onMessageBubbleLongClick(EaseChatRow.this.message);
                    }
                    return true;
                }
            });
        }
        onSetUpView();
    }

    /** Lets the row refresh its state, e.g. after its message changed. */
    public void updateView() {
        onUpdateView();
    }

    private boolean showTime() {
        if (position == 0 || adapter == null) {
            return true;
        }
        Object previous = adapter.getItem(position - 1);
        return !(previous instanceof EMMessage)
                || message.getMsgTime() - ((EMMessage) previous).getMsgTime() > TIME_GAP_MS;
    }

    protected abstract void onInflatView();

    protected abstract void onFindViewById();

    protected abstract void onUpdateView();

    protected abstract void onSetUpView();

    protected abstract void onBubbleClick();
}
