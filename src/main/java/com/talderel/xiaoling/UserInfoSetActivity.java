/*
 * A profile-setup screen where the user enters a nickname, picks a gender from two image toggles
 * and can add an avatar from the gallery or the camera. Each avatar source is cropped to a 150x150
 * square, shown with rounded corners and kept as a Base64 PNG string. On confirm, the nickname is
 * validated and then name, gender and avatar string go to AccountModule.setUserInfo. A successful
 * save opens MyLingsActivity, requests fresh user info and closes this screen. A failed save shows
 * the returned message. Activity results are chained by request code: a gallery pick or a camera
 * capture leads to a crop, and the crop result leads to the avatar display.
 */
package com.talderel.xiaoling;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.model.UserInfo;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.LogUtil;
import com.talderel.xiaoling.view.TitleBar;
import com.loopj.android.http.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click and back-button listener, so every view registered in initUI is
 * routed through onClick.
 */
public class UserInfoSetActivity extends BaseActivity implements View.OnClickListener,TitleBar.OnBackBtnClickListener {
	
	private static final String PICTURECHOICE = "相册";
	private static final String TAKEPICTURE = "拍照";
	private static final String PICK_DIALOG_TITLE = "上传头像";
	/**
	 * Distinct request codes let onActivityResult tell the three returning activities apart: codes
	 * 1 and 2 both start a crop, which comes back as code 3.
	 */
	private static final int CHOICEFORPICTURE = 1;
	private static final int TAKEPICTURETOPHOTO = 2;
	private static final int PHOTORESOULT = 3;
	
	public AlertDialog.Builder builder;
	private TitleBar mTitleBar;
	private ImageView mIvUserPic;
	private EditText mEditUserName;
	private Button mBtnSetUserinfoOk;
	/**
	 * Stays empty until a crop result is encoded, so saving without choosing an avatar sends an
	 * empty string.
	 */
	private String userpic = "";//用户头像
	/**
	 * Defaults to BOY to match the boy icon that initUI marks as selected.
	 */
	private String gender = "男";//性别
	private String BOY = "男";//男
	private String GRIL = "女";//女
	private ImageView mIvUserSexBoy;
	private ImageView mIvUserSexGril;
	
	private AccountModule mAccountModule;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_info_set);
		mAccountModule=new AccountModule(this);
		initUI();
	}
	
	private void initUI(){
		
		mTitleBar=(TitleBar) findViewById(R.id.titleBar1);
		mTitleBar.setTitle(R.string.title_activity_user_info_set);
		mTitleBar.setBackBtnClickListener(this);
		mIvUserPic=(ImageView) findViewById(R.id.iv_userinfoset_user_pic);
		mEditUserName=(EditText) findViewById(R.id.edit_userinfoset_username);
		mBtnSetUserinfoOk=(Button) findViewById(R.id.btn_userinfoset_setuserinfo_OK);
		mIvUserSexBoy=(ImageView)findViewById(R.id.iv_userinfo_sex_boy);
		mIvUserSexGril=(ImageView)findViewById(R.id.iv_userinfo_sex_gril);
		// Starting icons must agree with the default gender field.
		mIvUserSexBoy.setImageResource(R.drawable.btn_sex_boy_select);
		mIvUserSexGril.setImageResource(R.drawable.btn_sex_girl);
		
		mIvUserPic.setOnClickListener(this);
		mBtnSetUserinfoOk.setOnClickListener(this);
		mIvUserSexBoy.setOnClickListener(this);
		mIvUserSexGril.setOnClickListener(this);

	}
	
	@Override
	public void onBackBtnClickListener() {
		finish();
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_userinfoset_user_pic:// 设置头像
			setUserpic();
			break;
		case R.id.iv_userinfo_sex_boy:
			setUserSexBoy();
			break;
		case R.id.iv_userinfo_sex_gril:
			setUserSexGril();
			break;
		case R.id.btn_userinfoset_setuserinfo_OK:// 设置用户信息确定
			setUserinfoOk();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Selects the girl icon, clears the boy icon and updates gender, so the icons and the field
	 * stay in sync.
	 */
	private void setUserSexGril() {
		mIvUserSexGril.setImageResource(R.drawable.btn_sex_girl_select);
		mIvUserSexBoy.setImageResource(R.drawable.btn_sex_boy);
		gender=GRIL;
	}

	private void setUserSexBoy() {
		mIvUserSexBoy.setImageResource(R.drawable.btn_sex_boy_select);
		mIvUserSexGril.setImageResource(R.drawable.btn_sex_girl);
		gender=BOY;
	}
	private void setUserinfoOk() {
		String userName = mEditUserName.getText().toString();
		// isEmpty rejects "", and the next check rejects names made only of spaces; for example "
		// " becomes "" after replaceAll and gets the second toast.
		if (TextUtils.isEmpty(userName)){
			TipTools.shortToast(UserInfoSetActivity.this, "昵称不能为空！");
		} else if (userName.replaceAll(" ", "").equals("")){
			TipTools.shortToast(this, "昵称不能为空隔符！");
		} else {
			mAccountModule.setUserInfo(userName,gender, userpic,new ApiCallback() {
				
				@Override
				public void onUserInfoSetComplete(boolean isSuccess, String message) {
					super.onUserInfoSetComplete(isSuccess, message);
					LogUtil.e("Test", "isSuccess:"+isSuccess);
					// Order on success: toast, start MyLingsActivity, refresh the cached user
					// info, then finish this screen.
					if (isSuccess) {
						TipTools.shortToast(UserInfoSetActivity.this,R.string.errtip_user_info_OK);
						startActivity(new Intent(UserInfoSetActivity.this,
								MyLingsActivity.class));
						//更新我的信息（个人信息）
						mAccountModule.getUserInfo(new ApiCallback() {
							@Override
							public void onGetUserInfoComplete(boolean isSuccess,
									UserInfo userInfo, String errDescription) {
							}
						});
						UserInfoSetActivity.this.finish();
					} else {
						TipTools.shortToast(UserInfoSetActivity.this,
								message);
					}
				}
			});
		}
	}
		
	private void setUserpic() {
			ShowPickDialog();
	}
		
	// 在Activity中，得到新打开Activity关闭后返回的数据,以便于下一步操作
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Cancelled picks, captures and crops are dropped without a message.
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case CHOICEFORPICTURE:
					if (data != null) {
						cropPhoto(data.getData());// 裁剪图片
						LogUtil.e("TEST", "****:" + data.getData());
					}
					break;
				case TAKEPICTURETOPHOTO:
					// The camera was told to write into the temp file through EXTRA_OUTPUT, so the
					// crop reads that same file rather than the returned intent.
					File imageFile = FileTool.getTempImageFile();
					cropPhoto(Uri.fromFile(imageFile));
					break;
				case PHOTORESOULT:
					if (data != null) {
						setPicToView(data);// 显示并编码裁剪后的头像
					}
					break;
				default:
					break;
				}
			}
		}

		private void ShowPickDialog() {
			// The negative button opens the gallery and the positive button opens the camera.
			new AlertDialog.Builder(this)
					.setTitle(PICK_DIALOG_TITLE)
					.setNegativeButton(PICTURECHOICE,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									Intent intent = new Intent(Intent.ACTION_PICK,
											null);
									intent.setDataAndType(
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
											"image/*");
									startActivityForResult(intent, CHOICEFORPICTURE);
								}
							})
					.setPositiveButton(TAKEPICTURE,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
									Intent intent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);

									// EXTRA_OUTPUT makes the camera save the full image to the
									// temp file that onActivityResult later crops.
									intent.putExtra(MediaStore.EXTRA_OUTPUT,
											Uri.fromFile(FileTool
													.getTempImageFile()));
									LogUtil.e("TEST", "****:");
									startActivityForResult(intent,
											TAKEPICTURETOPHOTO);
								}
							}).show();
		}

		public void cropPhoto(Uri uri) {
			// Requests a square 1:1 crop scaled to 150x150; return-data true makes the cropper
			// send the bitmap back in the "data" extra, which setPicToView reads.
			Intent intent = new Intent("com.android.camera.action.CROP");
			LogUtil.e("Test", "====:" + uri.toString());
			intent.setDataAndType(uri, "image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 150);
			intent.putExtra("outputY", 150);
			intent.putExtra("return-data", true);
			startActivityForResult(intent, PHOTORESOULT);
		}

		private void setPicToView(Intent picdata) {
			Bundle extras = picdata.getExtras();
			if (extras != null) {
				Bitmap photo = extras.getParcelable("data");
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value of 100 has no effect.
				photo.compress(Bitmap.CompressFormat.PNG, 100, baos);			
				// This string replaces any earlier avatar and is what the confirm button uploads.
				userpic = Base64.encodeToString(baos.toByteArray(),
						Base64.DEFAULT);
				try {
					baos.flush();
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Only the displayed copy is rounded, with radius 100; the encoded upload keeps
				// the square bitmap.
				mIvUserPic.setImageBitmap(ImageTools.toRoundCorner(photo, 100));
			}
		}



}
