/*
 * Shows a chat group's detail screen: the group's end time and daily reminder time from the local
 * database, a grid of members loaded from the app server, a switch that blocks or unblocks the
 * group's messages through the Easemob group manager, and an exit action for members who do not
 * own the group. onCreate resolves the Easemob group from the "groupId" extra. initViews then
 * wires the views, loads the local GroupBean in setShowTime, and uses that bean's server id to
 * request the member list. Reminder edits are written back to table_group_info. Exiting leaves the
 * Easemob group first, then updates local rows, notifies the server and returns to MainActivity.
 */
package com.lannovia.tuoba.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.TuobaApplication;
import com.lannovia.tuoba.adapter.GroupMemberGridAdapter;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.bean.UserBean;
import com.lannovia.tuoba.db.TuobaDao;
import com.lannovia.tuoba.popupwindow.PopupwindowEnsure;
import com.lannovia.tuoba.popupwindow.PopupwindowSelectNotifyTime;
import com.lannovia.tuoba.utils.AlarmUtils;
import com.lannovia.tuoba.utils.DateUtil;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.MyLog;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.lannovia.tuoba.utils.Utils;
import com.lannovia.tuoba.view.MyGridView;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends BaseActivity {

    private GroupMemberGridAdapter mAdapter;
    private static final String TAG = "GroupInfoActivity";
    private MyGridView mMembersGrid;
    private ToggleButton mTg_msg_show;
    private TextView mTv_leftTime;
    /**
     * Easemob group id taken from the intent; it is passed to every EMGroupManager call and used
     * as the easemob_group_id key for reminder updates.
     */
    private String ease_groupId;
    private EMGroup group;
    private TextView mTv_notifyTime;
    private PopupwindowSelectNotifyTime mPopupwindowSelectNotifyTime;
    /**
     * Set only when the member list request succeeds; grid positions index straight into it, so
     * its order is the server's memberList order.
     */
    private ArrayList<UserBean> mMemberList;
    private TuobaDao mDao;
    /**
     * Local group row loaded in setShowTime; its getId() is the server-side group id sent in both
     * server requests and used as the _id key in exitGroup.
     */
    private GroupBean bean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_info);
        mDao = TuobaApplication.getInstance().getMyDao();
        // Assumes the launching intent carries extras with a "groupId" string, since getExtras()
        // is dereferenced without a check.
        ease_groupId = getIntent().getExtras().getString("groupId");
        group = EMGroupManager.getInstance().getGroup(ease_groupId);
        initViews();
    }

    private void initViews() {
        initCommonHead(true, "", false, getResources().getString(R.string.group_doc), false, "", this);

        mTv_leftTime = (TextView) findViewById(R.id.tv_group_activity_left_days);

        findViewById(R.id.ly_group_activity_notify_time).setOnClickListener(this);

        mTg_msg_show = (ToggleButton) findViewById(R.id.toggle_msg_show);
        //已屏蔽的群显示为关闭
        if (group.isMsgBlocked()) {
            mTg_msg_show.setChecked(false);
        } else
            mTg_msg_show.setChecked(true);

        EMGroup group = EMGroupManager.getInstance().getGroup(ease_groupId);
        // The owner is recognised by comparing the Easemob owner with the stored "userid_key"
        // value; for the owner, both the block row and the exit button are hidden and the exit
        // click listener is never attached.
        if (group.getOwner().equals(SpUtils.get(this, "userid_key", ""))) {
            findViewById(R.id.rl_block_group).setVisibility(View.GONE);
            findViewById(R.id.tv_group_activity_exit).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tv_group_activity_exit).setOnClickListener(this);
        }

        // The listener is attached after the initial setChecked above, so restoring the current
        // state does not fire a block or unblock call; checked means messages are shown, so
        // checked unblocks and unchecked blocks.
        mTg_msg_show.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    toggleBlockGroup(true);
                } else {
                    toggleBlockGroup(false);
                }
            }
        });
        mTv_notifyTime = (TextView) findViewById(R.id.tv_group_activity_notify_time);
        mMembersGrid = (MyGridView) findViewById(R.id.gridview_groupActivity_members);
        // Read once when the screen is built; a change to the followed-users list while the screen
        // is open is not reflected in clicks.
        final String attend_user_ids = SpUtils.get(this, "attend_user_ids_key", "").toString();
        mMembersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(GroupInfoActivity.this, UserPersonalActivityVersion2.class);
                UserBean bean = mMemberList.get(position);
                TalkBean talkBean = new TalkBean();
                talkBean.setTalkerId(bean.getId());
                talkBean.setNickName(bean.getNickName());
                // An id counts as followed only where a comma follows it in the stored list; for
                // example "3,7," with id 7 becomes ",3,7," and that contains ",7,".
                talkBean.setIsAttented(("," + attend_user_ids).contains("," + bean.getId() + ",") ? 1 : 0);
                talkBean.setIcon_url(bean.getPhoto());
                intent.putExtra("TalkBean", talkBean);
                startActivity(intent);
            }
        });
        // setShowTime must run first because it assigns bean, whose getId() is needed for the
        // member request on the next line.
        setShowTime();
        getGroupTalksByGroupId(bean.getId());
    }

    // 屏蔽或取消屏蔽群组
    private void toggleBlockGroup(boolean isChecked) {
        // The loading dialog is closed in both the success and the failure branch of each worker
        // thread, and always via runOnUiThread because the EMGroupManager calls run off the UI
        // thread.
        createLoadingDialog();
        if (isChecked) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EMGroupManager.getInstance().unblockGroupMessage(ease_groupId);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgress();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgress();
                                // On failure the toggle keeps its new position; only a toast
                                // reports the error.
                                Toast.makeText(getApplicationContext(), R.string.remove_group_of, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            }).start();

        } else {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        EMGroupManager.getInstance().blockGroupMessage(ease_groupId);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgress();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            public void run() {
                                closeProgress();
                                Toast.makeText(getApplicationContext(), R.string.remove_group_of, Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                }
            }).start();
        }
    }

    private void setShowTime() {
        bean = mDao.getGroupInfoById(ease_groupId);
        // End date is formatted as "yyyy-MM-dd HH:mm:ss" from the stored millisecond value and
        // inserted into the left_time string resource.
        mTv_leftTime.setText(getResources().getString(R.string.left_time, DateUtil.millTimeToDate(bean.getEndDate(), "yyyy-MM-dd HH:mm:ss")));
        // An empty notify hour is the "no reminder" marker, matching what the cancel action in
        // onClick writes.
        if (TextUtils.isEmpty(bean.getNotifyHour())) {
            mTv_notifyTime.setText(getResources().getString(R.string.no_time_notify));
        } else {
            // Hour and minute are shown unpadded, e.g. hour "8" and minute "5" give "每天8点5分".
            mTv_notifyTime.setText("每天" + bean.getNotifyHour() + "点" + bean.getNotifyMinute() + "分");
        }
    }

    private void getGroupTalksByGroupId(String groupId) {
        createLoadingDialog();
        // The request uses the server group id from bean, not the Easemob id, together with the
        // stored login token.
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(this, "token_key", "").toString());
        params.put("group_id", groupId);
        params.put("exclude", "0");//不需要过滤任何成员
        params.put("type", "2");
        NormalPostRequest postRequest = new NormalPostRequest("https://www.app-server.example/app/group/memberList", new Response
                .Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String ret = response.getString("status");
                    // Status arrives as a string and is parsed to an int; 1 is success, and any
                    // other value shows the server's "message" text.
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            closeProgress();
                            JSONObject jb = response.getJSONObject("data");
                            String userPhotoPre = jb.getString("userPhotosDomainName");
                            JSONArray array = jb.getJSONArray("memberList");
                            // Each successful response builds a fresh list and a fresh adapter,
                            // replacing any earlier member data.
                            mMemberList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.optJSONObject(i);
                                String user_id = json.getString("user_id");
                                String nick = json.getString("nick");
                                String photo = json.getString("photo");
                                String speakCount = json.getString("speakCount");
                                int isAttention = json.getInt("isAttention");
                                UserBean bean = new UserBean();
                                bean.setId(user_id);
                                bean.setNickName(nick);
                                bean.setPhoto(userPhotoPre + photo);
                                bean.setTalkCount(speakCount);
                                bean.setIsAttention(isAttention);
                                mMemberList.add(bean);
                            }

                            mAdapter = new GroupMemberGridAdapter(GroupInfoActivity
                                    .this, mMemberList, 1);
                            mMembersGrid.setAdapter(mAdapter);
                            break;
                        default:
                            closeProgress();
                            String message = response.getString("message");
                            ToastUtils.showToast(GroupInfoActivity.this, message);
                            break;
                    }

                } catch (JSONException e) {
                    // A malformed response only closes the dialog, which leaves the grid empty or
                    // unchanged.
                    closeProgress();
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgress();
            }
        }, params);
        HttpUtils.startVolley(postRequest, "getGroupTalksByGroupId");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng page tracking is paired by simple class name: started here and ended in onPause.
        MobclickAgent.onPageStart(GroupInfoActivity.class.getSimpleName());
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(GroupInfoActivity.class.getSimpleName());
    }

    public void onDestroy() {
        super.onDestroy();

    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ly_group_activity_notify_time:
                // A new popup is built on every click with the current bean, and its listeners are
                // registered after show().
                mPopupwindowSelectNotifyTime = new PopupwindowSelectNotifyTime(this, ease_groupId,bean);
                mPopupwindowSelectNotifyTime.show(mTv_notifyTime);
                mPopupwindowSelectNotifyTime.setCancelOkClickedListener(new PopupwindowSelectNotifyTime.CancelOkClickedListener() {
                    @Override
                    public void cancleClick() {
                        // Cancelling clears both reminder columns to empty strings, so setShowTime
                        // will later show the no-reminder text.
                        mTv_notifyTime.setText(getResources().getString(R.string.no_time_notify));
                        ContentValues values = new ContentValues();
                        values.put("notify_hour", "");
                        values.put("notify_minute", "");
                        String[] args = {ease_groupId};
                        mDao.update("table_group_info", values, "easemob_group_id=?", args);
                    }
                });
                mPopupwindowSelectNotifyTime.setOkClickedListener(new PopupwindowSelectNotifyTime.OkClickedListener() {
                    @Override
                    public void setOkClick(int hour, int minute) {
                        // The chosen hour and minute are stored as strings keyed by the Easemob
                        // group id; the in-memory bean is not changed here.
                        mTv_notifyTime.setText("每天" + hour + "点" + minute + "分");
                        ContentValues values = new ContentValues();
                        values.put("notify_hour", String.valueOf(hour));
                        values.put("notify_minute", String.valueOf(minute));
                        String[] args = {ease_groupId};
                        mDao.update("table_group_info", values, "easemob_group_id=?", args);
                    }
                });

                break;
            case R.id.tv_group_activity_exit:
                // Rapid repeat taps are rejected with a toast before any confirmation popup opens.
                if (Utils.isFastDoubleClick()) {
                    ToastUtils.showToast(this, getResources().getString(R.string.not_too_fast_click));
                    return;
                }

                // Exiting happens only after the confirmation popup's OK; dismissing it does
                // nothing.
                PopupwindowEnsure popupwindowEnsure = new PopupwindowEnsure(this, getResources().getString(R.string.quit_group_ensure));
                popupwindowEnsure.show(mTv_notifyTime);
                popupwindowEnsure.setOkClickedListener(new PopupwindowEnsure.OkClickedListener() {
                    @Override
                    public void setOkClick() {
                        exitGroup();
                    }
                });
                break;
            // Both back controls of the common header close the screen.
            case R.id.img_common_head_back:
            case R.id.tv_common_head_back:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs only after the Easemob exit succeeded; success is just logged, and a server failure or
     * network error only shows a toast, since local data is already updated by then.
     */
    private void quitGroupToServer() {
        HashMap<String, String> params = new HashMap<>();
        params.put("groupId", bean.getId());
        params.put("token", SpUtils.get(this, "token_key", "").toString());
        NormalPostRequest postRequest = new NormalPostRequest("https://www.app-server.example/app/member/quitGroup", new Response
                .Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String ret = response.getString("status");
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            MyLog.d("quitGroupToServer success");
                            break;
                        default:
                            String message = response.getString("message");
                            ToastUtils.showToast(GroupInfoActivity.this, message);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are turned into user text by VolleyErrorHelper.
                ToastUtils.showToast(GroupInfoActivity.this, VolleyErrorHelper.getMessage(error, GroupInfoActivity.this));
            }
        }, params);
        HttpUtils.startVolley(postRequest, "quitGroupToServer");
    }

    /**
     * The Easemob exit runs on a worker thread; only after it returns without throwing does the
     * UI-thread block change local data, so a failure leaves the database, alarms and screens
     * untouched.
     */
    private void exitGroup() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    EMGroupManager.getInstance().exitFromGroup(ease_groupId);//需异步处理
                    runOnUiThread(new Runnable() {
                        public void run() {
                            String[] args = {bean.getId()};
                            // Removes the current user's id from the comma-separated member list
                            // by wrapping it in commas; for example "3,7,9" with user 7 gives
                            // ",3,7,9," and then ",3,9,".
                            String now_memberIds = ("," + bean.getMemberIds() + ",").replace("," + SpUtils.get(GroupInfoActivity.this, "userid_key", "") + ",", ",");
                            // Strips the wrapping commas, so ",3,9," becomes "3,9"; when the user
                            // was the only member, "," has length 1, Math.max keeps the end at 1,
                            // and the result is "".
                            now_memberIds = now_memberIds.substring(1, Math.max(1, now_memberIds.length() - 1));
                            ContentValues values = new ContentValues();
                            values.put("group_members", now_memberIds);
                            // This update is keyed on _id with the server group id, unlike the
                            // reminder updates, which use easemob_group_id.
                            mDao.update("table_group_info", values, "_id=?", args);
                            // Sets a stored flag recording that the user's groups changed; the
                            // flag is read outside this class.
                            SpUtils.put(GroupInfoActivity.this, "isjpushtagchange", true);
                            quitGroupToServer();
                            // Cancels the reminder alarm, identified by the group's category.
                            AlarmUtils.closeAlarmNotify(GroupInfoActivity.this, bean.getGroupCategory());
                            //2.强制关闭ChatActivity
                            finish();
                            if (ChatActivity.activityInstance != null) {
                                ChatActivity.activityInstance.finish();
                            }
                            //3.起动MainActivity
                            Intent intent = new Intent(GroupInfoActivity.this, MainActivity.class);
                            GroupInfoActivity.this.startActivity(intent);
                        }
                    });
                } catch (final Exception e) {
                    // The failure toast appends the exception message to the localized failure
                    // text.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Exit_the_group_chat_failure) + " " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
}
