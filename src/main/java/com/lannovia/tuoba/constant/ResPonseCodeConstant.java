package com.lannovia.tuoba.constant;

/**
 * 用于存放处理onActivityResult或者直接重写onActivityResult回调时用到的requestCode常量
 * 
 */
public class ResPonseCodeConstant {

    // 从照相机或相册请求
    public static final int REQUEST_CODE_FROM_CAMERA = 5001;
    // 修改昵称的请求码
    public static final int REQUEST_CODE_MODIFY_NICK = 5000;
    // 修改个人座右铭的请求码
    public static final int REQUEST_CODE_MODIFY_ADMONISH = 5002;
    // 在个人资料上修改个人座右铭的请求码
    public static final int REQUEST_CODE_MODIFY_ADMONISH_HOME = 5005;
    // 发布说说成功后跳转的请求码
    public static final int REQUEST_CODE_ADD_TALK_SUC = 5003;
}
