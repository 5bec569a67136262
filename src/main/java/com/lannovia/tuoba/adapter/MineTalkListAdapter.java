/*
 * Lists the user's own posts in a pull-to-refresh list and runs a praise button whose final look
 * depends on two separate events: a one-second progress animation and a POST to the praise
 * endpoint. Three SparseArrays keyed by position hold the flags for animation done, network done
 * and network success. The animation Runnable, the Volley callbacks and setCustButtonBg share
 * these flags, and setCustButtonBg restyles a button only once both done-flags are true for that
 * position. On success, the TalkBean's status and count are changed, so a later rebind in setData
 * shows the praised state. The Activity passed in must be a MainActivity, because the request path
 * casts it to call its progress dialog methods.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tuoba Adapter
 */
public class MineTalkListAdapter extends BaseAdapter {

	// 6. 点赞动画处理,各按钮状态保存
	private SparseArray<Boolean> mBtnAnimatedEnd; //动画结束
	/**
	 * Holds true once the praise request reported success and false on any failure. It is read
	 * only after both done-flags are set.
	 */
	private SparseArray<Boolean> mBtnNetStatus; // 接口返回状态
	private SparseArray<Boolean> mBtnNetEnd; // 网络结束
	/**
	 * Used to map a list position to its visible row view through getFirstVisiblePosition and
	 * getChildAt.
	 */
	private PullToRefreshListView mListView;
	/**
	 * One array serves the whole adapter. It is handed to every row's ExpandableTextView together
	 * with that row's position.
	 */
	private final SparseBooleanArray mCollapsedStatus;
    
	private Handler handler;
    private Activity context;
    public List<TalkBean> lsTalkBean;

    public MineTalkListAdapter(Activity cn, ArrayList<TalkBean> dataList, PullToRefreshListView listview) {
    	
        lsTalkBean = dataList;
        context = cn;
        mListView = listview;
        // Created on the thread that builds the adapter. The animation steps post to it, so they
        // run on that thread's Looper.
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


    public void setData(ArrayList<TalkBean> dataList) {
        this.lsTalkBean = dataList;
    }

    @Override
    public Object getItem(int position) {
        return lsTalkBean.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // 5. use viewholder so I'll don't lose the setTag
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;
        OnClick listener;
        if (convertView==null) {
            // The praise button starts hidden on every newly inflated row. Only the image gets the
            // OnClick listener here.
            convertView=LayoutInflater.from(context).inflate(R.layout.item_talk_version5, null);
            viewHolder = new ViewHolder();
            viewHolder.talkContent=(ExpandableTextView) convertView.findViewById(R.id.expand_text_view);
            viewHolder.recommendTimes=(TextView) convertView.findViewById(R.id.tv_item_of_talk_recommend_times);
            viewHolder.imgContent=(ImageView) convertView.findViewById(R.id.img_item_of_talk_pic);
            viewHolder.nickName=(TextView) convertView.findViewById(R.id.tv_item_of_talk_nickname);
            viewHolder.talkTime=(TextView) convertView.findViewById(R.id.tv_item_of_talk_time);
            viewHolder.imgIcon=(ImageView) convertView.findViewById(R.id.img_item_of_talk_icon);
            viewHolder.btnComeOn=(CustomButton) convertView.findViewById(R.id.btn_come_on_item_talks);
            
            viewHolder.btnComeOn.setVisibility(View.GONE);
            listener = new OnClick();
            viewHolder.imgContent.setOnClickListener(listener);
            convertView.setTag(viewHolder);
            // The listener is stored under the image's resource id, which setTag(int, Object)
            // accepts as a key. The else branch reads it back with the same key.
            convertView.setTag(viewHolder.imgContent.getId(), listener);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            listener = (OnClick) convertView.getTag(viewHolder.imgContent.getId());
        }
        
        // 还需要设置显示数据
        setData(viewHolder, position);
        // The recycled row's listener is pointed at the new position, so an image tap opens the
        // picture for the post now shown.
        listener.setPosition(position);
        return convertView;
    }
    
    /**
     * 7. Tuoba 设置显示数据
     *
     * @param viewHolder
     */
    private void setData(ViewHolder viewHolder, int pos) {
    	
    	TalkBean bean = lsTalkBean.get(pos);
        // 7.1 昵称
        String nickName = SpUtils.get(context, "user_nick_key", 
        			context.getResources().getString(R.string.app_name)).toString();
        // Every row shows the nickname stored under user_nick_key, or the app name if none is
        // stored, rather than a name taken from the bean.
        viewHolder.nickName.setText(nickName);
        

        // 7.2 播出时间
        viewHolder.talkTime.setText(bean.getTime_string());
        
        // 7.3 支吐吧内容
        viewHolder.talkContent.setText(bean.getTalk_content(),  mCollapsedStatus, pos);

        // 7.4 鼓励次数
        viewHolder.recommendTimes.setText(String.valueOf(bean.getRecommend_times()));

        // 7.5 是否可以鼓励,按钮显示
        if (bean.getRecommendStatus() == 0) {
        	// A recommend status of 0 gives a clickable come_on button. Any other value gives the
        	// locked already_come_on look.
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
        
        // 7.6 用户头像
        ImgLoaderMgr.getInstance(context).display(context, viewHolder.imgIcon, bean.getIcon_url(), 
    			0, 0, 3, null, true);
        
        // 7.7 支吐吧图片
        if (TextUtils.isEmpty(bean.getPic_url())) {
        	// An empty or null picture URL hides the image. The else branch sets VISIBLE
        	// explicitly, because a recycled row may still be hidden.
        	viewHolder.imgContent.setVisibility(View.GONE);
        } else {
        	viewHolder.imgContent.setVisibility(View.VISIBLE);
	        ImgLoaderMgr.getInstance(context)
	                    .display(context, viewHolder.imgContent, bean.getPic_url(), 0, 0, 5, null, false);
        }
    }

    private void updateView(ViewHolder holder, int itemIndex) {
    	
    	// Marks the post as praised and adds one to its count in the bean itself. A null holder
    	// means the row is off-screen, and the next getView picks up the change.
    	TalkBean bean = lsTalkBean.get(itemIndex);
        // 7.5 是否可以鼓励
    	bean.setRecommendStatus(1);
        // 7.4 鼓励次数
        int nowtimes = bean.getRecommend_times() + 1;
        bean.setRecommend_times(nowtimes);
    	if (holder != null) {
	        setRecommendTimes(holder, nowtimes);
    	}
    }

    
    // 6.2 点赞动画处理,根据状态设置按钮
    	// 1)入口
    private void setCustButtonBg(int pos) {
    	
    		// 6.2.1 按钮(in List View)的位置范围
    	int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
		// getChildAt takes an index among visible children. For example, position 12 with first
		// visible 10 gives child 2. Off-screen rows give null; then only the bean takes the outcome.
		View view = mListView.getRefreshableView().getChildAt(pos - firstVisible);
		if(view != null) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// 6.2.2 动画,网络请求完成了才可以设置按钮背景
			if (mBtnAnimatedEnd.get(pos) != null && mBtnAnimatedEnd.get(pos) &&
					mBtnNetEnd.get(pos) != null && mBtnNetEnd.get(pos)) {
				// Both events have finished here, so the progress drawn on the button is cleared
				// before the final style is applied.
				viewHolder.btnComeOn.setProgress(0);
				if (mBtnNetStatus.get(pos)) {
					viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_already_come_on);
					viewHolder.btnComeOn.setClickable(false);
					viewHolder.btnComeOn.setText(context.getResources().getString(R.string.already_come_on));
		        	viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.bottom_text_color_normal));
		        	updateView(viewHolder, pos);
				} else {
					viewHolder.btnComeOn.setBackgroundResource(R.drawable.tuoba_shape_come_on);
					viewHolder.btnComeOn.setClickable(true);
					viewHolder.btnComeOn.setText(context.getResources().getString(R.string.come_on));
		        	viewHolder.btnComeOn.setTextColor(context.getResources().getColor(R.color.textview_foucs));
				}
				// Clearing the done-flags makes a later call for this position do nothing until
				// both events report again.
				mBtnAnimatedEnd.remove(pos);
				mBtnNetEnd.remove(pos);
				mBtnAnimatedEnd.remove(pos);
			}
		} else if (mBtnAnimatedEnd.get(pos) != null && mBtnAnimatedEnd.get(pos) &&
				mBtnNetEnd.get(pos) != null && mBtnNetEnd.get(pos)) {
			// The row is off-screen, so only the model is updated on success; no view is touched.
			if (mBtnNetStatus.get(pos)) {
				updateView(null, pos);
			}
			mBtnAnimatedEnd.remove(pos);
			mBtnNetEnd.remove(pos);
		}
    }
    
    /**
    * 设置数字
    *
    * @param viewHolder
     * @param recommendTimes
    */
	private void setRecommendTimes(ViewHolder viewHolder, int recommendTimes) {

	    // Animating textSize goes through TextView.setTextSize(float), growing the count from 14
	    // to 28 and back over 1.5 s. The new number is set at once, not when the animation ends.
	    ObjectAnimator animator = ObjectAnimator.ofFloat(viewHolder.recommendTimes, "textSize", 14f, 28f, 14f);
	    animator.setDuration(1500);
	    animator.start();

	    viewHolder.recommendTimes.setText(String.valueOf(recommendTimes));
	}
	
    // 2)动画处理
	/**
	 * Each animation keeps its own progress. It steps by 10 every 100 ms, so it reaches 100
	 * after about one second.
	 */
	private void animatedCustomButton(final int pos) {
		// 在对应的item中寻找到button控件
		int firstVisible = mListView.getRefreshableView().getFirstVisiblePosition();
		View v = mListView.getRefreshableView().getChildAt(pos - firstVisible);
		// An off-screen row gets no animation, so nothing here sets its animation flag.
		if (v != null) {
			final ViewHolder holder = (ViewHolder) v.getTag();
			Runnable runnable = new Runnable() {
				private int progress = 0;

				public void run() {
					progress += 10;
					holder.btnComeOn.setProgress(progress);
					// Starting from 0 in steps of 10, the progress reaches exactly 100 on the
					// tenth run, so the equality check ends the loop.
					if (progress == 100) {
						handler.removeCallbacks(this);
						// 动画结束
						progress = 0;
						// Whichever event finishes second, this animation or the network reply,
						// ends up making the restyle in setCustButtonBg.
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
    // 3)处理网络状态
    private void sendPraise(final int pos) { // 7.8 点赞

    	// The request carries the stored login token, or an empty string, and the post's id.
    	Map<String, String> params = new HashMap<String, String>();
    	params.put("token", SpUtils.get(context, "token_key", "").toString());
    	params.put("speak_id", lsTalkBean.get(pos).getId());
    	NormalPostRequest postRequest = new NormalPostRequest("https://www.service.example/tuoba/speakpraise/create",
	    		new Response.Listener<JSONObject>() {
	
	    	   			@Override
	    	   			public void onResponse(JSONObject response) {
	    	   				// The network flag is set before the reply is parsed, so a reply that
	    	   				// fails to parse still counts as finished.
	    	   				mBtnNetEnd.put(pos, true);
	    	   				try {
			    	   			((MainActivity) context).closeProgress();
			    	   			    	   			
				        		String ret = response.getString("status");
				                switch (Integer.valueOf(ret)) {
					                case 1:
			    						// Only success waits for the animation: the animation flag
			    						// is left for the Runnable to set.
			    						mBtnNetStatus.put(pos, true);
					                    setCustButtonBg(pos);
					                    break;
					                default:
					                	// On failure the animation flag is forced true, so the
					                	// button is restored at once even if the progress
					                	// animation is still running.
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
	    	   		},
	    	   		new Response.ErrorListener() {

	    	   			@Override
	    	   			public void onErrorResponse(VolleyError error) {
	    	   			    ((MainActivity) context).closeProgress();
	    	   			    // A transport error sets all three flags together, so setCustButtonBg
	    	   			    // restores the clickable state right away.
	    	   			    mBtnAnimatedEnd.put(pos, true);
	    	   			    mBtnNetStatus.put(pos, false);
	    	   			    mBtnNetEnd.put(pos, true);
	    	   			    setCustButtonBg(pos);
	    	   			    
	    	   			    ToastUtils.showToast(context, error.toString());
	    	   			}
	    	   		}, params);

    	HttpUtils.startVolley(postRequest, "praise");
    }

    private class ViewHolder {

        private ImageView imgIcon; // 支吐吧头像
        private TextView nickName; //昵称
        private TextView talkTime; // 支吐吧时间
        private ExpandableTextView talkContent; // 支吐吧内容
        private ImageView imgContent; // 6.5 支吐吧图片内容
        private TextView recommendTimes; // 支吐吧赞数
        private CustomButton btnComeOn; // 支吐吧赞
        
    }
    
    // 8. 点赞按钮点击事件
    class OnClick implements View.OnClickListener {
		
    	/**
    	 * Set by getView on every bind, so it always names the row this listener's view currently
    	 * shows.
    	 */
    	int position;
		public void setPosition(int position) {  
		    this.position = position;  
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.img_item_of_talk_pic :
	                    Intent picIntent = new Intent(context, ViewImageActivity.class);
	                    picIntent.putExtra("picUrl", lsTalkBean.get(position).getPic_url());
	                    context.startActivity(picIntent);
					break;
				case R.id.btn_come_on_item_talks :
					// The flag is reset before a new attempt, so a true left from an earlier
					// praise cannot pair with the new network result.
					mBtnAnimatedEnd.put(position, false); // 动画未开始
					TalkBean bean = lsTalkBean.get(position);
					// 7.8 鼓励
		        	if (bean.getRecommendStatus() == 0) {
		        		// Only a post with status 0 is sent. The clicked view is made unclickable
		        		// so a second tap cannot start another request while this one is running.
		        		v.setClickable(false);
		        		((MainActivity) context).createLoadingDialog();
		        		animatedCustomButton(position);
		        		sendPraise(position);
		        	}
			      	break;
				default :
					break;
			}
		}
		
	}
}
