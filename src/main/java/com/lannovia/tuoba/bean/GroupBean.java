/*
 * Plain data holder for one stored group. Every field is a string except the self-introduction
 * flag, and values are set and read through setters and getters.
 */
package com.lannovia.tuoba.bean;

/**
 * 本地群信息(table_group_info的一行)
 */
public class GroupBean {

	//服务端群id
	private String id;
	//环信群id
	private String ease_mob_groupId;
	//群名
	private String nick;
	//群头像
	private String icon;
	//成员id，以逗号分隔
	private String memberIds;
	//开始时间
	private String startDate;
	//结束时间(毫秒)
	private String endDate;
	//提醒时
	private String notifyHour;
	//提醒分
	private String notifyMinute;
	//群分类id
	private String groupCategory;
	//是否已在群里自我介绍 1是 0否
	private int selfIntro;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEase_mob_groupId() {
		return ease_mob_groupId;
	}
	public void setEase_mob_groupId(String ease_mob_groupId) {
		this.ease_mob_groupId = ease_mob_groupId;
	}
	public String getNick() {
		return nick;
	}
	public void setNick(String nick) {
		this.nick = nick;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * Ids joined by commas; for example, "3,7,9" holds three members.
	 */
	public String getMemberIds() {
		return memberIds;
	}
	public void setMemberIds(String memberIds) {
		this.memberIds = memberIds;
	}
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}
	/**
	 * The millisecond value is kept as text, so it must be parsed before any numeric comparison.
	 */
	public String getEndDate() {
		return endDate;
	}
	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}
	public String getNotifyHour() {
		return notifyHour;
	}
	public void setNotifyHour(String notifyHour) {
		this.notifyHour = notifyHour;
	}
	public String getNotifyMinute() {
		return notifyMinute;
	}
	public void setNotifyMinute(String notifyMinute) {
		this.notifyMinute = notifyMinute;
	}
	public String getGroupCategory() {
		return groupCategory;
	}
	public void setGroupCategory(String groupCategory) {
		this.groupCategory = groupCategory;
	}
	/**
	 * A new bean reports 0, meaning not introduced, until setSelfIntro is called.
	 */
	public int getSelfIntro() {
		return selfIntro;
	}
	public void setSelfIntro(int selfIntro) {
		this.selfIntro = selfIntro;
	}
}
