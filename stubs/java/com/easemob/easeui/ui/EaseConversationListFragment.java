// Stand-in for EaseUI 2.x's conversation list screen (com.easemob.easeui.ui.EaseConversationListFragment)
// as this app had it: the home screen with a zoomable header (background, add button, motto, counts),
// the user's group conversations and a bar shown while the chat server cannot be reached.
package com.easemob.easeui.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.easeui.R;
import com.easemob.easeui.widget.EaseConversationList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EaseConversationListFragment extends Fragment implements EMEventListener, EMConnectionListener {

    private static final int HEADER_HEIGHT_DP = 220;

    protected EaseConversationList conversationListView;
    protected FrameLayout errorItemContainer;
    protected TextView mTv_RecommendCount;
    protected TextView mTv_GuysCount;
    protected TextView mTv_target;
    protected View ly_admonish;
    protected ImageView mImg_home_bg;
    protected ImageButton mImgBtn_add_match;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ease_fragment_conversation_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setUpView();
    }

    protected void initView() {
        View root = getView();
        conversationListView = (EaseConversationList) root.findViewById(R.id.list_ease_conversations);
        errorItemContainer = (FrameLayout) root.findViewById(R.id.fl_ease_error_item);
        // The zoom and header layouts are inflated without a parent, so the header's height is set here.
        int headerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, HEADER_HEIGHT_DP,
                getResources().getDisplayMetrics());
        conversationListView.setHeaderLayoutParams(
                new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
        View zoom = conversationListView.getZoomView();
        View header = conversationListView.getHeaderView();
        mImg_home_bg = (ImageView) zoom.findViewById(R.id.imageView);
        mImgBtn_add_match = (ImageButton) header.findViewById(R.id.img_add_match);
        ly_admonish = header.findViewById(R.id.ly_user_admonish);
        mTv_target = (TextView) header.findViewById(R.id.tv_home_target);
        mTv_RecommendCount = (TextView) header.findViewById(R.id.tv_home_recommmends);
        mTv_GuysCount = (TextView) header.findViewById(R.id.tv_home_guys);
    }

    protected void setUpView() {
        conversationListView.setConversations(loadConversationList());
        EMChatManager.getInstance().registerEventListener(this);
        EMChatManager.getInstance().addConnectionListener(this);
        if (!EMChatManager.getInstance().isConnected()) {
            onConnectionDisconnected();
        }
    }

    /** The group conversations, the latest message first. */
    protected List<EMConversation> loadConversationList() {
        List<EMConversation> list = new ArrayList<EMConversation>();
        for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
            // Only group conversations are listed, and one with no messages still shows, sorted as
            // time 0. EaseUI 2.x's own fragment instead lists every conversation that has at least
            // one message, one-to-one chats as well as groups.
            if (conversation.isGroup()) {
                list.add(conversation);
            }
        }
        Collections.sort(list, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation a, EMConversation b) {
                return Long.compare(lastTime(b), lastTime(a));
            }
        });
        return list;
    }

    private static long lastTime(EMConversation conversation) {
        EMMessage last = conversation.getLastMessage();
        return last == null ? 0 : last.getMsgTime();
    }

    protected void onConnectionDisconnected() {
        errorItemContainer.setVisibility(View.VISIBLE);
    }

    protected void onConnectionConnected() {
        errorItemContainer.setVisibility(View.GONE);
    }

    /** Reloads the conversation list on the UI thread. */
    public void refresh() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (conversationListView != null) {
                    conversationListView.setConversations(loadConversationList());
                }
            }
        });
    }

    /** Fetches the groups again off the main thread, then refreshes the list. */
    public void reLoadGroupData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EMGroupManager.getInstance().loadAllGroups();
                EMChatManager.getInstance().loadAllConversations();
                refresh();
            }
        }).start();
    }

    @Override
    public void onEvent(EMNotifierEvent event) {
        if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
            refresh();
        }
    }

    @Override
    public void onConnected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    onConnectionConnected();
                }
            }
        });
    }

    @Override
    public void onDisconnected(int error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    onConnectionDisconnected();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EMChatManager.getInstance().unregisterEventListener(this);
        EMChatManager.getInstance().removeConnectionListener(this);
    }
}
