/*
 * Contact entry with name, number, optional sort letters and a selection flag, whose equality and
 * hash depend only on the number.
 */
package com.talderel.xiaoling.model;

public class PhoneInfo {
	
	public String sortLetters;
	public String name, number;
	public boolean selected;
	
	public PhoneInfo(String name, String number) {
		this.name = name;
		this.number = number;
	}
	
	public PhoneInfo(String name, String number, String sortLetters) {
		this.name = name;
		this.number = number;
		this.sortLetters = sortLetters;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31 plus the number's hash, or 31 for a null number, consistent with equals.
		result = prime * result + ((number == null) ? 0 : number.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PhoneInfo other = (PhoneInfo) obj;
		// Two null numbers count as equal, and a difference in name never matters.
		if (number == null) {
			if (other.number != null)
				return false;
		} else if (!number.equals(other.number))
			return false;
		return true;
	}
}
