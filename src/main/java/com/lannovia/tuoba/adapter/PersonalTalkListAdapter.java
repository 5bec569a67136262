/*
 * Binds a list of TalkBean posts to rows that show the author, the time, a collapsible text, an
 * optional picture and a "come on" praise button, and it runs the praise flow for a tapped row. A
 * click on the button starts two tasks at once: a progress animation on the button
 * (animatedCustomButton) and a POST request (sendPraise). Each task records its outcome in the
 * position-keyed arrays and then calls setCustButtonBg. That method settles the button only once
 * both the animation-end flag and the network-end flag for that position are true. On success the
 * bean is marked as praised and its count goes up, so later binds show the praised state.
 */
package com.lannovia.tuoba.adapter;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.activity.UserPersonalActivityVersion2;
import com.lannovia.tuoba.activity.ViewImageActivity;
import com.lannovia.tuoba.bean.TalkBean;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.ImgLoaderMgr;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.view.CustomButton;
import com.lannovia.tuoba.view.ExpandableTextView;
import com.ecloud.pulltozoomview.PullToZoomListViewEx;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalTalkListAdapter extends BaseAdapter {
    /**
     * setData only swaps this reference, and the list redraws only after notifyDataSetChanged is
     * called.
     */
    public List<TalkBean> lsTalkBean = null;
    /**
     * Holds the collapse state of the expandable text, keyed by row position, and is handed with
     * the position to each ExpandableTextView on bind.
     */
    private final SparseBooleanArray mCollapsedStatus;
    private Activity context;
    private PullToZoomListViewEx mListView;
    //按钮动画进度执行结束
    private SparseArray<Boolean> mBtnAnimatedEnd;
    //按钮网络请求结束
    private SparseArray<Boolean> mBtnNetEnd;
    //按钮网络请求返回状态
    private SparseArray<Boolean> mBtnNetStatus;

    /**
     * The context must be a UserPersonalActivityVersion2, because the praise callbacks cast it to
     * call closeProgress. The list view is used to map item positions to the child rows that are
     * on screen.
     */
    public PersonalTalkListAdapter(Activity context, ArrayList<TalkBean> lsTalkData, PullToZoomListViewEx mListView) {
        this.lsTalkBean = lsTalkData;
        this.context = context;
        this.mListView = mListView;
        // This Handler is tied to the looper of the thread that builds the adapter, and the button
        // animation posts its ticks to it.
        handler = new Handler();
        mBtnAnimatedEnd = new SparseArray<>();
        mBtnNetEnd = new SparseArray<>();
        mBtnNetStatus = new SparseArray<>();
        mCollapsedStatus = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return lsTalkBean.size();
    }

    public void setData(ArrayList<TalkBean> lsData) {
        lsTalkBean = lsData;
    }

    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        OnClick listener;
        // A new row inflates the layout, caches its views in a ViewHolder as the default tag, and
        // creates one OnClick listener that the picture and the button share. The listener is also
        // stored under tags keyed by view ids, so a recycled row can get it back.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.item_talk_version5, null);
            viewHolder = new ViewHolder();
            viewHolder.talkContent = (ExpandableTextView) convertView.findViewById(R.id.expand_text_view);
            viewHolder.recommendTimes = (TextView) convertView.findViewById(R.id.tv_item_of_talk_recommend_times);
            viewHolder.imgContent = (ImageView) convertView.findViewById(R.id.img_item_of_talk_pic);
            viewHolder.nickName = (TextView) convertView.findViewById(R.id.tv_item_of_talk_nickname);
            viewHolder.talkTime = (TextView) convertView.findViewById(R.id.tv_item_of_talk_time);
            viewHolder.imgIcon = (CircleImageView) convertView.findViewById(R.id.img_item_of_talk_icon);

            viewHolder.btnComeOn = (CustomButton) convertView.findViewById(R.id.btn_come_on_item_talks);

            listener = new OnClick();
            viewHolder.btnComeOn.setOnClickListener(listener);
            viewHolder.imgContent.setOnClickListener(listener);
            convertView.setTag(viewHolder);
            convertView.setTag(viewHolder.talkContent.getId(), listener);
            convertView.setTag(viewHolder.imgContent.getId(), listener);
            convertView.setTag(viewHolder.imgIcon.getId(), listener);
            convertView.setTag(viewHolder.btnComeOn.getId(), listener);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            // The listener was stored with the same value under several id keys, and the icon id
            // key is the one read back here.
            listener = (OnClick) convertView.getTag(viewHolder.imgIcon.getId());
        }

        setData(viewHolder, position);
        // Recycled rows keep their listener, so its position is reset on every bind; without this
        // a click would act on the item the row showed before.
        listener.setPosition(position);

        return convertView;
    }

    /**
     * Fills a row from the bean at pos. The button look follows getRecommendStatus: 0 gives a
     * clickable come_on button, and any other value gives a disabled already_come_on button.
     */
    private void setData(ViewHolder viewHolder, int pos) {

        TalkBean talkBean = lsTalkBean.get(pos);
        viewHolder.nickName.setText(talkBean.getNickName());
        viewHolder.talkTime.setText(talkBean.getTime_string());
        viewHolder.talkContent.setText(talkBean.getTalk_content(), mCollapsedStatus, pos);
        viewHolder.recommendTimes.setText(String.valueOf(talkBean.getRecommend_times()));
        if (talkBean.getRecommendStatus() == 0) {
            viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_come_on);
            viewHolder.btnComeOn.setClickable(true);
            viewHolder.btnComeOn.setText(context.getResources().getString(R.string.come_on));
            viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.textview_foucs));
        } else {
            viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
            viewHolder.btnComeOn.setClickable(false);
            viewHolder.btnComeOn.setText(context.getResources().getString(R.string.already_come_on));
            viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.bottom_text_color_normal));
        }

        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon, talkBean.getIcon_url(), 0, 0, 3, null, false);
        // An empty or null picture url hides the picture view, so a recycled row does not keep
        // showing the previous image.
        if (TextUtils.isEmpty(talkBean.getPic_url())) {
            viewHolder.imgContent.setVisibility(View.GONE);
        } else {
            viewHolder.imgContent.setVisibility(View.VISIBLE);
            ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgContent, talkBean.getPic_url(), 0, 0, 5, null, false);
        }
    }

    /**
     * There is one instance per row view, and it reads position at click time, so it acts on the
     * item last bound to its row.
     */
    class OnClick implements View.OnClickListener {

        int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.img_item_of_talk_pic:
                    Intent picIntent = new Intent(context, ViewImageActivity.class);
                    picIntent.putExtra("picUrl", lsTalkBean.get(position).getPic_url());
                    context.startActivity(picIntent);
                    break;
                // The animation-end flag is reset to false first, so setCustButtonBg waits for the
                // new animation. A bean that is already praised does nothing, and otherwise the
                // button stays disabled until the outcome is applied, which blocks repeat
                // requests.
                case R.id.btn_come_on_item_talks:
                    mBtnAnimatedEnd.put(position, false);
                    TalkBean bean = lsTalkBean.get(position);
                    if (bean.getRecommendStatus() == 0) {
                        v.setClickable(false);
                        animatedCustomButton(position);
                        sendPraise(position);
                    }
                    break;
                default:
                    break;
            }
        }

    }

    private class ViewHolder {

        private ExpandableTextView talkContent;
        private TextView recommendTimes;
        private ImageView imgContent;
        private TextView nickName;
        private TextView talkTime;
        private CircleImageView imgIcon;
        private CustomButton btnComeOn;
    }

    /**
     * Records a successful praise in the bean: the status becomes 1 and the count goes up by one,
     * for example from 4 to 5. With a holder, the new count is also shown with the text animation;
     * with null, only the bean changes.
     */
    private void updateView(ViewHolder holder, int itemIndex) {

        TalkBean talkBean = lsTalkBean.get(itemIndex);
        talkBean.setRecommendStatus(1);
        int nowtimes = talkBean.getRecommend_times() + 1;
        talkBean.setRecommend_times(nowtimes);
        if (holder != null) {
            setRecommendTimes(holder, nowtimes);
        }
    }

    /**
     * Both the last animation tick and the network callbacks call this method, and whichever comes
     * second finds both flags true and settles the button. The child index is pos minus (first
     * visible position minus 1); for example, first visible 3 and pos 4 give child 2. getChildAt
     * returns null when that index has no child on screen.
     */
    private void setCustButtonBg(int pos) {

        int firstVisibleItem = mListView.getPullRootView().getFirstVisiblePosition() - 1;
        View v = mListView.getPullRootView().getChildAt(pos - firstVisibleItem);
        if (v != null) {
            ViewHolder holder = (ViewHolder) v.getTag();
            if (mBtnAnimatedEnd.get(pos) != null) {
                if (mBtnAnimatedEnd.get(pos) && mBtnNetEnd.get(pos) != null) {
                    // The progress goes back to 0 before the final look is set, and mBtnNetStatus
                    // chooses between the praised state (disabled, count raised) and a restored
                    // clickable button.
                    if (mBtnNetEnd.get(pos)) {
                        holder.btnComeOn.setProgress(0);
                        if (mBtnNetStatus.get(pos)) {
                            holder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
                            holder.btnComeOn.setClickable(false);
                            holder.btnComeOn.setText(context.getResources().getString(R.string.already_come_on));
                            holder.btnComeOn.setTextColor(context.getResources().getColor(R.color.bottom_text_color_normal));
                            updateView(holder, pos);
                        } else {
                            holder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_come_on);
                            holder.btnComeOn.setClickable(true);
                            holder.btnComeOn.setText(context.getResources().getString(R.string.come_on));
                            holder.btnComeOn.setTextColor(context.getResources().getColor(R.color.textview_foucs));
                        }

                        mBtnAnimatedEnd.remove(pos);
                        mBtnNetEnd.remove(pos);
                        mBtnAnimatedEnd.remove(pos);
                    }
                }
            }
        } else if (mBtnAnimatedEnd.get(pos) != null && mBtnAnimatedEnd.get(pos)
                && mBtnNetEnd.get(pos) != null && mBtnNetEnd.get(pos)) {
            // The row is off screen: only the bean takes the outcome, and the next bind shows it.
            if (mBtnNetStatus.get(pos)) {
                updateView(null, pos);
            }
            mBtnAnimatedEnd.remove(pos);
            mBtnNetEnd.remove(pos);
        }
    }

    /**
     * The text size swings from 14 to 28 and back to 14 over 1500 ms, while the new count is set
     * at once.
     */
    private void setRecommendTimes(ViewHolder viewHolder, int recommendTimes) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(viewHolder.recommendTimes, "textSize", 14f, 28f, 14f);
        animator.setDuration(1500);
        animator.start();
        viewHolder.recommendTimes.setText(String.valueOf(recommendTimes));
    }

    private Handler handler;

    /**
     * The animation starts only when the row's view is found; otherwise nothing is posted. The
     * runnable raises progress by 10 on each tick, with the first tick at once and then one every
     * 100 ms. Progress reaches 100 on the tenth tick, about 900 ms later, and then the runnable
     * marks the animation as done and calls setCustButtonBg.
     */
    private void animatedCustomButton(final int pos) {
        int firstVisibleItem = mListView.getPullRootView().getFirstVisiblePosition() - 1;
        View v = mListView.getPullRootView().getChildAt(pos - firstVisibleItem);
        if (v != null) {
            final ViewHolder holder = (ViewHolder) v.getTag();
            Runnable runnable = new Runnable() {
                private int progress = 0;

                @Override
                public void run() {
                    progress += 10;
                    holder.btnComeOn.setProgress(progress);
                    // Progress steps through 10, 20, ... 100, so this equality is met exactly on
                    // the tenth tick, and no further tick is posted after it.
                    if (progress == 100) {
                        handler.removeCallbacks(this);
                        progress = 0;
                        mBtnAnimatedEnd.put(pos, true);
                        setCustButtonBg(pos);
                    } else {
                        handler.postDelayed(this, 100);
                    }
                }
            };
            handler.post(runnable);
        }
    }


    /**
     * Sends the token from SpUtils (an empty string if it is unset) and the item id as form
     * params, and the request is queued under the "praise" tag.
     */
    private void sendPraise(final int pos) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(context, "token_key", "").toString());
        params.put("speak_id", lsTalkBean.get(pos).getId());

        NormalPostRequest postRequest = new NormalPostRequest("https://www.sample-host.example/tuoba/speakpraise/create", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The network-end flag is set before parsing, so any branch below can settle the
                // button.
                mBtnNetEnd.put(pos, true);
                try {
                    ((UserPersonalActivityVersion2) context).closeProgress();
                    String ret = response.getString("status");
                    // A status of 1 means the praise was stored. Any other value counts as a
                    // failure: it forces the animation-end flag true so the button is restored at
                    // once, and it shows the server's message.
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            mBtnNetStatus.put(pos, true);
                            setCustButtonBg(pos);
                            break;
                        default:
                            mBtnAnimatedEnd.put(pos, true);
                            mBtnNetStatus.put(pos, false);
                            setCustButtonBg(pos);
                            String message = response.getString("message");
                            ToastUtils.showToast(context, message);
                            break;
                    }
                } catch (JSONException e) {
                    // A response that lacks the expected keys is treated like a failed praise.
                    mBtnAnimatedEnd.put(pos, true);
                    mBtnNetStatus.put(pos, false);
                    ((UserPersonalActivityVersion2) context).closeProgress();
                    setCustButtonBg(pos);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((UserPersonalActivityVersion2) context).closeProgress();
                // A transport error sets all three flags so that setCustButtonBg restores the
                // clickable button, and then the error text is shown.
                mBtnAnimatedEnd.put(pos, true);
                mBtnNetStatus.put(pos, false);
                mBtnNetEnd.put(pos, true);
                setCustButtonBg(pos);
                ToastUtils.showToast(context, error.toString());
            }
        }, params);
        HttpUtils.startVolley(postRequest, "praise");
    }
}
