// Stand-in for android-spinnerwheel (antistatic.spinnerwheel.adapters.AbstractWheelAdapter).
package antistatic.spinnerwheel.adapters;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {
}
