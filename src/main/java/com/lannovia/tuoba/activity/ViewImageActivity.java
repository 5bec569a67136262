/*
 * Shows one picture full screen in a zoomable photo view under a common header. The url comes from
 * the "picUrl" extra and is loaded with Glide; without it, the activity shows the file
 * talk_pic.png under TuobaConstant.TALK_PIC_PATH. The header's back controls just close the
 * screen, while its operate control closes it with RESULT_OK.
 */
package com.lannovia.tuoba.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.image.GlideUtil;
import com.easemob.easeui.widget.photoview.EasePhotoView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class ViewImageActivity extends BaseActivity {
    private String mPicUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_view_layout);
        mPicUrl = getIntent().getStringExtra("picUrl");
        initCommonHead(true, "", false, getResources().getString(R.string.view_pic), false, getResources().getString(R.string.back), this);
        initViews();
    }

    private void initViews() {
        ImageView mSoureImg = (EasePhotoView) findViewById(R.id.img_view_imageview_pic);
        // A missing or empty extra selects the local file instead of a network load.
        if (!TextUtils.isEmpty(mPicUrl))
            GlideUtil.load(this, mPicUrl, mSoureImg);
        else
            mSoureImg.setImageURI(Uri.fromFile(new File(TuobaConstant.TALK_PIC_PATH, "talk_pic.png")));
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(ViewImageActivity.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(ViewImageActivity.class.getSimpleName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_common_head_back:
            case R.id.tv_common_head_back:
                finish();
                break;

            case R.id.tv_common_head_operate:
                // Lets a caller that started this screen for a result tell the operate action
                // apart from a plain back.
                setResult(RESULT_OK);
                finish();
                break;

            default:
                break;
        }
    }
}
