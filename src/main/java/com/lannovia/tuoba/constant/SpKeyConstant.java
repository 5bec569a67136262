/*
 * Names the keys under which login, profile and count values are stored in SharedPreferences. Only
 * the key strings live here; the values and the preference file are chosen elsewhere. Renaming a
 * string means entries saved under the old key are no longer found, so an installed app would read
 * defaults until the values are written again.
 */
package com.lannovia.tuoba.constant;

/**
 * 用于存放SharePreference存放时的key常量
 * 
 */
public class SpKeyConstant {
    // 表示是否是第一次启动,true是，false则否
    public static final String IS_FIRST_RUN = "first_run";
    // 保存友吧用户的id
    public static final String USER_ID_KEY = "userid_key";
    // 保存用户名
    public static final String USERNAME_KEY = "username_key";
    // 保存密码
    public static final String PWD_KEY = "pwd_key";
    // 保存IM的token
    public static final String TOKEN_KEY = "token_key";
    // 表示IM的id是否需要发生变化,int 1是有变化
    public static final String IS_NEED_TO_CHANGE_JPUSH = "isjpushaliaschange";
    // 表示Jpush的tag是否需要发生变化,int 1是有变化
    public static final String IS_NEED_TO_CHANGE_TAG_JPUSH = "isjpushtagchange";
    // 用户昵称
    public static final String USER_NICK_KEY = "user_nick_key";
    // 用户头像的url
    public static final String USER_ICON_KEY = "user_icon_key";
    // 用户的性别 0 是男，1 是女
    public static final String USER_SEX_KEY = "user_sex_key";
    // 用户的座右铭
    public static final String USER_ADMONISH_KEY = "useradmonish_key";
    // 用户在别人的个人信息界面显示的点赞数
    public static final String OIL_ON_KEY = "oil_on_key";
    // 保存关注了的用户的username
    public static final String ATTEND_USER_IDS_KEY = "attend_user_ids_key";
    // 保存好友数
    public static final String BUDDY_TOTAL_KEY = "buddy_total_key";
    // 保存粉丝数
    public static final String FANS_TOTAL_KEY = "fans_total_key";
    /**
     * Key for a stored total kept alongside the buddy and fans totals; like the other keys, its
     * string must stay unchanged for saved values to be found.
     */
    public static final String OIL_TOTAL_KEY = "oil_total_key";
}
