/*
 * Holds the payment type codes 0 to 4 and turns one into its label from string resources.
 */
package com.talderel.xiaoling.model;

import android.content.Context;

import com.talderel.xiaoling.R;

public final class PaymentCode {
	
	public static final int TYPE_TREAT = 0;
    public static final int TYPE_AA = 1;
    public static final int TYPE_BOY = 2;
    public static final int TYPE_GIRL = 3;
    public static final int TYPE_FREE = 4;
    
    /**
     * Looks up the label for the matching code through the given Context; any other value skips
     * every case and returns the initial empty string.
     */
    public static String getPaymentStr(Context context, int payment) {
    	String str = "";
    	switch (payment) {
		case TYPE_TREAT:
			str = context.getString(R.string.lingedit_payment_treat);
			break;
		case TYPE_AA:
			str = context.getString(R.string.lingedit_payment_AA);
			break;
		case TYPE_BOY:
			str = context.getString(R.string.lingedit_payment_boy);
			break;
		case TYPE_GIRL:
			str = context.getString(R.string.lingedit_payment_girl);
			break;
		case TYPE_FREE:
			str = context.getString(R.string.lingedit_payment_free);
			break;
		}
    	return str;
    }
    
    
}
