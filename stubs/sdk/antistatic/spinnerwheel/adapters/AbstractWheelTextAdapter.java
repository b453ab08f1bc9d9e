// Stand-in for android-spinnerwheel (antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter):
// items inflated from a layout whose text view shows getItemText(index).
package antistatic.spinnerwheel.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

	protected Context context;
	private final int mItemResource;
	private final int mItemTextResource;
	private int mTextSize; // sp, 0 keeps the layout's size

	/** itemTextResource 0 means the item layout itself is the TextView. */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	protected abstract CharSequence getItemText(int index);

	public void setTextSize(int textSize) {
		mTextSize = textSize;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(mItemResource, parent, false);
		View text = mItemTextResource == 0 ? view : view.findViewById(mItemTextResource);
		if (text instanceof TextView) {
			((TextView) text).setText(getItemText(index));
			if (mTextSize > 0) {
				((TextView) text).setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
			}
		}
		return view;
	}
}
