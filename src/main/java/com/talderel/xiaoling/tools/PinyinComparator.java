package com.talderel.xiaoling.tools;

import com.talderel.xiaoling.model.PhoneInfo;

import java.util.Comparator;

/**
 * 联系人排序: by sort letter A-Z with "#" last, then by the spelling of the name.
 */
public class PinyinComparator implements Comparator<PhoneInfo> {

	private CharacterParser mParser = CharacterParser.getInstance();

	@Override
	public int compare(PhoneInfo o1, PhoneInfo o2) {
		boolean other1 = "#".equals(o1.sortLetters);
		boolean other2 = "#".equals(o2.sortLetters);
		if (other1 != other2) {
			return other1 ? 1 : -1;
		}
		int result = o1.sortLetters.compareTo(o2.sortLetters);
		if (result != 0) {
			return result;
		}
		return mParser.getSpelling(o1.name).compareTo(mParser.getSpelling(o2.name));
	}
}
