/*
 * Carries one group member's or user's profile as a plain data holder: id, nickname, avatar, real
 * name, post count and follow flag, each stored through a setter.
 */
package com.lannovia.tuoba.bean;

/**
 * 群成员/用户信息
 */
public class UserBean {

	private String id;
	//昵称
	private String nickName;
	//头像
	private String photo;
	//实名
	private String userName;
	//发表的牢骚数，直接用于setText
	private String talkCount;
	//是否已关注 1是 0否
	private int isAttention;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getNickName() {
		return nickName;
	}
	public void setNickName(String nickName) {
		this.nickName = nickName;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	public String getTalkCount() {
		return talkCount;
	}
	/**
	 * No numeric check is made; whatever string is given comes back unchanged from getTalkCount.
	 */
	public void setTalkCount(String talkCount) {
		this.talkCount = talkCount;
	}
	public int getIsAttention() {
		return isAttention;
	}
	public void setIsAttention(int isAttention) {
		this.isAttention = isAttention;
	}
}
