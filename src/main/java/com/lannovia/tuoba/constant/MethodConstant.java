/*
 * Holds the server endpoint paths the app calls, as string constants with no behaviour of their
 * own. HOST_URL is the shared base, and every other constant is a relative path without a leading
 * slash. A request address is formed by joining HOST_URL with one path. The paths group by their
 * first segment, such as user/, speak/, group/, attentionuser/ and checktoken/. Go by the path
 * string the server expects rather than the constant's name. Because these are compile-time
 * constants, javac copies their values into every class that uses them, so changing one means
 * rebuilding those classes too.
 */
package com.lannovia.tuoba.constant;

/**
 * 用于存放与后台项目接口对应的常量
 * 
 */
public class MethodConstant {
    /**
     * Ends with a slash, which the relative paths below rely on: HOST_URL + LOGIN_URL ends in
     * app/user/login. Dropping this slash, or adding a leading one to a path, would change the
     * address sent to the server.
     */
    public static final String HOST_URL = "https://www.appserver.example/app/";
    // 登陆
    public static final String LOGIN_URL = "user/login";
    // 微信登陆
    public static final String WX_LOGIN_URL = "user/createWeChatUserAndLogin";
    // 注册
    public static final String REGIST_URL = "user/createUserAndLogin";
    // 忘记密码
    public static final String FORGET_PWD_URL = "user/forgetpwd";
    // 编辑头像
    public static final String EDIT_PHOTO_URL = "checktoken/edituserphoto";
    // 获取我的时间卡列表
    public static final String TIMECARD_URL = "time/timeList";
    // 分类列表
    public static final String CATEGORY_URL = "title/titleList";
    // 修改个人资料
    public static final String MODIFY_USER_URL = "checktoken/edituser";
    // 修改密码
    public static final String MODIFY_PWD_URL = "checktoken/editpwd";
    // 获取我的群列表
    public static final String GET_MY_GROUP_URL = "group/myGroups";
    // 获取群资料
    public static final String GET_GROUPINFO_URL = "group/title";
    // 获取群成员列表
    public static final String GET_GROUP_TALKS_URL = "group/memberList";
    // 获取我的个人资料
    public static final String GET_USERINFO_URL = "checktoken/info";
    // 发布模块
    public static final String ADD_MATCH_URL = "matchuser/create";
    // 上传图片
    public static final String UPLOAD_PIC_URL = "file/uploadFile";
    // 发送一条牢骚
    public static final String SEND_TALK_URL = "speak/create";
    // 发送一条评论
    public static final String SEND_COMMENT_URL = "speakresponse/create";
    // 发表我的爱好分类
    public static final String MYFAV_CATEGORY_URL = "usertitle/create";
    // 获取对别人的关系，已关注、加为好友、+1、查看是否加为好友
        public static final String USER_RELATIONSHIP_URL = "attentionuser/count";
    // 修改个人详情目标
    public static final String MODIFY_USER_TARGET_URL = "checktoken/editUserTarget";
    // 获取当前最热的谈资列表
    public static final String HOT_TALK_URL = "speak/hotList";
    // 删除一条说说
    public static final String DELETE_TALK_URL = "speak/delete";
    // 获取一个说说对应的评论列表
    public static final String GET_COMMENT_URL = "speakresponse/responseList";
    // 点赞
    public static final String PRAISE_TALK_URL = "speakpraise/create";
    // 举报
    public static final String REPORT_TALK_URL = "report/create";
    // 退出群
    public static final String QUIT_GROUP_URL = "member/quitGroup";

    // 获取推荐牢骚列表
    public static final String GET_RECOMMEND_LIST_URL = "attentionuser/praiseUsers";
    // 获取最新谈资列表
    public static final String RECENT_TALK_URL = "speak/recentlyList";
    // 上传头像
    public static final String UPLOAD_PHOTO_URL = "file/uploadPhoto";
    // 获取时间状态列表
    public static final String GET_TOPUSER_URL = "user/topUserList";
    // 获取用户分组牢骚列表 榜上有名和时间状态要用到
    public static final String GROUP_TALK_URL = "speak/queryListByGroup";
    // 历史牢骚列表
    public static final String HISTORY_TALK_URL = "speak/privateList";
    // 设置群自我介绍
    public static final String SELF_INTRODUCE_URL = "group/sayHello";
    // 加关注，取消关注
    public static final String ATTENT_USER_URL = "attentionuser/createOrdelete";
    // 获取关注列表
    public static final String ATTENTION_LIST_URL = "attentionuser/attentions";
    // 获取粉丝列表
    public static final String FANS_LIST_URL = "attentionuser/fans";
    // 获取现今的好友列表
    public static final String FRIEND_LIST_URL = "attentionuser/buddys";
}
