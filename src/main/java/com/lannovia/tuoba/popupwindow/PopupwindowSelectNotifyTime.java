/*
 * Bottom popup with a 24-hour TimePicker for a group's notification time. On the first show it is
 * built, and the picker is preloaded from the hour and minute stored in the GroupBean. OK
 * schedules the alarm through AlarmUtils with the picked time, the group id and the category, then
 * reports the time to OkClickedListener. Cancel reports to CancelOkClickedListener and closes the
 * alarm for the category. Showing dims the host window to alpha 0.5, and any dismissal restores
 * it.
 */
package com.lannovia.tuoba.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TimePicker;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.bean.GroupBean;
import com.lannovia.tuoba.utils.AlarmUtils;
import com.lannovia.tuoba.utils.ScreenUtils;

/**
 * 通知设置时间的弹出框
 */
public class PopupwindowSelectNotifyTime implements View.OnClickListener {
    private PopupWindow popup;

    private Activity mActivity;
    private LayoutInflater layoutInflater;

    private OkClickedListener mOkClickedListener;
    private TimePicker mPicker;

    private CancelOkClickedListener mCancelOkClickedListener;

    private String mGroupId;
    /**
     * Supplies the stored notify time and the group category used both for scheduling and for
     * closing the alarm.
     */
    private GroupBean mGroupBean;

    public PopupwindowSelectNotifyTime(Activity context, String groupId, GroupBean bean) {
        this.mActivity = context;
        layoutInflater = LayoutInflater.from(mActivity);
        mGroupId = groupId;
        mGroupBean = bean;
    }

    public void show(View parent) {
        if (popup == null)
            createPopupWindow();

        popup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        setActivityBgDarkOrLight(1);
    }

    private void createPopupWindow() {

        View contentView = layoutInflater.inflate(R.layout.popupwindow_select_notify_time, null);

        contentView.findViewById(R.id.tv_cancel_select_time).setOnClickListener(this);
        contentView.findViewById(R.id.tv_ok_select_time).setOnClickListener(this);


        // The popup is as wide as the screen and wraps its content in height.
        popup = new PopupWindow(contentView, ScreenUtils.getScreenWidth(mActivity), ViewGroup.LayoutParams.WRAP_CONTENT);

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable());

        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                //popup消失屏幕变亮
                setActivityBgDarkOrLight(2);
            }
        });

        mPicker = (TimePicker) contentView.findViewById(R.id.timepicker_select_notify_time);
        mPicker.setIs24HourView(true);


        // The stored minute is applied only when a stored hour exists. Both strings go through
        // Integer.valueOf, so they must be numeric: "07" and "30" set the picker to 7:30.
        String hour = mGroupBean.getNotifyHour();
        if (!TextUtils.isEmpty(hour)) {
            mPicker.setCurrentHour(Integer.valueOf(hour));
            mPicker.setCurrentMinute(Integer.valueOf(mGroupBean.getNotifyMinute()));
        }
    }


    public void setCancelOkClickedListener(CancelOkClickedListener listener) {
        this.mCancelOkClickedListener = listener;
    }

    public interface CancelOkClickedListener {
        void cancleClick();
    }


    public void setOkClickedListener(OkClickedListener listener) {
        this.mOkClickedListener = listener;
    }

    public interface OkClickedListener {
        void setOkClick(int hour, int minute);
    }


    /**
     * 处理PopupWindow弹出后背景变暗，消散后变亮
     *
     * @param operateType 1：变暗     2：变亮
     */
    private void setActivityBgDarkOrLight(int operateType) {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        switch (operateType) {
            case 1:
                params.alpha = 0.5f;
                break;
            case 2:
                params.alpha = 1f;
                params.dimAmount = 0.0f;
            default:
                break;
        }
        mActivity.getWindow().setAttributes(params);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel_select_time:
                // Cancel turns the reminder off: the listener runs first, then the alarm for this
                // group's category is closed.
                mCancelOkClickedListener.cancleClick();
                AlarmUtils.closeAlarmNotify(mActivity, mGroupBean.getGroupCategory());

                popup.dismiss();
                break;
            case R.id.tv_ok_select_time:

                // The alarm is scheduled before the listener hears the time, and both use the
                // picker's values at the moment of the tap.
                AlarmUtils.setAlarmNotify(mActivity, mPicker.getCurrentHour(), mPicker.getCurrentMinute(), mGroupId, mGroupBean.getGroupCategory());
                mOkClickedListener.setOkClick(mPicker.getCurrentHour(), mPicker.getCurrentMinute());

                popup.dismiss();
                break;
        }
    }
}
