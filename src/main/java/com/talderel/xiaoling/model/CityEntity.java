package com.talderel.xiaoling.model;

/**
 * @Description 城市
 */
public class CityEntity {
	public int id;
	public String name;

	/** The city spinner's ArrayAdapter shows this text. */
	@Override
	public String toString() {
		return name;
	}
}
