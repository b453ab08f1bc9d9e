// Stand-in for android-spinnerwheel (antistatic.spinnerwheel.WheelVerticalView): the wheel to put
// in layouts.
package antistatic.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;

public class WheelVerticalView extends AbstractWheel {

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
