/*
 * Shows one photo full screen in a zoomable PhotoView, hosted by a single-page HackyViewPager. The
 * photo URL arrives as an intent extra. A copy at the local file path that FileTool derives from
 * the URL is decoded first. Only when that decode yields no bitmap does ImageLoader fetch the URL
 * instead. The locally decoded bitmap is recycled in onDestroy.
 */
package com.talderel.xiaoling;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.view.HackyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import uk.co.senab.photoview.PhotoView;

public class PhotoWatchActivity extends BaseActivity {

	private static final String KEY_PHOTO_URL = "key_photoUrl";
	private String mPhotoUrl;
	private PagerAdapter mAdapter;
	protected ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	private HackyViewPager mVpPhotos;
	/**
	 * Null when no readable local file exists, because BitmapFactory.decodeFile returns null in
	 * that case. PhotoAdapter uses this to pick its source.
	 */
	private Bitmap mPhotoBm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_watch);
		// The local bitmap must be decoded before initUI, because the adapter checks mPhotoBm when
		// it builds the page.
		getIntentData();
		mImageLoader = ImageLoader.getInstance();
		// The loader and its options are set up before initUI, because the network fallback in
		// instantiateItem uses them.
		mOptions = ImageTools.getImageLoaderOptions(this, 0);
		initUI();
	}
	
	/**
	 * 启动方法
	 * @param context
	 * @param photoUrl
	 */
	public static void actionStart(Context context,String photoUrl){
		Intent intent = new Intent(context, PhotoWatchActivity.class);
		intent.putExtra(KEY_PHOTO_URL, photoUrl);
		context.startActivity(intent);
	}

	/**
	 * 获取数据
	 */
	public void getIntentData() {
		mPhotoUrl = getIntent().getStringExtra(KEY_PHOTO_URL);
		// 先获取本地的图片
		FileTool tool = new FileTool(this);
		String imgPath = tool.getPhotoFilePath(mPhotoUrl);
		mPhotoBm = BitmapFactory.decodeFile(imgPath);
	}

	/**
	 * 初始化 UI
	 */
	private void initUI() {
		mVpPhotos = (HackyViewPager)findViewById(R.id.vp_photowatch);
		mAdapter = new PhotoAdapter();
		mVpPhotos.setAdapter(mAdapter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mPhotoBm != null){
			mPhotoBm.recycle();
		}
		
	}

	//---------------------------------------------------------
	// 图片 PagerAdapter 
	//---------------------------------------------------------
	private class PhotoAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Always exactly one page, the single photo passed in.
			return 1;
		}


		@Override
		public View instantiateItem(ViewGroup container, int position) {
			PhotoView photoView = new PhotoView(container.getContext());
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// Falls back to loading from the network only when no local copy could be decoded.
			if(mPhotoBm == null){
				mImageLoader.displayImage(mPhotoUrl, photoView, mOptions);
			}else{
				photoView.setImageBitmap(mPhotoBm);
			}
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity.
			return photoView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

}
