/*
 * Binds a list of talk posts to the rows of a pull-to-refresh list and runs a per-row "come on"
 * (praise) action. getView inflates or reuses a row, caches its views in a ViewHolder, and points
 * the row's single OnClick listener at the position now shown. A praise tap starts two things
 * together: a button progress animation stepped through a Handler, and a Volley POST. Each records
 * its finish in sparse arrays keyed by position, and setCustButtonBg restyles the button and
 * raises the count only once both have finished. The network callbacks cast the Activity to
 * MainActivity, so the adapter must be built with one.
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
import com.lannovia.tuoba.activity.MainActivity;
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
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkListAdapter extends BaseAdapter{
    private Activity context;
    private Handler handler;
    private PullToRefreshListView mListView;
    public List<TalkBean> lsTalkBean;
    /**
     * Per position, true once the button animation reached 100, or once a failed praise marked it
     * finished early.
     */
    private SparseArray<Boolean> mBtnAnimatedEnd;
    /**
     * Per position, true once the praise request has answered or failed.
     */
    private SparseArray<Boolean> mBtnNetEnd;
    /**
     * Per position, true when the server answered with status 1 and false on any failure.
     */
    private SparseArray<Boolean> mBtnNetStatus;

    /**
     * Per-item expanded or collapsed state for ExpandableTextView, so a reused row does not carry
     * over another item's state.
     */
    private final SparseBooleanArray mCollapsedStatus;

    public TalkListAdapter(Activity cn, ArrayList<TalkBean> dataList, PullToRefreshListView listview) {
        lsTalkBean = dataList;
        context = cn;
        mListView = listview;
        // Created in the constructor, so it runs on the looper of the thread that builds the
        // adapter; every animation step is posted here.
        handler = new Handler();

        mBtnAnimatedEnd = new SparseArray<Boolean>();
        mBtnNetEnd = new SparseArray<Boolean>();
        mBtnNetStatus = new SparseArray<Boolean>();

        mCollapsedStatus = new SparseBooleanArray();
    }

    @Override
    public int getCount() {
        return lsTalkBean.size();
    }
    /**
     * Only swaps the list reference and does not call notifyDataSetChanged. The pending flags stay
     * keyed by position, so they then refer to whatever item sits at that index.
     */
    public void setData(ArrayList <TalkBean> dataList)
    {
        lsTalkBean = dataList;
    }
    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it is not stable across data changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        OnClick listener;
        if (convertView == null){

            convertView = LayoutInflater.from(context).inflate(R.layout.item_talk_version5, null);
            viewHolder = new ViewHolder();

            viewHolder.talkContent = (ExpandableTextView)convertView.findViewById(R.id.expand_text_view);
            viewHolder.recommendTimes = (TextView)convertView.findViewById(R.id.tv_item_of_talk_recommend_times);

            viewHolder.imgContent = (ImageView)convertView.findViewById(R.id.img_item_of_talk_pic);
            viewHolder.nickName = (TextView)convertView.findViewById(R.id.tv_item_of_talk_nickname);
            viewHolder.talkTime = (TextView)convertView.findViewById(R.id.tv_item_of_talk_time);
            viewHolder.imgIcon = (CircleImageView) convertView.findViewById(R.id.img_item_of_talk_icon);
            viewHolder.btnComeOn = (CustomButton) convertView.findViewById(R.id.btn_come_on_item_talks);

            listener = new OnClick();
            viewHolder.btnComeOn.setOnClickListener(listener);
            viewHolder.imgContent.setOnClickListener(listener);
            viewHolder.imgIcon.setOnClickListener(listener);

            convertView.setTag(viewHolder);
            convertView.setTag(viewHolder.talkContent.getId(), listener);
            convertView.setTag(viewHolder.imgContent.getId(), listener);
            convertView.setTag(viewHolder.imgIcon.getId(), listener);
            convertView.setTag(viewHolder.btnComeOn.getId(), listener);

        } else {
            viewHolder = (ViewHolder)convertView.getTag();
            listener = (OnClick)convertView.getTag(viewHolder.imgIcon.getId());
        }

        setData(viewHolder, position);
        listener.setPosition(position);
        return convertView;
    }
    /**
     * Fills a row from its bean. A recommend status of 0 shows a clickable "come on" button, and
     * any other value shows the unclickable already-praised style, so a reused row never keeps the
     * previous item's look.
     */
    private void setData(ViewHolder viewHolder , int pos)
    {
        TalkBean bean = lsTalkBean.get(pos);
        viewHolder.nickName.setText(bean.getNickName());
        viewHolder.talkTime.setText(bean.getTime_string());
        // Passing the position and the shared state lets the text view restore this item's own
        // expanded state.
        viewHolder.talkContent.setText(bean.getTalk_content(), mCollapsedStatus, pos);
        viewHolder.recommendTimes.setText(String.valueOf(bean.getRecommend_times()));
        if (bean.getRecommendStatus()==0) {
            viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_come_on);
            viewHolder.btnComeOn.setClickable(true);
            viewHolder.btnComeOn.setText(context.getResources().getString(R.string.come_on));
            viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.textview_foucs));
        }else{
            viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
            viewHolder.btnComeOn.setClickable(false);
            viewHolder.btnComeOn.setText(context.getResources().getString(R.string.already_come_on));
            viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.white));
        }
        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon,
                bean.getIcon_url(), 0, 0, 3, null, false);

        // Rows without a picture hide the image view, so a reused row does not keep showing the
        // previous item's picture.
        if (TextUtils.isEmpty(bean.getPic_url())){
             viewHolder.imgContent.setVisibility(View.GONE);
        } else {
            viewHolder.imgContent.setVisibility(View.VISIBLE);
            ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgContent,
                    bean.getPic_url(), 0, 0, 5, null, false);
        }
    }

    /**
     * Marks the bean as praised and adds one to its count, for example 4 becomes 5. A null holder
     * means the row is off screen, so only the bean changes and the next bind shows it.
     */
    private void updateView(ViewHolder holder, int itemIndex){
        TalkBean bean = lsTalkBean.get(itemIndex);
        bean.setRecommendStatus(1);

        int nowtimes = bean.getRecommend_times() + 1;
        bean.setRecommend_times(nowtimes);
        if (holder != null){
            setRecommendTimes(holder, nowtimes);
        }

    }
    // The button is only updated once both the animation and the request have finished.
    private void setCustButtonBg(int pos){

        // Child index is the position minus the first visible one. A row scrolled off screen gives
        // null; then only the bean takes the outcome, and the next bind shows it.
        int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
        final View view = mListView.getRefreshableView().getChildAt(pos-firstVisible);
        ViewHolder viewhold;
        if (view !=null){

            viewhold = (ViewHolder)view.getTag();
            // If only one of the two flags is set, nothing happens here; the other finisher calls
            // this method again later.
            if (mBtnAnimatedEnd.get(pos) != null && mBtnAnimatedEnd.get(pos) == true ) {

                if (mBtnNetEnd.get(pos)!= null && mBtnNetEnd.get(pos) == true ) {
                    // Clears the progress fill before the final style is applied.
                    viewhold.btnComeOn.setProgress(0);
                    // On success the button gets the already-praised style, and updateView raises
                    // the count and plays the count animation.
                    if (mBtnNetStatus.get(pos) == true) {

                        viewhold.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
                        viewhold.btnComeOn.setClickable(false);
                        viewhold.btnComeOn.setText(context.getResources().getString(R.string.already_come_on));
                        viewhold.btnComeOn.setTextColor(context.getResources().getColor(R.color.bottom_text_color_normal));
                        updateView(viewhold, pos);
                    }else{

                        // On failure the button goes back to its clickable state so the user can
                        // try again.
                        viewhold.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_come_on);
                        viewhold.btnComeOn.setClickable(true);
                        viewhold.btnComeOn.setText(context.getResources().getString(R.string.come_on));
                        viewhold.btnComeOn.setTextColor(context.getResources().getColor(R.color.textview_foucs));
                    }

                    // Clears the finish flags so the next praise on this position starts from a
                    // clean state.
                    mBtnAnimatedEnd.remove(pos);
                    mBtnNetEnd.remove(pos);
                    mBtnAnimatedEnd.remove(pos);
                }
            }
        } else if (mBtnAnimatedEnd.get(pos) != null && mBtnAnimatedEnd.get(pos) == true
                && mBtnNetEnd.get(pos) != null && mBtnNetEnd.get(pos) == true) {
            if (mBtnNetStatus.get(pos) == true) {
                updateView(null, pos);
            }
            mBtnAnimatedEnd.remove(pos);
            mBtnNetEnd.remove(pos);
        }
    }
    /**
     * The animator calls setTextSize(float) on the count view, growing it from 14 to 28 and back
     * over 1.5 seconds, while the new number is shown at once.
     */
    private void setRecommendTimes(ViewHolder viewHolder, int recommendTimes){

        ObjectAnimator animator = ObjectAnimator.ofFloat(viewHolder.recommendTimes,
                "textSize", 14.0f, 28.0f, 14.0f);
        animator.setDuration(1500);
        animator.start();
        viewHolder.recommendTimes.setText(String.valueOf(recommendTimes));
    }
    /**
     * Steps the button's progress on the handler. If the row is not visible, nothing is posted and
     * mBtnAnimatedEnd keeps the value the click gave it.
     */
    private void animatedCustomButton(final int pos){
        int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
        View v =mListView.getRefreshableView().getChildAt(pos-firstVisible);
        if (v != null){
            final ViewHolder holder = (ViewHolder)v.getTag();
            Runnable runnable = new Runnable() {
                // Each animation counts its own steps, so two running at once do not share one.
                private int progress = 0;

                @Override
                public void run() {
                    // Ten steps of 10, posted 100 ms apart, reach 100 after about one second; then
                    // the finish is recorded and setCustButtonBg is tried.
                    progress += 10;
                    holder.btnComeOn.setProgress(progress);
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
     * Posts the stored token and the item's id. Both callbacks record the network finish, success
     * or failure, and then call setCustButtonBg.
     */
    private void sendPraise(final int pos) {

        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(context, "token_key", "").toString());
        params.put("speak_id",lsTalkBean.get(pos).getId());

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Set before parsing so that the success path and the exception path both count
                // the request as finished.
                mBtnNetEnd.put(pos, true);
                try {
                    ((MainActivity) context).closeProgress();
                    String ret = response.getString("status");
                    // The status string is read as an integer. Only 1 counts as success; any other
                    // value is a failure, and it also marks the animation finished so the button
                    // is restored at once.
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
                    mBtnAnimatedEnd.put(pos, true);
                    mBtnNetStatus.put(pos, false);
                    ((MainActivity) context).closeProgress();
                    setCustButtonBg(pos);
                    e.printStackTrace();
                }

            }
        };
        // A Volley error takes the same failure path as a bad status and also shows the error
        // text.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((MainActivity) context).closeProgress();
                mBtnAnimatedEnd.put(pos, true);
                mBtnNetStatus.put(pos, false);
                mBtnNetEnd.put(pos, true);
                setCustButtonBg(pos);
                ToastUtils.showToast(context, error.toString());
            }
        };
        NormalPostRequest request = new NormalPostRequest("https://www.app-server.example/app/speakpraise/create",listener,errorListener, params);
        HttpUtils.startVolley(request, "praise");

    }
    /**
     * One instance per row view. Its position always follows the latest getView call for that row.
     */
    class OnClick implements View.OnClickListener{
        int  position;
        public void setPosition(int position) {
            this.position = position;
        }
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                case R.id.img_item_of_talk_icon:
                    // The profile screen opens only when the talker's id differs from the stored
                    // user id; a tap on your own icon does nothing.
                    if (!lsTalkBean.get(position).getTalkerId().equals(SpUtils.get(context, "userid_key", "").toString())){
                        Intent intent = new Intent(context, UserPersonalActivityVersion2.class);
                        intent.putExtra("TalkBean", lsTalkBean.get(position));
                        context.startActivity(intent);
                    }

                    break;
                case R.id.img_item_of_talk_pic:
                    Intent picIntent = new Intent(context, ViewImageActivity.class);
                    picIntent.putExtra("picUrl", lsTalkBean.get(position).getPic_url());
                    context.startActivity(picIntent);
                    break;
                case R.id.btn_come_on_item_talks:

                    // Resets the animation flag before a new praise. Taps on an item whose status
                    // is not 0 start nothing. The button stays unclickable until the praise settles.
                    mBtnAnimatedEnd.put(position, false);
                    TalkBean bean = lsTalkBean.get(position);
                    if (bean.getRecommendStatus()==0){
                        v.setClickable(false);
                        animatedCustomButton(position);
                        sendPraise(position);
                    }
                    break;
            }
        }
    }

    /**
     * Holds a row's child views. It is stored as the row's tag so reuse skips findViewById.
     */
    private class ViewHolder{

        private TextView nickName;
        private ExpandableTextView talkContent;
        private TextView recommendTimes;
        private TextView talkTime;
        private ImageView imgContent;
        private CircleImageView imgIcon;
        private CustomButton btnComeOn;

    }
}
