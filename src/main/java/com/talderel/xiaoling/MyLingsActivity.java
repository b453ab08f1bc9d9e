/*
 * Hosts the app's four main tabs (events, my lings, templates and personal) as fragments swapped
 * by a TabFooter. mFragsList holds one fragment per tab in INDEX order. onCheckedChanged hides the
 * current fragment and adds or shows the selected one, tagging it so a recreated activity can find
 * and drop the old copies. Every tab except events requires a logged-in user; otherwise a login
 * dialog appears. A city Spinner in the title bar is filled from a city list request and passes
 * the selected city id to the events fragment.
 */
package com.talderel.xiaoling;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.fragment.BaseFragment;
import com.talderel.xiaoling.fragment.EventsListFragment;
import com.talderel.xiaoling.fragment.MyLingsFragment;
import com.talderel.xiaoling.fragment.PersonalInfoFragment;
import com.talderel.xiaoling.fragment.TemplatesSelectFragment;
import com.talderel.xiaoling.model.CityEntity;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.module.RongModule;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.utility.VersionUtility;
import com.talderel.xiaoling.view.TabFooter;
import com.talderel.xiaoling.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class MyLingsActivity extends BaseFragmentActivity implements TabFooter.OnCheckedChangedListener,AdapterView.OnItemSelectedListener{

	/**
	 * Tab indices. They index mFragsList and must match the add order in initUI and the TabFooter
	 * positions.
	 */
	public static final int INDEX_EVENTS = 0; // 活动
	public static final int INDEX_MYLINGS = 1; // 我的伶
	public static final int INDEX_TEMPLATES = 2; // 模版
	public static final int INDEX_PERSONAL = 3; // 个人

	public static final String KEY_PAGE_INDEX = "key_pageIndex";

	/**
	 * The tags only need to be distinct per index; getFragmentTag maps each index to one tag.
	 */
	private static final String TAG_FRAG_EVENTS = "xiaoling.fragment.EventsFragment";
	private static final String TAG_FRAG_MY_LINGS = "xiaoling.fragment.MyLingsFragment";
	private static final String TAG_FRAG_TEMPLATES = "xiaoling.fragment.PersonalInfoFragment";
	private static final String TAG_FRAG_PERSONAL = "xiaoling.fragment.TemplatesSelectFragment";

	private BaseFragment mCurrFragment;
	private List<BaseFragment> mFragsList;
	private TabFooter mTbFooter;
	private TitleBar mTitleBar;
	
	private Spinner mSpinner;
	/**
	 * Shared by the spinner's adapter and onItemSelected, so spinner positions map directly to
	 * entries here.
	 */
	private List<CityEntity> mCityList = new ArrayList<CityEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_ling);
		
		initRongCloud();
		checkUpdate();
		
		// A non-null savedInstanceState means the system is recreating the activity, and the
		// fragment manager may have restored the old tab fragments.
		initUI(savedInstanceState != null);
		
		// initCitySpinner must follow initUI because it adds the spinner to mTitleBar.
		// initCityList must follow initCitySpinner because its callback sets the spinner's
		// adapter.
		initCitySpinner();
		initCityList();
	}
	
	
	/**
	 * 启动该Activity
	 * 
	 * @param context
	 * @param pageIndex 选中的页
	 */
	public static void actionStart(Context context, int pageIndex) {
		Intent i = new Intent(context, MyLingsActivity.class);
		i.putExtra(KEY_PAGE_INDEX, pageIndex);
		context.startActivity(i);
	}
	
	/**
	 * 初始化融云
	 */
	private void initRongCloud() {
		UserConfig config = UserConfig.getInstance(this);
		
		if (config.isLoggedIn()) {
			RongModule module = RongModule.getInstance(getApplicationContext());
			module.initRongCloud();
		}
		
	}
	
	/**
	 * 检查更新
	 */
	private void checkUpdate() {
		VersionUtility versionUtility = VersionUtility.getInstance(this);
		versionUtility.checkUpate();
		
	}

	/**
	 * 初始化用户界面
	 */
	private void initUI(boolean isRestarted) {
		
		intiTitleBar();
		
		mFragsList = new ArrayList<BaseFragment>();
		
		
		if (isRestarted) { //系统在异常情况下销毁了Activity
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			// Restored fragments are removed because fresh instances are created below; otherwise
			// both the old and new copies would sit in the container.
			for (int i = 0; i < 4; i++) {
				BaseFragment fragment = (BaseFragment)fm.findFragmentByTag(getFragmentTag(i));
				if (fragment==null || (! fragment.isAdded())) {
					continue;
				}
				
				ft.remove(fragment);
			}
			
			ft.commit();
		}
		
		//Add Fragments(注意加载顺序)
		mFragsList.add(new EventsListFragment());
		mFragsList.add(new MyLingsFragment());
		mFragsList.add(new TemplatesSelectFragment());
		mFragsList.add(new PersonalInfoFragment());
		
		mTbFooter = (TabFooter) findViewById(R.id.tf_myling_bottom_tab);
		mTbFooter.setOnCheckedChanged(this);
		
		// Starts on the events tab, which needs no login.
		mTbFooter.check(INDEX_EVENTS);
	}

	private void intiTitleBar() {
		mTitleBar = (TitleBar) findViewById(R.id.titleBar1);
		mTitleBar.setTitle(R.string.title_activity_myling_templates);
		mTitleBar.hideBackButtonImage();
	}
	
	/**
	 * 显示City Spinner
	 */
	public Spinner initCitySpinner() {
		
		mSpinner = new Spinner(this, Spinner.MODE_DROPDOWN);
		// Resource id 0 clears the spinner's default background.
		mSpinner.setBackgroundResource(0);
		mSpinner.setOnItemSelectedListener(this);
		
		mTitleBar.addLeftView(mSpinner);
		
		return mSpinner;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Defaults to the events tab. An index outside 0 to 3 would fail in mFragsList.get, and
		// refresh runs only on a fragment that is already added.
		int showPageIndex = intent.getIntExtra(KEY_PAGE_INDEX, INDEX_EVENTS);
		
		BaseFragment showFragment = mFragsList.get(showPageIndex);
		
		if (showFragment.isAdded()) {
			showFragment.refresh();
		}
		
		mTbFooter.check(showPageIndex);
	}

	@Override
	public void onCheckedChanged(int index) {
		 
		final UserConfig config = UserConfig.getInstance(this);
		//检查登录状态
		if (config.isLoggedIn() || index == INDEX_EVENTS) {
			
			// Hide and show go in one transaction, so after the commit only the selected tab
			// fragment is visible.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			
			//Hide当前Fragment
			if (mCurrFragment != null) {
				ft.hide(mCurrFragment);
			}
			
			BaseFragment frag = mFragsList.get(index);
			//检查Fragment是否add了,没有add则add
			if (! frag.isAdded()) {
				// The tag is what initUI uses to find and remove this fragment after recreation.
				ft.add(R.id.frag_container_myling, frag, getFragmentTag(index));
			}
			
			//Show Fragment
			ft.show(frag);
			ft.commit();
			
			mCurrFragment = frag; //保存改变
			
			//Update标题栏
			setTitleBar(index);
		}else {
			
			// The current fragment and title stay unchanged while login is required.
			TipTools.showLoginDialog(this);
		}
	}
	
	private String getFragmentTag(int position) {
		
		// Stays null for a position that matches no tab index.
		String tag = null;
		
		switch (position) {
		case INDEX_EVENTS:
			tag = TAG_FRAG_EVENTS;
			break;

		case INDEX_MYLINGS:
			tag = TAG_FRAG_MY_LINGS;
			break;

		case INDEX_TEMPLATES:
			tag = TAG_FRAG_TEMPLATES;
			break;

		case INDEX_PERSONAL:
			tag = TAG_FRAG_PERSONAL;
			break;
		}
		
		return tag;
	}

	private void setTitleBar(int targetTabIndex) {
		// The left view, the city spinner, is hidden first and shown again only on the events tab.
		mTitleBar.hideLeftView();
		
		switch (targetTabIndex) {
		case INDEX_EVENTS:
			mTitleBar.setTitle(R.string.title_activity_myling_event);
			mTitleBar.showLeftView();
			break;
		case INDEX_MYLINGS:
			mTitleBar.setTitle(R.string.title_activity_myling_myling);

			break;
		case INDEX_TEMPLATES:
			mTitleBar.setTitle(R.string.title_activity_myling_templates);
			
			break;
		case INDEX_PERSONAL:
			mTitleBar.setTitle(R.string.title_activity_myling_personal);
			
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		
		// Back starts the home screen in a new task, so this activity goes to the background
		// instead of finishing; all other keys get default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {//拦截BACK键使App切换到后台
			final Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
			mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mHomeIntent.addCategory(Intent.CATEGORY_HOME);
			startActivity(mHomeIntent);
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		//更新Data
		EventsListFragment fragment = (EventsListFragment) mFragsList.get(INDEX_EVENTS);
		// The position comes from the adapter built on mCityList; for example, position 2 selects
		// the third city, whose id is passed to the events fragment's changeCity.
		CityEntity city = mCityList.get(position);
		fragment.changeCity(city.id);
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
	
	/**
	 * 设置城市列表
	 * 
	 * @param cityList
	 */
	public void setCityList(List<CityEntity> cityList) {
		// Replaces the list reference that onItemSelected and getCityList read; the spinner's
		// adapter is not reset here.
		mCityList = cityList;
	}
	
	private void initCityList() {
		
		LingModule mLingModule = new LingModule(this);
		// On success with a non-empty list, the cities are appended and a new dropdown adapter is
		// set, which shows each CityEntity through its toString. A failure or an empty list leaves
		// the spinner's adapter unchanged.
		mLingModule.getCityList(1,new ApiCallback() {
			
			@Override
			public void onGetCityListComplete(boolean success,List<CityEntity> cityList, String description) {
				
				if (success) {
					
					if (cityList.size() != 0) {
						
						mCityList.addAll(cityList);
						mSpinner.setAdapter(new ArrayAdapter<CityEntity>(MyLingsActivity.this,android.R.layout.simple_spinner_dropdown_item,mCityList));
						
					}
				}
			}
		});
	}
	
	public void setSpinnerSelection(int index) {
		mSpinner.setSelection(index);
	}


	public List<CityEntity> getCityList() {
		return mCityList;
	}
}
