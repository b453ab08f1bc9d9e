/*
 * Plain holder of a user's profile and session token, filled field by field.
 */
package com.talderel.xiaoling.model;

/**
 * @Description 用户信息
 */
public class UserInfo {
	public int userId;
	public String token;
	public String name;
	public String nickname;
	public String gender;
	public String qq;
	public String wc;
	public String phoneNum;
	public String headImg;
}
