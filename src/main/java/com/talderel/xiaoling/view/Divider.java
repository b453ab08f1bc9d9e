/*
 * Gray "|" text view used as a separator; only the context-only constructor sets that text and
 * color, the attribute constructor does not.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 分隔线
 */
public class Divider extends TextView {

	public Divider(Context context) {
		super(context);
		setText("|");
		setTextColor(Color.GRAY);
	}

	public Divider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
