/*
 * Popup that lets the user pick an avatar image from the gallery or the camera, sends it to a crop
 * step, and uploads a file, passing the result on to a listener. Each button dismisses the popup
 * and starts the gallery picker or camera capture on the host activity. The activity must then
 * forward its onActivityResult here, which starts a crop on the picked or captured image.
 * Uploading is separate: toUploadFile stores a tag, registers this popup with the UploadUtil
 * instance, and onUploadDone passes the response code, message and that tag to
 * FileUpLoadSuccessListener.
 */
package com.lannovia.tuoba.popupwindow;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lannovia.tuoba.R;
import com.lannovia.tuoba.constant.ResPonseCodeConstant;
import com.lannovia.tuoba.constant.TuobaConstant;
import com.lannovia.tuoba.utils.SpUtils;
import com.lannovia.tuoba.utils.UploadUtil;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PopupWindowSelectUserIcon extends PopupWindow implements View.OnClickListener, UploadUtil.OnUploadProcessListener {

    /**
     * Host activity; the gallery, camera and crop screens are started on it, so their results
     * arrive in its onActivityResult.
     */
    private Activity mActivity;

    private FileUpLoadSuccessListener mFileUploadSuccessListener;

    /**
     * Only one tag is kept: if a second upload starts before the first reports back, both
     * completions carry the newer tag.
     */
    private String mUploadFileTag;

    /**
     * Buttons are wired at construction, so contentView must contain the cancel, gallery and
     * camera TextViews.
     */
    public PopupWindowSelectUserIcon(Activity ctx, View contentView, int width, int height, boolean foucsable) {
        super(contentView, width, height, foucsable);
        this.mActivity = ctx;
        initViews(contentView);
    }

    private void initViews(View contentView) {

        TextView mTv_cancel = (TextView) contentView.findViewById(R.id.tv_popupwindow_select_pic_cancel);
        TextView mTv_fromGallery = (TextView) contentView.findViewById(R.id.tv_popupwindow_select_pic_from_gallery);
        TextView mTv_fromCamera = (TextView) contentView.findViewById(R.id.tv_popupwindow_select_pic_from_camera);

        mTv_cancel.setOnClickListener(this);
        mTv_fromGallery.setOnClickListener(this);
        mTv_fromCamera.setOnClickListener(this);
    }

    /**
     * Size and progress callbacks come with UploadUtil.OnUploadProcessListener but do nothing
     * here; only completion is passed on.
     */
    @Override
    public void initUpload(int fileSize) {
    }

    @Override
    public void onUploadProcess(int uploadSize) {
    }

    @Override
    public void onUploadDone(int responseCode, String message) {
        // setFileUpLoadSuccessListener must be called before any upload completes, because the
        // listener is used here without a null check.
        mFileUploadSuccessListener.uploadFileSuccess(responseCode, message, mUploadFileTag);
    }

    public void setFileUpLoadSuccessListener(FileUpLoadSuccessListener listener) {
        this.mFileUploadSuccessListener = listener;
    }

    @Override
    public void onClick(View view) {
        // Every branch dismisses the popup first; the gallery and camera branches then launch
        // activities whose results come back through the host activity.
        switch (view.getId()) {
            case R.id.tv_popupwindow_select_pic_cancel:
                dismiss();
                break;

            case R.id.tv_popupwindow_select_pic_from_gallery:
                dismiss();
                Crop.pickImage(mActivity);
                break;

            case R.id.tv_popupwindow_select_pic_from_camera:
                dismiss();
                getImageFromCamera();
                break;
            default:
                break;
        }
    }

    /**
     * The camera writes to TALK_PIC_TEMP_PATH/user_icon.png, and onActivityResult reads that same
     * path for REQUEST_CODE_FROM_CAMERA, so the name, path and code must change together.
     */
    private void getImageFromCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        File cameraFile = new File(TuobaConstant.TALK_PIC_TEMP_PATH, "user_icon.png");
        Uri fileUri = Uri.fromFile(cameraFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        mActivity.startActivityForResult(intent, ResPonseCodeConstant.REQUEST_CODE_FROM_CAMERA);
    }

    /**
     * 开始裁剪
     *
     * @param source   Crop.pickImage(mActivity)获取到的Uri可以直接当成参数传入进去
     * @param isCircle 是否圆形
     */
    private void beginCrop(Uri source, boolean isCircle) {
        // The cropped result goes under CROP_PIC_TEMP_PATH, a different constant from the one the
        // camera shot uses.
        File cropFile = new File(TuobaConstant.CROP_PIC_TEMP_PATH, "user_icon.png");
        Uri outputUri = Uri.fromFile(cropFile);
        // The crop is started on mActivity, so the cropped file's result also arrives in the host
        // activity's onActivityResult.
        new Crop(source).setIsCrop(false).output(outputUri).setCropType(isCircle).start(mActivity);
    }

    /**
     * @param type      1：上传文件 2：上传图片
     */
    public void toUploadFile(String mFilePath, String tagName, int type) {

        mUploadFileTag = tagName;
        // Every upload sends the file under the form key "pic" along with the stored token, with
        // "" passed as the default for when no token is saved.
        String fileKey = "pic";
        UploadUtil uploadUtil = UploadUtil.getInstance();
        uploadUtil.setOnUploadProcessListener(this); //设置监听器监听上传状态
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", SpUtils.get(mActivity, "token_key", "").toString());

        String url = "";
        // Type 1 picks the file endpoint, while 2 and any other value pick the photo endpoint, so
        // type 0 also uploads as a photo.
        switch (type) {
            case 1:
                url = "https://www.upload-host.example/app/file/uploadFile";
                break;
            case 2:
                url = "https://www.upload-host.example/app/file/uploadPhoto";
                break;
            default:
                url = "https://www.upload-host.example/app/file/uploadPhoto";
                break;
        }

        // The result arrives later through onUploadDone on this object.
        uploadUtil.uploadFile(mFilePath, fileKey, url, params);
    }

    /**
     * 在PopupWindow绑定的页面，需要在onActivityResult中调用此方法
     *
     * @param requestCode 直接传递过来
     * @param resultCode  直接传递过来
     * @param data        直接传递过来
     * @param isCircle    是否圆形
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, boolean isCircle) {
        // The host activity must forward its onActivityResult here. REQUEST_PICK is the request
        // code Crop.pickImage uses for the gallery. Both cases start a crop without looking at
        // resultCode.
        switch (requestCode) {
            case Crop.REQUEST_PICK:
                //获取图片
                beginCrop(data.getData(), isCircle);
                break;
            case ResPonseCodeConstant.REQUEST_CODE_FROM_CAMERA:
                //拍照后开始裁剪
                beginCrop(Uri.fromFile(new File(TuobaConstant.TALK_PIC_TEMP_PATH, "user_icon.png")), isCircle);
                break;
            default:
                break;
        }
    }

    /**
     * Receives each finished upload; tagName lets one listener tell apart uploads started with
     * different tags.
     */
    public interface FileUpLoadSuccessListener {
        //文件上传成功后调用
        void uploadFileSuccess(int responseCode, String message, String tagName);
    }
}
