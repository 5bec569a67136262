/*
 * Shows a category picker for requesting a match and posts the chosen category to the server.
 * initViews wires the close image and the study and daily buttons to onClick. It also builds three
 * sets of floating sub-buttons, but only the sport set is turned into a FloatingActionMenu, which
 * opens from the sport button. Each category tap in onClick calls postMatchRequestToServer with a
 * category id from TuobaConstant. The menu state listener hides the category labels while the
 * sport menu is open and shows them again when it closes.
 */
package com.lannovia.tuoba.activity;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.utils.HttpUtils;
import com.lannovia.tuoba.utils.NormalPostRequest;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.ToastUtils;
import com.lannovia.tuoba.utils.VolleyErrorHelper;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for every view given setOnClickListener(this) in initViews, and as
 * the state listener for the sport menu.
 */
public class AddMatchActivity extends BaseActivity implements View.OnClickListener, FloatingActionMenu.MenuStateChangeListener {
    /**
     * Assigned only in initViews, called from onCreate; closeAllMenu dereferences it, so initViews
     * must run before any click or menu callback.
     */
    private FloatingActionMenu mSportMenu;
    private FloatingActionMenu mStudyMenu;
    private FloatingActionMenu mDailyMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popupwindow_select_category_version2);
        initViews();
    }


    /**
     * setBackground(null) below needs API 16, and the annotation tells lint that. Each text button
     * uses it to drop its default frame so only the sub-button's selector background shows.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void initViews() {
        ImageView closeImg = (ImageView) findViewById(R.id.img_popupwindow_add_talk_close);
        closeImg.setOnClickListener(this);

        ImageButton sportBtn = (ImageButton) findViewById(R.id.imgbtn_sport);
        ImageButton studyBtn = (ImageButton) findViewById(R.id.imgbtn_study);
        ImageButton dailyBtn = (ImageButton) findViewById(R.id.imgbtn_daily);
        // Study and daily post a fixed category as soon as they are tapped. The sport button gets
        // no listener here because the sport menu built below is attached to it.
        dailyBtn.setOnClickListener(this);
        studyBtn.setOnClickListener(this);
        SubActionButton.Builder dailyBuilder = new SubActionButton.Builder(this);
        dailyBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.daily_small_selector));
        // A single dp105-square LayoutParams is shared by all nine sub-buttons and by the text
        // button placed inside each, so every sub-button comes out the same size.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.dp105), getResources().getDimensionPixelSize(R.dimen.dp105));
        dailyBuilder.setLayoutParams(layoutParams);
        Button daily_sleep = new Button(this);
        Button daily_food = new Button(this);
        Button daily_work = new Button(this);
        daily_sleep.setText(getResources().getString(R.string.daily_sleep));
        // Sizes are given in sp so the text follows the user's font scale setting.
        daily_sleep.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        daily_food.setText(getResources().getString(R.string.daily_food));
        daily_food.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        daily_work.setText(getResources().getString(R.string.daily_work));
        daily_work.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        daily_food.setTextColor(getResources().getColor(android.R.color.white));
        daily_sleep.setTextColor(getResources().getColor(android.R.color.white));
        daily_work.setTextColor(getResources().getColor(android.R.color.white));
        daily_sleep.setBackground(null);
        daily_food.setBackground(null);
        daily_work.setBackground(null);
        // The builder is reused: setContentView swaps the content before each build(), so each
        // SubActionButton wraps its own text button while sharing the daily background and size.
        SubActionButton sleep = dailyBuilder.setContentView(daily_sleep, layoutParams).build();
        // onClick switches on the ids set on these sub-buttons.
        sleep.setId(R.id.sleep_id);
        sleep.setOnClickListener(this);
        SubActionButton food = dailyBuilder.setContentView(daily_food, layoutParams).build();
        food.setId(R.id.food_id);
        food.setOnClickListener(this);
        SubActionButton work = dailyBuilder.setContentView(daily_work, layoutParams).build();
        work.setId(R.id.work_id);
        work.setOnClickListener(this);

        Button sport_jianshen = new Button(this);
        Button sport_jianfei = new Button(this);
        Button sport_paobu = new Button(this);
        sport_jianshen.setText(getResources().getString(R.string.sport_jianshen));
        sport_jianshen.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sport_jianfei.setText(getResources().getString(R.string.sport_jianfei));
        sport_jianfei.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sport_paobu.setText(getResources().getString(R.string.sport_paobu));
        sport_paobu.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        sport_paobu.setTextColor(getResources().getColor(android.R.color.white));
        sport_jianfei.setTextColor(getResources().getColor(android.R.color.white));
        sport_jianshen.setTextColor(getResources().getColor(android.R.color.white));
        sport_jianfei.setBackground(null);
        sport_jianshen.setBackground(null);
        sport_paobu.setBackground(null);
        SubActionButton.Builder sportBuilder = new SubActionButton.Builder(this);
        sportBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.sport_small_selector));
        sportBuilder.setLayoutParams(layoutParams);
        // The sport buttons are built in jianfei, jianshen, paobu order, but they are added to the
        // menu as jianshen, jianfei, paobu. The order of the addSubActionView calls decides where
        // each one sits on the arc.
        SubActionButton jianfei = sportBuilder.setContentView(sport_jianfei, layoutParams).build();
        jianfei.setId(R.id.jianfei_id);
        jianfei.setOnClickListener(this);
        SubActionButton jianshen = sportBuilder.setContentView(sport_jianshen, layoutParams).build();
        jianshen.setId(R.id.jianshen_id);
        jianshen.setOnClickListener(this);
        SubActionButton paobu = sportBuilder.setContentView(sport_paobu, layoutParams).build();
        paobu.setId(R.id.paobu_id);
        paobu.setOnClickListener(this);
        // Fans the three sport sub-buttons over an arc from 0 to 135 degrees, at a dp100 radius
        // around the sport button the menu is attached to. Each one takes its width and height
        // from the shared dp105 LayoutParams.
        mSportMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(jianshen, jianshen.getLayoutParams().width, jianshen.getLayoutParams().height)
                .addSubActionView(jianfei, jianfei.getLayoutParams().width, jianfei.getLayoutParams().height)
                .addSubActionView(paobu, paobu.getLayoutParams().width, paobu.getLayoutParams().height)
                .setStartAngle(0)
                .setEndAngle(135)
                .setRadius(getResources().getDimensionPixelSize(R.dimen.dp100))
                .attachTo(sportBtn)
                .build();
        // Registering here makes onMenuOpened and onMenuClosed fire for the sport menu, and those
        // toggle the category labels.
        mSportMenu.setStateChangeListener(this);

        Button study_english = new Button(this);
        Button study_kaoyan = new Button(this);
        Button study_homework = new Button(this);
        study_english.setText(getResources().getString(R.string.study_english));
        study_english.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        study_kaoyan.setText(getResources().getString(R.string.study_kaoyan));
        study_kaoyan.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        study_homework.setText(getResources().getString(R.string.study_homework));
        study_homework.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        study_homework.setTextColor(getResources().getColor(android.R.color.white));
        study_kaoyan.setTextColor(getResources().getColor(android.R.color.white));
        study_english.setTextColor(getResources().getColor(android.R.color.white));
        study_english.setBackground(null);
        study_kaoyan.setBackground(null);
        study_homework.setBackground(null);

        SubActionButton.Builder studyBuilder = new SubActionButton.Builder(this);
        studyBuilder.setBackgroundDrawable(getResources().getDrawable(R.drawable.study_small_selector));
        studyBuilder.setLayoutParams(layoutParams);
        SubActionButton english = studyBuilder.setContentView(study_english, layoutParams).build();
        english.setId(R.id.english_id);
        english.setOnClickListener(this);
        SubActionButton kaoyan = studyBuilder.setContentView(study_kaoyan, layoutParams).build();
        kaoyan.setId(R.id.kaoyan_id);
        kaoyan.setOnClickListener(this);
        SubActionButton homework = studyBuilder.setContentView(study_homework, layoutParams).build();
        homework.setId(R.id.homework_id);
        homework.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause. Both use the class's simple name, so the analytics
        // start and end refer to the same page.
        MobclickAgent.onPageStart(AddMatchActivity.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(AddMatchActivity.class.getSimpleName());
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
    /**
     * Sends one match request for the given category id. The loading dialog opened first is closed
     * in both the success and the error listener, so any completed request dismisses it.
     */
    private void postMatchRequestToServer(int categoryId) {
        createLoadingDialog();                                //弹出一个加载对话框

        Map<String, String> params = new HashMap<String, String>();     //创建一个Map用作传递参数
        //填充参数
        params.put("token", SpUtils.get(AddMatchActivity.this, "token_key", "").toString());
        params.put("title_id", String.valueOf(categoryId));

        //新建一个volley请求
        NormalPostRequest volleyRequest = new NormalPostRequest("https://www.server.example/api/matchuser/create", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                //当时返回代码成功的时候

                closeProgress();                                     //关闭掉加载的动画

                try {
                    //解析json
                    String ret = response.getString("status");
                    // The status arrives as a string and is parsed to an int, and only 1 counts as
                    // success. For example, "1" shows the match_soon toast and closes the screen.
                    // Any other value, such as "0", keeps the screen open and toasts the server's
                    // message field.
                    switch (Integer.valueOf(ret)) {
                        case 1:
                            ToastUtils.showToastByStringId(AddMatchActivity.this, R.string.match_soon);
                            finish();
                            break;
                        default:
                            String message = response.getString("message");
                            ToastUtils.showToast(AddMatchActivity.this, message);

                    }
                } catch (JSONException e) {
                    closeProgress();
                    e.printStackTrace();
                }
            }
        } /*关于报错的处理*/, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                closeProgress();
                // VolleyErrorHelper turns the network or HTTP error into the string shown in the
                // toast.
                ToastUtils.showToast(AddMatchActivity.this, VolleyErrorHelper.getMessage(error, AddMatchActivity.this));
            }
        }, params);
        //开始访问服务器数据
        HttpUtils.startVolley(volleyRequest, "addmatch");
    }
    
    @Override
    public void onClick(View v) {
        // Dispatches on view ids set in initViews. Study and daily send fixed ids (kaoyan and
        // sleep), while the three sport cases come from the sport menu's sub-buttons.
        switch (v.getId()) {
            case R.id.img_popupwindow_add_talk_close:
                closeAllMenu();
                finish();
                break;
            case R.id.imgbtn_study:
                postMatchRequestToServer(TuobaConstant.mKaoyanId);
                break;
            case R.id.imgbtn_daily:
                postMatchRequestToServer(TuobaConstant.mSleepId);
                break;
            case R.id.jianshen_id:
                postMatchRequestToServer(TuobaConstant.mJIanshenId);
                break;
            case R.id.jianfei_id:
                postMatchRequestToServer(TuobaConstant.mJIanfeiId);
                break;
            case R.id.paobu_id:
                postMatchRequestToServer(TuobaConstant.mPaobuId);
                break;
        }
    }

    /**
     * Only the sport menu is checked; close(true) animates its sub-buttons back into the sport
     * button.
     */
    private void closeAllMenu() {
        if (mSportMenu.isOpen()) {
            mSportMenu.close(true);
        }
    }

    /**
     * Hides the category labels while the sport menu is open; onMenuClosed shows them again.
     */
    @Override
    public void onMenuOpened(FloatingActionMenu menu) {
        closeAllMenu();
        setTextVisiable(false);
    }

    @Override
    public void onMenuClosed(FloatingActionMenu menu) {
        setTextVisiable(true);
    }


    /**
     * INVISIBLE rather than GONE keeps each label's space, so nearby views do not shift. The three
     * ids must exist in the content layout, or findViewById returns null here.
     */
    private void setTextVisiable(boolean visiable) {
        findViewById(R.id.tv_sport).setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_kaoyan).setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
        findViewById(R.id.tv_daily).setVisibility(visiable ? View.VISIBLE : View.INVISIBLE);
    }
}
