/*
 * A title bar holding a back button, a title, a replaceable left-side container and a row of menu
 * buttons that callers add at runtime under their own ids. Back clicks go to the
 * OnBackBtnClickListener, while menu clicks go straight to each button's own listener. The later
 * setters look menu buttons up by id inside the menu row only.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talderel.xiaoling.R;

public class TitleBar extends FrameLayout implements View.OnClickListener
{
	private Context					mContext;

	private Button					mBtnBack;

	private TextView				mTvTitle;

	private LinearLayout			mLayoutMenu;

	private Drawable				mLeftDrawable;

	private Drawable				mRightDrawable;

	private OnBackBtnClickListener	mBackBtnLisener;

	public TitleBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mContext = context;

		inflate(context, R.layout.titlebar, this);

		mTvTitle = (TextView) findViewById(R.id.tv_title);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(this);

		mLayoutMenu = (LinearLayout) findViewById(R.id.layout_menu);

		// get drawable
		Drawable[] compoundDrawables = mBtnBack.getCompoundDrawables();
		// Compound drawables come in left, top, right, bottom order; the left and right ones are
		// kept so the back image can be swapped without losing the right one.
		mLeftDrawable = compoundDrawables[0];
		mRightDrawable = compoundDrawables[2];
	}

	public void setTitle(int resId)
	{
		mTvTitle.setText(resId);
	}

	public void setTitle(String name)
	{
		if (name != null)
			mTvTitle.setText(name);
	}

	public void setBackButtonImage(int resId)
	{
		// setCompoundDrawables draws with the drawable's own bounds, so they are set to its
		// minimum size first or the new drawable would draw at zero size.
		mLeftDrawable = getResources().getDrawable(resId);
		mLeftDrawable.setBounds(0, 0, mLeftDrawable.getMinimumWidth(), mLeftDrawable.getMinimumHeight());

		mBtnBack.setCompoundDrawables(mLeftDrawable, null, mRightDrawable, null);
	}

	public void hideBackButtonImage()
	{
		// Clears the right drawable too; the stored drawables stay, so a later setBackButtonImage
		// restores both.
		mBtnBack.setCompoundDrawables(null, null, null, null);
	}

	public void addLeftView(View view)
	{
		LinearLayout layout = (LinearLayout) findViewById(R.id.layout_view_left);
		// Any earlier view is removed, so the container holds one added view at a time.
		layout.removeAllViews();
		layout.addView(view);
	}

	public void showLeftView()
	{
		findViewById(R.id.layout_view_left).setVisibility(VISIBLE);
	}

	public void hideLeftView()
	{
		findViewById(R.id.layout_view_left).setVisibility(GONE);
	}

	public View addMenuButton(int id, String text, OnClickListener listener)
	{
		// A divider goes before every button except the first, e.g. three buttons give button,
		// divider, button, divider, button.
		if (mLayoutMenu.getChildCount() > 0)
		{
			View divider = new Divider(getContext());
			mLayoutMenu.addView(divider);
		}

		// Inflated without a parent, so the layout params are supplied when it is added below; the
		// padding values are pixels.
		Button button = (Button) inflate(mContext, R.layout.titlebar_menu_button_right, null);
		button.setId(id);
		button.setText(text);
		button.setOnClickListener(listener);
		button.setPadding(16, 0, 16, 0);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		mLayoutMenu.addView(button, params);

		return button;
	}

	public void setMenuButtonText(int id, String text)
	{
		View button = mLayoutMenu.findViewById(id);

		if (button == null)
		{
			// An unknown id creates a new button with no click listener at the end of the row.
			button = addMenuButton(id, text, null);
		}

		((Button) button).setText(text);

	}

	public void setBackBtnText(int resId)
	{
		mBtnBack.setText(resId);
	}

	public void setBackBtnTextColor(int TextColor)
	{
		// Takes a colour resource id, not a colour value, and resolves it here.
		mBtnBack.setTextColor(getResources().getColor(TextColor));
	}

	public interface OnBackBtnClickListener
	{
		public void onBackBtnClickListener();
	}

	public void setBackBtnClickListener(OnBackBtnClickListener listener)
	{
		mBackBtnLisener = listener;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_back:
				if (mBackBtnLisener != null)
					mBackBtnLisener.onBackBtnClickListener();
				break;
		}
	}

	public void setMenuButtonEnabled(int btnId, boolean enabled)
	{
		Button button = (Button) mLayoutMenu.findViewById(btnId);
		// An id not found in the menu row is ignored.
		if (button != null)
			button.setEnabled(enabled);
	}

	public void setMenuButtonBackground(int btnId, int resId)
	{
		Button button = (Button) mLayoutMenu.findViewById(btnId);
		button.setBackgroundResource(resId);
	}

}
