package com.talderel.xiaoling.model;

import android.graphics.Bitmap;

/**
 * @Description 模板
 */
public class TemplateInfo {
	public int id;
	public int orders;
	public int groupId;
	public int categoryId;
	public int width;
	public int height;
	public long updateTime;
	public String title;
	public String ifile;
	public String afile;
	public String wfile;
	/** 模板的key, 也是缩略图名 */
	public String imageUrl;
	public String description;

	/** 本地缩略图, 没有时为null */
	public Bitmap image;
	public double heightRatio;
	/** 网络缩略图地址 */
	public String webUrl;
	/** 本地模板页面 */
	public String htmlPath;

	@Override
	public int hashCode() {
		return 31 * id + (int) (updateTime ^ (updateTime >>> 32));
	}

	/**
	 * Two entries are the same template when the server gives them the same id and the same
	 * update time; the cached and the network list are compared with this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		TemplateInfo other = (TemplateInfo) obj;
		return id == other.id && updateTime == other.updateTime;
	}
}
