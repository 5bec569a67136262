/*
 * Holds one entry of a ranking list as a plain data holder: id, nickname, avatar, follow flag and
 * cheer count are stored and read back through paired accessors, with no checks or derived values.
 */
package com.lannovia.tuoba.bean;

/**
 * 排行榜中的一个用户
 */
public class TopBean {

	private String id;
	//昵称
	private String nickName;
	//是否已关注 1是 0否
	private int isAttention;
	//头像
	private String photo;
	//被加油次数
	private int recommendCounts;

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
	public int getIsAttention() {
		return isAttention;
	}
	/**
	 * Stores the value as given; nothing here limits it to 1 or 0.
	 */
	public void setIsAttention(int isAttention) {
		this.isAttention = isAttention;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public int getRecommendCounts() {
		return recommendCounts;
	}
	public void setRecommendCounts(int recommendCounts) {
		this.recommendCounts = recommendCounts;
	}
}
