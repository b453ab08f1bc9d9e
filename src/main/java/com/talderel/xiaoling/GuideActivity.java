/*
 * Shows a swipeable intro of four full-screen images, with a row of radio buttons as the page
 * indicator. Swiping selects the matching radio button through onPageSelected. The login, register
 * and browse controls each open their screen and finish this one.
 */
package com.talderel.xiaoling;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	
    private List<View>       	mPagesList;
    private RadioGroup			mRGIndicator;
	private Button mBtnLogin;
	private Button mBtnRegister;
	private int[] mGuideImgs = new int[]{
			  R.drawable.bg_intro_0, R.drawable.bg_intro_1,R.drawable.bg_intro_2,
			  R.drawable.bg_intro_3,
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		mPagesList = new ArrayList<View>();
		mRGIndicator = (RadioGroup) findViewById(R.id.rg_indicator);
        final ViewPager vpGuide = (ViewPager) findViewById(R.id.vp_guide);
        // With four pages, keeping two on each side attached means at most one page is ever
        // detached through destroyItem.
        vpGuide.setOffscreenPageLimit(2);
		vpGuide.setOnPageChangeListener(this);
        int bgColor = getResources().getColor(R.color.bg_guide_white);
        for (int i = 0; i < mGuideImgs.length; i++) {
			mPagesList.add(getPageView(bgColor,mGuideImgs[i]));
			RadioButton rdoBtn = new RadioButton(this);
			// Each radio button's id equals its page index, 0 to 3, so check(position) in
			// onPageSelected selects the matching dot.
			rdoBtn.setId(i);
			rdoBtn.setButtonDrawable(R.drawable.sl_rdobtn_guide);
			rdoBtn.setPadding(8, 0, 8, 0);
			mRGIndicator.addView(rdoBtn);
		}
        vpGuide.setAdapter(new GuidePagerAdapter());
        // Selects the first dot to match the pager's starting page.
        mRGIndicator.check(0);
        mBtnLogin = (Button) findViewById(R.id.btn_guide_login);
        mBtnRegister = (Button) findViewById(R.id.btn_guide_register);
        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
        findViewById(R.id.tv_guide_glance).setOnClickListener(this);
	}

	private ImageView getPageView(int bgColor, int courseImgId) {
		ImageView page = new ImageView(this);
		page.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		page.setBackgroundColor(bgColor);
		page.setImageResource(courseImgId);
		return page;
	}

	/**
	 * Pages are built once in onCreate and reused. instantiateItem returns the view itself as the
	 * page key, which is why isViewFromObject compares by identity.
	 */
	private class GuidePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mPagesList.size();			
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			return v == obj;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(mPagesList.get(position));
			return mPagesList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mPagesList.get(position));
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		// Do nothing	
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// Do nothing	
	}

	@Override
	public void onPageSelected(int position) {
		mRGIndicator.check(position);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_guide_login:
			startActivity(new Intent(this,LoginActivity.class));
			this.finish();
			break;
		case R.id.btn_guide_register:
			startActivity(new Intent(this,RegisterActivity.class));
			this.finish();
			break;
		case R.id.tv_guide_glance:
			startActivity(new Intent(this,MyLingsActivity.class));
			this.finish();
			break;
		default:
			break;
		}
	}
}
