/*
 * Member of a ling with name, contact, avatar and reply status; initOtherFields derives a section
 * header from status, and compareTo sorts by its id.
 */
package com.talderel.xiaoling.model;

import android.graphics.Bitmap;

/**
 * @Description 参加的成员
 */
public class Participant implements Comparable<Participant>{

	public String userName, headerName, headerId, userHeadUrl, mobileNumber;
	/** 联系人id */
	public int userId;
	/** 用户状体, 1:未回复, 2:拒绝, 3:已参加 */
	public int status;
	public Bitmap headBitmap;
	

	@Override
	public int compareTo(Participant another) {
		// Needs initOtherFields first: joined "1000" sorts before unanswered "1001" and refused
		// "1002".
		return this.headerId.compareTo(another.headerId);
	}
	
	/**
	 * 初始化, 根据状态status. 属性赋值
	 */
	public void initOtherFields(){
		
		// Statuses other than 1, 2 and 3 leave both header fields unchanged.
		switch (status) {
		case 1:
			this.headerId = "1001";
			this.headerName = "未回复";
			break;
		case 2:
			this.headerId = "1002";
			this.headerName = "已拒绝";
			break;
		case 3:
			this.headerId = "1000";
			this.headerName = "已参加";
			break;
   
		}
	}
	

}
