/*
 * Shows one ling's detail, chat and map pages as fragments in a single container, switched by a
 * LableView tab strip. onCreate reads the ling and start page from the intent, builds the views,
 * creates the fragments that the ling's time-based status allows, then shows the start page.
 * Switching tabs hides the current fragment and shows or adds the chosen one, so each fragment is
 * added once and keeps its state while hidden. mCurrFrag records the visible page and is shared by
 * tab switching and key handling.
 */
package com.talderel.xiaoling;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talderel.xiaoling.fragment.ChatFragment;
import com.talderel.xiaoling.fragment.LingDetailFragment;
import com.talderel.xiaoling.fragment.MapFragment;
import com.talderel.xiaoling.model.MyLingInfo;
import com.talderel.xiaoling.module.LingModule;
import com.talderel.xiaoling.view.LableView;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import io.rong.imkit.fragment.ConversationFragment;

/**
 * 某只“伶”的‘详情’，‘聊天’，‘地图’页面
 */
public class LingStatusActivity extends BaseFragmentActivity implements LableView.OnCheckedChangedLitener,View.OnTouchListener,View.OnClickListener{
	
	/**
	 * Intent extra keys: actionStart writes KEY_LING and KEY_INDEX, and getIntentData reads them
	 * back.
	 */
	public static final String KEY_LING = "key_ling";
	public static final String KEY_INDEX = "key_index";
	public static final String KEY_TITLE = "key_title";
	
	/**
	 * Page indices, used both as tab positions in mLableView and as the cases in showFragment.
	 */
	public static final int INDEX_TEMP = 0;
	public static final int INDEX_CHAT = 1;
	public static final int INDEX_MAP = 2;
 	
	private MyLingInfo mLingInfo; //我的伶
	private Fragment mCurrFrag; //当前显示的Fragment
	private LingDetailFragment mLingDetailFrag; //伶详情
	private ConversationFragment mChatFrag; //聊天
	private MapFragment mMapFrag; //地图
	
	private LableView mLableView; //Tab Indicator
	private View mLayoutContainer; //Fragment 容器
	private View mLayoutTitleBar; //标题栏
	
	private UMSocialService mController;
	
	private int mInitIndex; //初始显示页

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ling_status);
		
		// The order matters: initFragments reads mLingInfo from the intent and calls mLableView
		// set up by initUI, and showFragment needs the fragments that initFragments created.
		getIntentData();
		initUI();
		initFragments();
		mLableView.checkLable(mInitIndex);
		showFragment(mInitIndex);
	}

	/**
	 * 初始化Fragments
	 */
	private void initFragments() {
		Bundle args = new Bundle();
		args.putParcelable(KEY_LING, mLingInfo);
		// The detail fragment is created for every status, so INDEX_TEMP always has a fragment to
		// show.
		mLingDetailFrag = LingDetailFragment.newInstance(args);
		
		//根据伶状态决定可用的页面
		int status = LingModule.getLingStatus(mLingInfo.startTime, mLingInfo.endTime);
		// Status comes from the ling's start and end time. Chat exists until the ling is closed; the
		// map tab is enabled only while it is activated. When closed, only the detail page exists.
		switch (status) {
		case LingModule.LING_UNACTIVATED:
			mLableView.setLableEnabled(INDEX_CHAT, true);
			mLableView.setLableEnabled(INDEX_MAP, false);
			
			// The map fragment is created before activation even though its tab is disabled, so a
			// KEY_INDEX of INDEX_MAP can still show it.
			mMapFrag = MapFragment.newInstance(args);
			
			mChatFrag = ChatFragment.newInstance(this, mLingInfo);
			break;
		case LingModule.LING_ACTIVATED:
			mLableView.setLableEnabled(INDEX_CHAT, true);
			mLableView.setLableEnabled(INDEX_MAP, true);
			
			mMapFrag = MapFragment.newInstance(args);
			
			mChatFrag = ChatFragment.newInstance(this, mLingInfo);
			break;
		case LingModule.LING_FREEZE:
			mLableView.setLableEnabled(INDEX_CHAT, true);
			mLableView.setLableEnabled(INDEX_MAP, false);
			
			mChatFrag = ChatFragment.newInstance(this, mLingInfo);
			break;
		case LingModule.LING_CLOSED:
			mLableView.setLableEnabled(INDEX_CHAT, false);
			mLableView.setLableEnabled(INDEX_MAP, false);
			break;
			
		}
		
	}

	private void initUI() {
		
		ViewGroup root = (ViewGroup) findViewById(R.id.rootLayout_lingStatus);
		// A LayoutTransition on the root animates changes to its child views.
		LayoutTransition layoutTrans = new LayoutTransition();
		root.setLayoutTransition(layoutTrans);
		
		mLayoutTitleBar = findViewById(R.id.layout_lingstatus_titlebar);
		// Kept for onActivityResult, which looks up the single sign-on handler from this service's
		// config.
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		
		mLayoutContainer = findViewById(R.id.container_frag_lingstatus);
		// onTouch returns false, so this listener never consumes touches on the fragment
		// container.
		mLayoutContainer.setOnTouchListener(this);
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		mLableView = (LableView) findViewById(R.id.lableview_lingstatus);
		mLableView.setOnCheckedChangedLitener(this);
		
	}
	


	/**
	 * 启动本Activity<br>
	 * 默认显示“详情”页
	 * 
	 * @param context
	 * @param ling 我的伶
	 */
	public static void actionStart(Context context, MyLingInfo ling) {
		// Opens the detail page, INDEX_TEMP.
		actionStart(context, ling, INDEX_TEMP);
	}
	
	/**
	 *启动本Activity
	 * 
	 * @param context
	 * @param ling 我的伶
	 * @param showPageIndex 显示那一页:"详情"，"聊天"，"地图"
	 */
	public static void actionStart(Context context, MyLingInfo ling, int showPageIndex) {
		
		Intent i = new Intent(context, LingStatusActivity.class);
		i.putExtra(KEY_LING, ling);
		i.putExtra(KEY_INDEX, showPageIndex);
		
		context.startActivity(i);
	}
	
	private void getIntentData() {
		Intent i = getIntent();
		mLingInfo = i.getParcelableExtra(KEY_LING);
		// Falls back to INDEX_TEMP when the caller gave no page index.
		mInitIndex = getIntent().getIntExtra(KEY_INDEX, INDEX_TEMP);
	}

	@Override
	public void onCheckedChanged(View v, int index) {
		// mCurrFrag is null only before the first showFragment call. The old page is hidden in its
		// own transaction, not removed, so it keeps its state.
		if (mCurrFrag != null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.hide(mCurrFrag).commit();
			
		}

		showFragment(index);
	
	}
	
	/**
	 * 显示指定Fragment
	 * 
	 * @param index
	 */
	private void showFragment(int index) {
		
		// Expects the fragment for index to have been created by initFragments; for a closed ling,
		// for example, only mLingDetailFrag exists.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		Fragment showFrag = null;
		
		switch (index) {
		case INDEX_TEMP:
			showFrag = mLingDetailFrag;
			break;
		case INDEX_CHAT:
			showFrag = mChatFrag;
			break;
		case INDEX_MAP:
			showFrag = mMapFrag;
			break;
		}
		
		// A fragment that is already added is only shown; otherwise it is added to the container,
		// so each page is added at most once.
		if (showFrag.isAdded()) {
			ft.show(showFrag);
		}else {
			ft.add(R.id.container_frag_lingstatus, showFrag);
		}
		ft.commit();
		
		mCurrFrag = showFrag;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
	
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result to the single sign-on handler registered for this request code, if
		// there is one, so an authorization started from this screen can finish.
		UMSsoHandler ssoHandler = mController
				.getConfig().getSsoHandler(requestCode);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		boolean result = false;
		
		// Only the detail page gets first refusal of key events. If it returns true the key counts
		// as consumed; otherwise the activity's default handling runs.
		if (mCurrFrag instanceof LingDetailFragment) {
			result = ((LingDetailFragment)mCurrFrag).onKeyDown(keyCode, event);
		}
		
		return result ? true : super.onKeyDown(keyCode, event);
	}
	
	public void hideTitleBar() {
		// GONE also frees the bar's layout space, unlike INVISIBLE.
		mLayoutTitleBar.setVisibility(View.GONE);
	}
	
	public void showTitleBar() {
		mLayoutTitleBar.setVisibility(View.VISIBLE);
	}
}
