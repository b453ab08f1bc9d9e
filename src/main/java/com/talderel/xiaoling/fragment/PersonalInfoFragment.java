/*
 * Shows the signed-in user's nickname and avatar from UserConfig and lets the user rename, change
 * the picture, open the password and about screens, or log out. A picture change runs as a chain
 * of activity results: Camera or Album starts a picker, onActivityResult passes its image to
 * cropPhoto, and the crop result reaches setPicToView, which uploads it. Both edits call
 * AccountModule.setUserInfo, which takes name, gender and picture together, so the gender read by
 * the fragment's setUserInfo is kept in a field and resent unchanged. Logging out clears the
 * stored account, opens the login screen, stops location tracking and finishes the activity.
 */
package com.talderel.xiaoling.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talderel.xiaoling.AboutXiaolingActivity;
import com.talderel.xiaoling.LoginActivity;
import com.talderel.xiaoling.PwdChangedActivity;
import com.talderel.xiaoling.R;
import com.talderel.xiaoling.api.ApiCallback;
import com.talderel.xiaoling.module.AccountModule;
import com.talderel.xiaoling.service.LocateService;
import com.talderel.xiaoling.tools.FileTool;
import com.talderel.xiaoling.tools.ImageTools;
import com.talderel.xiaoling.tools.TipTools;
import com.talderel.xiaoling.utility.UserConfig;
import com.talderel.xiaoling.utility.VersionUtility;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public class PersonalInfoFragment extends BaseFragment implements View.OnClickListener{
  private AccountModule mAccountModule;
  /**
   * mUserPic holds the last uploaded avatar as Base64 text; mUserGender is filled by the
   * fragment's setUserInfo and is only passed back to the server, never edited here.
   */
  private String mUserPic,mUserGender;
  private TextView mTvUserName;
  private ImageView mIvUserPic;
  private AlertDialog.Builder mUserImageSetDialog;
  private EditText mEditUsernameSet;
  protected ImageLoader imageLoader = ImageLoader.getInstance(); 
  private DisplayImageOptions options;  
  /**
   * Positions 0, 1 and 2 of these labels are the which values that userPicSet's listener switches
   * on: camera, album and cancel.
   */
  private final String[] mUserImageSet = new String[] { "照相", "相册", "取消"};
  /**
   * Label text shown when no nickname is available, in both account branches.
   */
  private String SELECTNICKNAME = "昵称";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View layout = inflater.inflate(R.layout.fragment_personal_info, container,false);
    // The options must exist before setUserInfo passes them to displayImage, and initUI runs first
    // because setUserInfo writes into the views it looks up.
    options = ImageTools.getImageLoaderOptions(getActivity(), 50);
    initUI(layout);
    setUserInfo();
    return layout;
  }

  /**
   * 初始化用户信息
   */
  private void setUserInfo() {
    // Kept in a field because the rename and avatar callbacks reuse this instance.
    mAccountModule = new AccountModule(getActivity());
    UserConfig config = UserConfig.getInstance(getActivity());
    if(config.getAccountType().equals("0")){//判断是否是原应用注册用户
      String UserImageUrl = config.getProfileUri();
      String userNickName=config.getUserNickName();
      mUserGender=config.getUserGender();
      imageLoader.displayImage(UserImageUrl, mIvUserPic, options);
      if(TextUtils.isEmpty(userNickName)){
        mTvUserName.setText(SELECTNICKNAME);
      }else{
        mTvUserName.setText(userNickName);
      }
    }else{
      // For other account types the label falls back from the stored nickname to the platform user
      // name and then to the placeholder, and the gender comes from the platform values; e.g. an
      // empty nickname with platform name "abc" shows "abc".
      String platformUserName = config.getPlatformUserName();
      String platformUserGender = config.getPlatformUserGender();
      String nickName=config.getUserNickName();
      if(TextUtils.isEmpty(nickName)){
        if(TextUtils.isEmpty(platformUserName)){
          mTvUserName.setText(SELECTNICKNAME);
        }else{
          mTvUserName.setText(platformUserName);
        }
      }else{
        mTvUserName.setText(nickName);
      }
      String platformUserImageUrl = config.getProfileUri();
      imageLoader.displayImage(platformUserImageUrl, mIvUserPic, options);
      mUserGender=platformUserGender;
    }
  }

  /**
   * 获取页面组件
   */
  private void initUI(View layout) {
    Button btnUserExit = (Button)layout.findViewById(R.id.btn_User_exit);
    mIvUserPic = (ImageView)layout.findViewById(R.id.iv_personal_user_pic);
    View lvUserSafety = layout.findViewById(R.id.lv_personal_safety);
    View lvAboutXiaoling = layout.findViewById(R.id.lv_personal_about_xiaoling);
    mTvUserName=(TextView)layout.findViewById(R.id.tv_personal_userName);
    final TextView tvNewVersion=(TextView)layout.findViewById(R.id.tv_personal_new);
    btnUserExit.setOnClickListener(this);
    lvUserSafety.setOnClickListener(this);
    lvAboutXiaoling.setOnClickListener(this);
    mIvUserPic.setOnClickListener(this);
    mTvUserName.setOnClickListener(this);
    final VersionUtility utility= VersionUtility.getInstance(getActivity());
    // Only status 0 makes the new-version label visible and saves true; any other status saves
    // false, so the saved flag follows the latest check.
    utility.checkUpdate(new UmengUpdateListener() {

      @Override
      public void onUpdateReturned(int updateStatus, UpdateResponse arg1) {
        switch (updateStatus) {
        case 0: // has update
          tvNewVersion.setVisibility(View.VISIBLE);
          utility.saveUpdateStatus(true);
          break;
        default:
          utility.saveUpdateStatus(false);
        }
      }
    });
  }

  @Override
  public void onClick(View v) {
    // Each view registered in initUI maps to one action here; any other id does nothing.
    switch (v.getId()) {
    case R.id.btn_User_exit:
      userExit();
      break;
    case R.id.iv_personal_user_pic:
      userPicSet();
      break;
    case R.id.lv_personal_safety:
      userSafety();
      break;
    case R.id.lv_personal_about_xiaoling:
      aboutXiaoling();
      break;
    case R.id.tv_personal_userName:
      userNameSet();
      break;
      default:
        break;
    }
  }

  private void userNameSet() {
    View layout=getActivity().getLayoutInflater().inflate(R.layout.dialog_personal_nameset, null);
    mEditUsernameSet=(EditText) layout.findViewById(R.id.edit_personal_nameset);
    // Starts from the label text, so a user without a nickname sees the placeholder pre-filled.
    mEditUsernameSet.setText(mTvUserName.getText().toString());
    AlertDialog.Builder UsernameDialog=  new AlertDialog.Builder(getActivity());
    UsernameDialog.setView(layout);
    UsernameDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        String username=mEditUsernameSet.getText().toString();
        // Rejects empty text and text made only of spaces, e.g. "   " becomes "" after replaceAll;
        // only the space character is removed, so other whitespace passes.
        if(TextUtils.isEmpty(username) || username.replaceAll(" ", "").equals("")){
          TipTools.shortToast(getActivity(),"昵称不能为空！");
        }else{
          // The label changes once the server has saved the name; a failure is reported instead.
          // The empty picture argument is sent with the new name.
          mAccountModule.setUserInfo(username, mUserGender, "", new ApiCallback(){
            @Override
            public void onUserInfoSetComplete(boolean isSuccess, String errDescription) {
              if (isSuccess) {
                mTvUserName.setText(username);
              } else {
                TipTools.isInvalidToken(getActivity(), errDescription);
              }
            }
          });
        }
        
      }
    });
    UsernameDialog.setNegativeButton("取消", null);
    UsernameDialog.show();
   
  }

  /**
   * 跳转到关于小凌页面
   */
  private void aboutXiaoling() {
    startActivity(new Intent(getActivity(),AboutXiaolingActivity.class));
  }

  /**
   * 跳转到账户安全设置
   */
  private void userSafety() {
    startActivity(new Intent(getActivity(),PwdChangedActivity.class));
  }

  private void userPicSet() {
    // A new builder is made on each tap, and its items follow the order of mUserImageSet.
    mUserImageSetDialog = new AlertDialog.Builder(getActivity());
    mUserImageSetDialog.setItems(mUserImageSet, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case 0:
          dialog.dismiss();
          Camera();
          break;
        case 1:
          dialog.dismiss();
          Album();
          break;
        case 2:
          dialog.dismiss();
          break;
        }
      }
    });
    mUserImageSetDialog.show();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled or failed results are ignored. Request codes pair with their starters: 3 from
    // Camera, 2 from Album, 4 from cropPhoto.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
      case 3:// 相机
        // The camera result carries no image here; Camera told the camera to write the photo to
        // this temp file, which is read back by URI.
        File tempImageFile = FileTool.getTempImageFile();
        cropPhoto(Uri.fromFile(tempImageFile));
        break;
      case 2:// 相册
        // Album returns the picked image URI in data; a null intent is skipped.
        if (data != null)
          cropPhoto(data.getData());
        break;
      case 4:// 取得裁剪后的图片
        // setPicToView handles a null intent itself.
        setPicToView(data);
        break;
      default:
        break;
      }
    }
  }

  /**
   * 裁剪图片
   */
  private void cropPhoto(Uri uri) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    // Asks for a square crop scaled to 150 by 150 pixels, returned as a bitmap in the result
    // extras under "data" because return-data is true; setPicToView reads that key.
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", 150);
    intent.putExtra("outputY", 150);
    intent.putExtra("return-data", true);
    startActivityForResult(intent, 4);
  }

  /**
   * 将裁剪好的图片放置在image view上面显示并改变用户头像
   */
  private void setPicToView(Intent picdata) {
    if (picdata != null) {
      final Bundle extras = picdata.getExtras();
      if (extras != null) {
        // A missing intent, missing extras or missing bitmap ends the change silently, without a
        // server call.
        Bitmap photo = extras.getParcelable("data");
        if (photo == null) {
          return;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // JPEG at quality 90. Base64.DEFAULT inserts line breaks in long output.
        photo.compress(Bitmap.CompressFormat.JPEG, 90, output);
        byte[] bytes = output.toByteArray();
        mUserPic = Base64.encodeToString(bytes, Base64.DEFAULT);
        try {
          output.flush();
          output.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        // setUserInfo takes name and gender together with the picture, so the current values are
        // resent unchanged: the stored nickname, not the label's placeholder or platform name.
        String username=UserConfig.getInstance(getActivity()).getUserNickName();
        mAccountModule.setUserInfo(username, mUserGender,mUserPic, new ApiCallback() {
          @Override
          public void onUserInfoSetComplete(boolean isSuccess, String errDescription) {
            if (isSuccess){
              // The circular copy is made before photo.recycle(), since a recycled bitmap can no
              // longer be drawn.
              Bitmap corneredBm = ImageTools.cutCircleBitmap(photo);
              mIvUserPic.setImageBitmap(corneredBm);
              photo.recycle();
              // Clearing both image loader caches keeps a later displayImage of the profile URI
              // from showing the old avatar.
              imageLoader.clearMemoryCache();
              imageLoader.clearDiskCache();
              UserConfig.getInstance(getActivity()).invalidateUserIcon(true);
              TipTools.shortToast(getActivity(),"更换头像成功！");
            }else{
              // On failure the view keeps the previous avatar and the error text goes to
              // isInvalidToken.
              TipTools.isInvalidToken(getActivity(), errDescription);
            }

          }

        });
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * 照相获取图片
   */
  private void Camera() {
    // The full-size photo goes to the temp file named by EXTRA_OUTPUT; case 3 in onActivityResult
    // reads the same file back.
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(FileTool.getTempImageFile()));
    startActivityForResult(intent, 3);
  }

  /**
   * 从相册获取图片
   */
  private void Album() {
    Intent intent = new Intent(Intent.ACTION_PICK, null);
    // Picks from external image storage; the chosen URI returns under request code 2.
    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
    startActivityForResult(intent, 2);
  }

  /**
   * 注销
   */
  private void userExit() {
    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    View view=getActivity().getLayoutInflater().inflate(R.layout.ly_view_enquire, null);
    builder.setView(view);
    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The stored account is cleared before the login screen starts, and stopLocate runs before
        // finish because it reads getActivity().
        AccountModule accountModule= new AccountModule(getActivity());
        accountModule.clearUserConfig();
        startActivity(new Intent(getActivity(),LoginActivity.class));
        dialog.dismiss();
        stopLocate();
        getActivity().finish();
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

      }
    });
    builder.create().show();
  }

  /**
   * 退出账号后停止定位
   */
  protected void stopLocate() {
    // The connection unbinds itself right after stopping, so it is used once. It is bound through
    // the application, which outlives this activity finishing at once.
    final Context app = getActivity().getApplicationContext();
    ServiceConnection conn = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName name) {}

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
        LocateService.ServiceBinder binder = (LocateService.ServiceBinder) service;
        binder.stopLocate();
        app.unbindService(this);
      }
    };
    // With flags 0 the bind does not create the service, so the connection fires, and location
    // stops, only if LocateService is running or is started later.
    app.bindService(new Intent(app, LocateService.class), conn, 0);
  }
}
