// Stand-in for Umeng update (com.umeng.update.UpdateStatus): the status codes.
package com.umeng.update;

public class UpdateStatus {

	public static final int No = 1;
}
