/*
 * Collects a topic, keeping the trimmed text in mTopicStr after every edit and showing a running
 * count against CHAR_LIMIT. The next button hides the box only for a non-empty topic, while the
 * keyboard's Done action always hides it. Once hidden after a layout, the box calls onConfirm with
 * the trimmed topic, or onCancel when it is empty.
 */
package com.talderel.xiaoling.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talderel.xiaoling.R;
import com.talderel.xiaoling.tools.TipTools;

public class TopicEditBox extends FrameLayout
		implements TextWatcher, TextView.OnEditorActionListener, View.OnClickListener
{
	private static final int	CHAR_LIMIT	= 10;

	private String				mTopicStr;

	private boolean				mLayouted;

	private EditText			mEditTopic;

	private TextView			mTvTopicCharCount;

	private OnConfirmListener	mOnConfirmListener;

	private OnCancelListener	mOnCancelListener;

	public TopicEditBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.incl_lingedit_topic_edit, this, true);
		init();
	}

	private void init()
	{
		mEditTopic = (EditText) findViewById(R.id.edit_lingedit_topic_edit);
		mTvTopicCharCount = (TextView) findViewById(R.id.tv_lingedit_topic_charCount);
		mEditTopic.addTextChangedListener(this);
		mEditTopic.setOnEditorActionListener(this);
		// Picks up any text the layout already sets, so the empty check works before the first
		// edit.
		mTopicStr = mEditTopic.getText().toString().trim();

		findViewById(R.id.btn_lingedit_topic_next).setOnClickListener(this);

	}

	public void setTopic(String topic)
	{
		if (!TextUtils.isEmpty(topic))
		{
			mEditTopic.setText(topic);
			// Moves the cursor to the end of the new text.
			mEditTopic.setSelection(topic.length());
		}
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
		void onConfirm(String topic);
	}

	public interface OnCancelListener
	{
		void onCancel();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
		mTopicStr = mEditTopic.getText().toString().trim();

		// The count uses the untrimmed text, so "  ab " shows 5/10 while the stored topic is "ab".
		mTvTopicCharCount.setText(s.length() + "/" + CHAR_LIMIT);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			// Done hides even an empty topic, which then reports a cancel.
			setVisibility(GONE);
		}
		// Returning false leaves the action unconsumed, so the editor's default Done handling
		// still runs.
		return false;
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

		// Acts only after a layout since the last hide, once per such hide; Android also calls
		// this when an ancestor's visibility changes.
		if (mLayouted && visibility == GONE)
		{
			mLayouted = false;

			if (!TextUtils.isEmpty(mTopicStr))
			{
				if (mOnConfirmListener != null)
				{
					mOnConfirmListener.onConfirm(mTopicStr);
				}

			}
			else
			{
				if (mOnCancelListener != null)
				{
					mOnCancelListener.onCancel();
				}
			}

		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_lingedit_topic_next:
			{
				// An empty or all-space topic shows a toast and keeps the box open.
				if (TextUtils.isEmpty(mTopicStr))
				{
					TipTools.shortToast(getContext(), "主题不能为空！");
				}
				else
				{
					setVisibility(GONE);
				}
				break;
			}
		}
	}
}
