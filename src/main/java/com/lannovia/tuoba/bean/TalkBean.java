/*
 * Holds one talk entry (its author, text, image and icon URLs, times, counters and flags) as a
 * bean with a getter and setter per field. It implements Parcelable so an instance can travel in
 * an Intent or Bundle. writeToParcel flattens the fields in a fixed order, and
 * CREATOR.createFromParcel reads them back in that same order into a new instance through the
 * setters. That shared order is the only contract between the two sides, because the Parcel keeps
 * no field names.
 */
package com.lannovia.tuoba.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Fields start at null or 0 and are filled only by the setters or by createFromParcel, which
 * relies on the default no-argument constructor.
 */
public class TalkBean implements Parcelable {

	/**
	 * Unlike the counters, id and hot_count are strings, so they go through the parcel with
	 * writeString and readString rather than writeInt.
	 */
	private String id;
	//评论数目
	private int comment_times;
	//推荐次数
	private int recommend_times;
	//时间卡
	private String time_card;
	//昵称
	private String nickName;
	//话题创建时间
	private String talk_time;
	//话题内容
	private String talk_content;
	//话题图片
	private String pic_url;
	//头像
	private String icon_url;
	//是否推荐
	private int recommendStatus;
	//时间
	private String time_string;
	//答题分类
	private String rootCategoryTitle;
	//答题者ID
	private String talkerId;
	//是否是关注好友
	private int isAttented;
	//热度
	private String hot_count;
	

	
	public int getComment_times() {
		return comment_times;
	}
	public void setComment_times(int comment_times) {
		this.comment_times = comment_times;
	}
	public int getRecommend_times() {
		return recommend_times;
	}
	public void setRecommend_times(int recommend_times) {
		this.recommend_times = recommend_times;
	}
	public String getTime_card() {
		return time_card;
	}
	public void setTime_card(String time_card) {
		this.time_card = time_card;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getTalk_time() {
		return talk_time;
	}
	public void setTalk_time(String talk_time) {
		this.talk_time = talk_time;
	}
	public String getTalk_content() {
		return talk_content;
	}
	public void setTalk_content(String talk_content) {
		this.talk_content = talk_content;
	}
	public String getPic_url() {
		return pic_url;
	}
	public void setPic_url(String pic_url) {
		this.pic_url = pic_url;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getIcon_url() {
		return icon_url;
	}
	public void setIcon_url(String icon_url) {
		this.icon_url = icon_url;
	}
	
	public int getRecommendStatus() {
		return recommendStatus;
	}
	public void setRecommendStatus(int recommendStatus) {
		this.recommendStatus = recommendStatus;
	}
	
	public String getTime_string() {
		return time_string;
	}
	public void setTime_string(String time_string) {
		this.time_string = time_string;
	}
	
	public String getRootCategoryTitle() {
		return rootCategoryTitle;
	}
	public void setRootCategoryTitle(String rootCategoryTitle) {
		this.rootCategoryTitle = rootCategoryTitle;
	}
	
	public String getTalkerId() {
		return talkerId;
	}
	public void setTalkerId(String talkerId) {
		this.talkerId = talkerId;
	}
	public int getIsAttented() {
		return isAttented;
	}
	public void setIsAttented(int isAttented) {
		this.isAttented = isAttented;
	}

	public String getHot_count() {
		return hot_count;
	}
	public void setHot_count(String hot_count) {
		this.hot_count = hot_count;
	}
	/** 序列化实体类 */

	public static final Parcelable.Creator<TalkBean> CREATOR = new Creator<TalkBean>() {

		// Lets the framework allocate a typed array when a whole TalkBean[] is unparceled; every
		// slot starts as null.
		@Override
		public TalkBean[] newArray(int size) {
			return new TalkBean[size];
		}

		@Override
		public TalkBean createFromParcel(Parcel source) {
			// Reads must mirror writeToParcel exactly because a Parcel is positional. Swapping the
			// comment_times and recommend_times reads would silently exchange the two counts, and
			// a readString where an int was written misreads every field after it.
			TalkBean bean = new TalkBean();
			bean.setId(source.readString());
			bean.setComment_times(source.readInt());
			bean.setRecommend_times(source.readInt());
			bean.setTime_card(source.readString());
			bean.setNickName(source.readString());
			bean.setTalk_time(source.readString());
			bean.setTalk_content(source.readString());
			bean.setPic_url(source.readString());
			bean.setIcon_url(source.readString());
			bean.setRecommendStatus(source.readInt());
			bean.setTime_string(source.readString());
			bean.setRootCategoryTitle(source.readString());
			bean.setTalkerId(source.readString());
			bean.setIsAttented(source.readInt());
			bean.setHot_count(source.readString());
			return bean;
		}
	};

	@Override
	public int describeContents() {
		// Zero declares that the flattened form holds no file descriptors; every field is a string
		// or an int.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A field added to the bean must be written here and read in createFromParcel at the same
		// position; null strings go through writeString and come back as null.
		dest.writeString(this.id);
		dest.writeInt(this.comment_times);
		dest.writeInt(this.recommend_times);
		dest.writeString(this.time_card);
		dest.writeString(this.nickName);
		dest.writeString(this.talk_time);
		dest.writeString(this.talk_content);
		dest.writeString(this.pic_url);
		dest.writeString(this.icon_url);
		dest.writeInt(this.recommendStatus);
		dest.writeString(this.time_string);
		dest.writeString(this.rootCategoryTitle);
		dest.writeString(this.talkerId);
		dest.writeInt(this.isAttented);
		dest.writeString(this.hot_count);
	}
	


}
