/*
 * Gathers app-wide settings: the preference file name, request timeout and retry counts, list and
 * lifetime limits, broadcast action strings, fixed category ids, save-type codes and local storage
 * folders. The folder paths are built once, when the class is first loaded, from the external
 * storage directory, so all of them share the tuoba/ root. Most values are compile-time constants
 * and are copied into the classes that use them. The path strings are not, since they depend on a
 * runtime call.
 */
package com.lannovia.tuoba.constant;

import android.os.Environment;

/**
 * 用于存放本项目所用到的一些常量
 * 
 */
public class TuobaConstant {
    // 用于保存SharedPreference的文件名称
    public static final String SP_FILE_NAME = "category_id_root";
    // 用于保存在SharedPreference中的是否已完成分类选择的标记的键
    public static final String SELECTCATEGORY_FROM_KEY = "select_category_from";
    // 用于存放分类上方展示的那些分类的个数的上限，这个数目是不包括被选中的和服务端要用到的第一个更多分类（含有一个黄色“更多”标记）
    public static final int CATEGORY_LIMIT_UP = 6;
    // 用于设置向服务端发请求时，请求超时的时间
    public static final int VOLLEY_TIME_OUT = 10000;
    // 用于设置向服务端发送请求超时后请求重发的次数
    public static final int VOLLEY_RETRY_TIMES = 3;
    // 从头加载的最大牢骚加载量
    public static final int LOAD_TALK_SIZE = 10;
    // 群的生命时长(天)
    public static final int GROUP_ALIVE_DATE = 7;
    // 用于发送通知客户端刷新牢骚和分类
    public static final String ACTION_FLUSH_TALKS = "action_flush_talks";
    // 用于发送通知客户端向即时通讯界面跳转
    public static final String ACTION_SHOW_TALK = "action_show_talk";
    // 用于发送CMD形式的通知信息去创建群
    public static final String ACTION_CMD_CREATE_GROUP = "action_cmd_create_group";
    // 用于发送CMD形式的通知信息去广播所有在线用户群已解散
    public static final String ACTION_GROUP_END = "action_group_end";
    // 饮食
    public static final int mFoodId = 203;
    // 工作
    public static final int mWorkId = 202;
    // 睡觉
    public static final int mSleepId = 201;
    // 健身
    public static final int mJIanshenId = 211;
    // 减肥
    public static final int mJIanfeiId = 212;
    // 跑步
    public static final int mPaobuId = 213;
    // 英语
    public static final int mEnglishId = 221;
    // 考研
    public static final int mKaoyanId = 222;
    // 功课
    public static final int mHomeworkId = 224;
    /**
     * Three distinct codes, 1, 2 and 3, one per kind of picture named here; each must stay
     * different from the others so the kinds can be told apart.
     */
    public static final int SAVE_TALK_PIC = 1;
    public static final int SAVE_USER_ICON = 2;
    public static final int SAVE_HOME_BG = 3;

    // 本地目录路径
    public static final String TUOBA_FILE_PATH = Environment.getExternalStorageDirectory() + "/tuoba/";
    /**
     * Each sub-folder path ends with a slash, so a file name can be appended directly without
     * adding a separator.
     */
    public static final String TALK_PIC_PATH = TuobaConstant.TUOBA_FILE_PATH + "pic/";
    public static final String HOME_BG_ICON_PATH = TuobaConstant.TUOBA_FILE_PATH + "homeBg/";
    public static final String CATEGORY_UNSELECT_ICON_PATH = TuobaConstant.TUOBA_FILE_PATH + "unselectCategory/";
    public static final String CATEGORY_SELECT_ICON_PATH = TuobaConstant.TUOBA_FILE_PATH + "selectCategory/";
    public static final String CROP_PIC_TEMP_PATH = TuobaConstant.TUOBA_FILE_PATH + "temp/";
    public static final String TALK_PIC_TEMP_PATH = TuobaConstant.TUOBA_FILE_PATH + "camerapic/";
    /**
     * Example: USER_ICON_PATH + USER_ICON_NAME gives the external storage directory followed by
     * /tuoba/icon/user_icon.png.
     */
    public static final String USER_ICON_PATH = TuobaConstant.TUOBA_FILE_PATH + "icon/";

    /**
     * Fixed names with no per-item part. Joined with the matching folder above, they give one
     * fixed path per kind, e.g. TALK_PIC_PATH + TALK_PIC_NAME ends in tuoba/pic/talk_pic.png.
     */
    public static final String USER_ICON_NAME = "user_icon.png";
    public static final String HOME_BG_PIC_NAME = "homeBg_pic.png";
    public static final String TALK_PIC_NAME = "talk_pic.png";
}
