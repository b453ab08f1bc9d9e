/*
 * Lets the user pick a start day within the next 30 days, an hour, a minute and a length of 0.5 to
 * 8 hours on four wheels, then reports the choice when the box is hidden. Each WheelAdapter
 * supplies its wheel's item text and, as that wheel's changing listener, keeps the selected index.
 * Start and end times are rebuilt by parsing those selected strings. The OK button stores a
 * display string plus start and end in seconds and hides the box, while cancel clears the string
 * and hides it. onVisibilityChanged then calls the confirm or the cancel listener.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.tools.TipTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeEditBox extends FrameLayout implements View.OnClickListener
{

	/**
	 * Day-wheel item pattern (month, day and weekday) formatted with Locale.CHINA; setTime formats
	 * with the same pattern so its string can be matched against the wheel items.
	 */
	private static final String	DATE_FORMAT		= "MM月dd日 E";

	/**
	 * Sixteen duration items at DUR_STEP hours each, running from 0.5 to 8.0 hours.
	 */
	private static final int	DUR_COUNT		= 16;

	private static final float	DUR_STEP		= 0.5f;

	private AbstractWheel		mDateWheel;

	private AbstractWheel		mHourWheel;

	private AbstractWheel		mMinWheel;

	private AbstractWheel		mDurWheel;

	/**
	 * Kept so setTime can find the index of a given day by string comparison.
	 */
	private List<String>		mDateData;

	private WheelAdapter		mDateAdapter;

	private WheelAdapter		mHourAdapter;

	private WheelAdapter		mMinuteAdapter;

	private WheelAdapter		mDurationAdapter;

	/**
	 * Set on each layout and cleared when the box is hidden, so listeners fire only for a hide
	 * that follows a layout; a hide before the first layout reports nothing.
	 */
	private boolean				mLayouted;

	/**
	 * Display string, start and end (seconds) are recorded by the OK button and read when the box
	 * is hidden; all three must be set for a confirm to be reported.
	 */
	private String				mTimeStr;

	private Long				mStartTime;

	private Long				mEndTime;

	private OnConfirmListener	mOnConfirmListener;

	private OnCancelListener	mOnCancelListener;

	public TimeEditBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.incl_lingedit_time_edit, this, true);
		init();
	}

	public void init()
	{
		mDateWheel = (AbstractWheel) findViewById(R.id.wvv_lingedit_time_date);
		mHourWheel = (AbstractWheel) findViewById(R.id.wvv_lingedit_time_hour);
		mMinWheel = (AbstractWheel) findViewById(R.id.wvv_lingedit_time_minute);
		mDurWheel = (AbstractWheel) findViewById(R.id.wvv_lingedit_time_duration);

		mDateWheel.setVisibleItems(3);
		mHourWheel.setVisibleItems(3);
		mMinWheel.setVisibleItems(3);
		mDurWheel.setVisibleItems(3);

		WheelDataGenerator data = new WheelDataGenerator();//将扔数据的活给这个工具类（内部类）
		mDateData = data.getDateData(30, DATE_FORMAT);
		mDateAdapter = new WheelAdapter(getContext(), mDateData);
		mHourAdapter = new WheelAdapter(getContext(), data.getHourData());
		mMinuteAdapter = new WheelAdapter(getContext(), data.getMinuteData());
		mDurationAdapter = new WheelAdapter(getContext(), data.getDurationData(DUR_COUNT, DUR_STEP, " 小时"));

		mDateAdapter.setTextSize(20);
		mHourAdapter.setTextSize(20);
		mMinuteAdapter.setTextSize(20);
		mDurationAdapter.setTextSize(20);

		mDateWheel.setViewAdapter(mDateAdapter);
		mHourWheel.setViewAdapter(mHourAdapter);
		mMinWheel.setViewAdapter(mMinuteAdapter);
		mDurWheel.setViewAdapter(mDurationAdapter);

		mDateWheel.addChangingListener(mDateAdapter);
		mHourWheel.addChangingListener(mHourAdapter);
		mMinWheel.addChangingListener(mMinuteAdapter);
		mDurWheel.addChangingListener(mDurationAdapter);

		// The default selection is two hours from now, e.g. at 23:10 the calendar moves to 01:10,
		// so the hour wheel gets index 1 and the minute wheel index 10, since item i of those
		// wheels reads i.
		Calendar calendar = Calendar.getInstance();
		int today = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.add(Calendar.HOUR_OF_DAY, 2);

		// Two hours on may fall on tomorrow, the wheel's second item.
		mDateWheel.setCurrentItem(calendar.get(Calendar.DAY_OF_YEAR) == today ? 0 : 1);
		mHourWheel.setCurrentItem(calendar.get(Calendar.HOUR_OF_DAY));
		mMinWheel.setCurrentItem(calendar.get(Calendar.MINUTE));
		mDurWheel.setCurrentItem(0);

		findViewById(R.id.btn_lingedit_time_cancel).setOnClickListener(this);
		findViewById(R.id.btn_lingedit_time_ok).setOnClickListener(this);
	}

	private String getTimeStr()
	{
		long startMillies = getStartTimeInMillis();
		// The result reads like 03月05日, a line break, then 14:30 - 16:00; only the end's clock
		// time is shown, even when the duration carries it past midnight.
		SimpleDateFormat f1 = new SimpleDateFormat("MM月dd日\nHH:mm - ", Locale.CHINA);
		String startTime = f1.format(new Date(startMillies));

		long endMilles = getEndTimeInMillis();
		SimpleDateFormat f2 = new SimpleDateFormat("HH:mm", Locale.CHINA);
		String endTime = f2.format(new Date(endMilles));

		return startTime + endTime;
	}

	private long getStartTimeInMillis()
	{
		String monthDayWeek = mDateAdapter.getSelectedDataStr();
		String hour = mHourAdapter.getSelectedDataStr();
		String minute = mMinuteAdapter.getSelectedDataStr();

		// Date items carry no year, so the current year is put in front: year, then the "MM月dd日 E"
		// item, then "HH", ":" and "mm" match this pattern. The wheel holds only today and the days
		// after it, so an item that falls before today belongs to next year. A parse failure
		// returns 0.
		String dateStr = "yyyyMM月dd日 EHH:mm";
		SimpleDateFormat format = new SimpleDateFormat(dateStr, Locale.CHINA);
		long timeInMillis = 0;
		try
		{
			Calendar calendar = Calendar.getInstance();
			int year = calendar.get(Calendar.YEAR);
			int today = calendar.get(Calendar.DAY_OF_YEAR);

			Date date = format.parse(year + monthDayWeek + hour + ":" + minute);
			calendar.setTime(date);
			// Example: on a late-December day an early-January item parses into the current year,
			// falls before today's day of year, and is moved one year ahead.
			if (calendar.get(Calendar.DAY_OF_YEAR) < today)
				calendar.add(Calendar.YEAR, 1);
			timeInMillis = calendar.getTimeInMillis();
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		return timeInMillis;
	}

	private long getEndTimeInMillis()
	{
		String duration = mDurationAdapter.getSelectedDataStr();
		// The number is the text before the first space, e.g. "1.5 小时" gives 1.5, which is added
		// as 90 minutes to a freshly parsed start time.
		String lastTime = duration.substring(0, duration.indexOf(' '));
		double time = Double.valueOf(lastTime);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(getStartTimeInMillis());
		calendar.add(Calendar.MINUTE, (int) (time * 60));

		return calendar.getTimeInMillis();
	}

	public void setOnConfirmListener(OnConfirmListener listener)
	{
		mOnConfirmListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener)
	{
		mOnCancelListener = listener;
	}

	public interface OnConfirmListener
	{
		void onConfirm(String timeStr, long startTime, long endTime);
	}

	public interface OnCancelListener
	{
		void onCancel();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_lingedit_time_cancel:
				// Cleared so a time confirmed earlier is not reported again instead of the cancel.
				mTimeStr = null;
				setVisibility(GONE);
				break;

			case R.id.btn_lingedit_time_ok:
				// The string is stored before the past-time check; when the check fails the toast
				// shows, the box stays visible and mEndTime keeps any earlier value.
				mTimeStr = getTimeStr();
				mStartTime = getStartTimeInMillis() / 1000;
				// Compared in whole seconds against now, so picking 14:30 at 14:30:20 is rejected
				// because the parsed start has zero seconds.
				if (mStartTime < System.currentTimeMillis() / 1000)
				{
					TipTools.shortToast(getContext(), "您选择的时间早于当前时间！");
					break;
				}
				mEndTime = getEndTimeInMillis() / 1000;
				setVisibility(GONE);
				break;

			default:
				break;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		mLayouted = true;
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		// Android also calls this when an ancestor changes visibility, so hiding a parent reports
		// too; a cleared string or an unset start or end counts as a cancel.
		if (mLayouted && visibility == GONE)
		{
			mLayouted = false;
			if (TextUtils.isEmpty(mTimeStr) || mStartTime == null || mEndTime == null)
			{
				if (mOnCancelListener != null)
					mOnCancelListener.onCancel();
			}
			else
			{
				if (mOnConfirmListener != null)
					mOnConfirmListener.onConfirm(mTimeStr, mStartTime, mEndTime);
			}

		}
	}

	public void setTime(long timeMillis)
	{
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.CHINA);
		Date date = new Date(timeMillis);
		String dateStr = format.format(date);

		int index = 0;
		// If the day is not among the 30 items, index stays 0 and today is selected.
		for (int i = 0; i < mDateData.size(); i++)
		{
			if (dateStr.equals(mDateData.get(i)))
			{
				index = i;
				break;
			}
		}
		mDateWheel.setCurrentItem(index);

		// The deprecated Date getters use the default time zone, and their values index the hour
		// and minute wheels directly because item i reads i.
		int hours = date.getHours();
		int minutes = date.getMinutes();
		mHourWheel.setCurrentItem(hours);
		mMinWheel.setCurrentItem(minutes);
	}

	public void setDuration(int halfHour)
	{
		if (halfHour >= 0)
		{
			// Values above 8 are clamped to 8 and the wheel index is one less, e.g. 3 selects item
			// 2, "1.5 小时"; negative values change nothing.
			int i = halfHour > 8 ? 8 : halfHour;
			mDurWheel.setCurrentItem(i - 1);
		}
	}

	/**
	 * Shared by all four wheels: renders each string into the spinner item layout and, registered
	 * as a changing listener, records its wheel's current index.
	 */
	private class WheelAdapter extends AbstractWheelTextAdapter implements OnWheelChangedListener
	{
		private List<String>	mItemData;

		/**
		 * Starts at 0 and follows the wheel only through onChanged, so getSelectedDataStr reports
		 * item 0 until a change event arrives.
		 */
		private int				mCurrIndex;

		public WheelAdapter(Context context, List<String> itemData)
		{
			// Passing 0 as the text view id leaves the text to getItem, which looks up textView1
			// itself.
			super(context, R.layout.item_wheel_spinner, 0);
			mItemData = itemData;
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent)
		{
			View view = super.getItem(index, cachedView, parent);
			TextView tv = (TextView) view.findViewById(R.id.textView1);
			tv.setText(getItemText(index));
			return view;
		}

		@Override
		public int getItemsCount()
		{
			return mItemData.size();
		}

		@Override
		protected CharSequence getItemText(int index)
		{
			return mItemData.get(index);
		}

		@Override
		public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
		{
			mCurrIndex = newValue;
		}

		public String getSelectedDataStr()
		{
			return mItemData.get(mCurrIndex);
		}

	}

	private class WheelDataGenerator
	{
		public List<String> getDateData(int days, String pattern)
		{
			List<String> itemData = new ArrayList<String>();
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.CHINA);

			// Item 0 is today; each loop step moves the calendar one day on, so the list covers
			// today and the following days minus one days.
			itemData.add(dateFormat.format(calendar.getTime()));

			for (int i = 1; i < days; i++)
			{
				calendar.add(Calendar.DAY_OF_WEEK, 1);
				itemData.add(dateFormat.format(calendar.getTime()));
			}

			return itemData;
		}

		public List<String> getHourData()
		{
			return getNumberData(24);
		}

		public List<String> getMinuteData()
		{
			return getNumberData(60);
		}

		public List<String> getDurationData(int count, double step, String unit)
		{
			List<String> itemData = new ArrayList<String>();
			for (int i = 1; i <= count; i++)
			{
				// i * step gives 0.5, 1.0 and so on up to 8.0 for step 0.5, and getEndTimeInMillis
				// reads back the number before the space.
				itemData.add((i * step) + " 小时");
			}
			return itemData;
		}

		private List<String> getNumberData(int count)
		{
			List<String> itemData = new ArrayList<String>();
			for (int i = 0; i < count; i++)
			{
				// Zero-padded to two digits, so item i shows i, e.g. "07", which the HH and mm
				// parse fields accept.
				if (i < 10)
				{
					itemData.add("0" + i);
				}
				else
				{
					itemData.add("" + i);
				}
			}
			return itemData;
		}
	}
}
