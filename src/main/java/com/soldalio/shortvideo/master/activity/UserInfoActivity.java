/*
 * Shows and edits the signed-in user's profile: avatar, nickname, phone binding, WeChat binding
 * and logout. Profile fields come from the application-wide UserInfo. onResume re-reads that
 * object each time the screen returns, so the labels show whatever it holds then. Nickname and
 * avatar edits go through UpdateUserInfoRequest. On success the shared UserInfo is changed and
 * persisted through updateUserInfo, an UPDATE_USER_UI broadcast is sent, and a toast is posted
 * with runOnUiThread. The avatar path runs from an album pick, through onActivityResult (which
 * previews the Bitmap and saves it as a PNG), to an upload of that file.
 */
package com.soldalio.shortvideo.master.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.dialog.LogoutDialog;
import com.soldalio.shortvideo.master.dialog.NicknameDialog;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.Constants;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.UpdateUserInfoRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.UpdateUserInfoResponse;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DrawableUtils;
import com.zz.utils.ParserUtils;
import com.zz.utils.SelectPicUtil;

import java.io.File;

/**
 * 个人中心
 */

public class UserInfoActivity extends BaseFragmentActivity implements View.OnClickListener{
    private ImageView iv_avatar;
    private TextView tv_name;
    private TextView tv_phone_number;
    private TextView tv_wechat_status;
    /**
     * A local reference to the application's UserInfo, reassigned in initViewAndEvent and again in
     * every updateData call.
     */
    private UserInfo userInfo;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_userinfo);
        BannerUtils.setTitle(mActivity,R.string.activity_userinfo_title,true);
    }

    @Override
    public void initViewAndEvent() {
        userInfo=MyApplication.getInstance().getUserInfo();
        iv_avatar=findViewById(R.id.iv_avatar);
        tv_name=findViewById(R.id.tv_name);
        tv_phone_number=findViewById(R.id.tv_phone_number);
        tv_wechat_status=findViewById(R.id.tv_wechat_status);

        findViewById(R.id.ll_personal_avatar).setOnClickListener(this);
        findViewById(R.id.ll_personal_name).setOnClickListener(this);
        findViewById(R.id.ll_personal_wechat).setOnClickListener(this);
        findViewById(R.id.ll_personal_phone_number).setOnClickListener(this);
        findViewById(R.id.btn_logout).setOnClickListener(this);

        // The avatar is loaded once here and not in onResume. A freshly picked image is shown
        // directly by onActivityResult instead.
        updateAvatarUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the shared UserInfo, so any change to it made while another screen was on top
        // shows up when this one resumes.
        updateData();
    }

    private void updateAvatarUI(){

        if(!TextUtils.isEmpty(userInfo.avatar)){
            Glide.with(mContext)
                    .load(Uri.parse(userInfo.avatar))
                    .signature(new ObjectKey(UserCacheUtils.getUpdateTime(mContext)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_avatar);
        }else{
            // With no avatar URL, a bundled drawable stands in.
            iv_avatar.setImageResource(R.drawable.filter_thumb_beauty);
        }
    }

    private void updateData(){
        userInfo=MyApplication.getInstance().getUserInfo();
        tv_name.setText(userInfo.user_name);
        // An empty phone shows a red "tap to bind" prompt. Otherwise the number goes through
        // ParserUtils.parsePhone in the normal text colour.
        if(TextUtils.isEmpty(userInfo.phone)){
            tv_phone_number.setText("点击绑定");
            tv_phone_number.setTextColor(mContext.getResources().getColor(R.color.red));
        }else{
            tv_phone_number.setText(ParserUtils.parsePhone(userInfo.phone));
            tv_phone_number.setTextColor(mContext.getResources().getColor(R.color.primary_textcolor));
        }

        // Same rule for WeChat: an empty openid means unbound (red prompt), and any value counts
        // as bound (blue label).
        if(TextUtils.isEmpty(userInfo.openid)){
            tv_wechat_status.setTextColor(mContext.getResources().getColor(R.color.red));
            tv_wechat_status.setText("点击绑定");
        }else{
            tv_wechat_status.setTextColor(mContext.getResources().getColor(R.color.blue));
            tv_wechat_status.setText("已绑定");
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_logout:
                // Only the right button acts. The left-button callback does nothing here.
                LogoutDialog logoutDialog=new LogoutDialog(mContext, new LogoutDialog.OnButtonClickListener() {
                    @Override
                    public void onLeftButtonClick() {

                    }

                    @Override
                    public void onRightButtonClick() {
                        // The in-memory user and the stored token are cleared before the
                        // LOGOUT_SUCCEED broadcast goes out, so receivers already see a logged-out
                        // state. Then this screen finishes.
                        MyApplication.getInstance().cleanUserInfo();
                        UserCacheUtils.clearToken(mContext);
                        mContext.sendBroadcast(new Intent("LOGOUT_SUCCEED"));
                        finish();
                    }
                });
                logoutDialog.show();
                break;
            case R.id.ll_personal_avatar:
                try{
                    // Opens the album picker, whose result comes back in onActivityResult.
                    // Exceptions are only printed, so a failed launch leaves the screen unchanged.
                    SelectPicUtil.getByAlbum(mActivity);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.ll_personal_name:
                modifyNickName();
                break;
            case R.id.ll_personal_wechat:
                // The WeChat and phone rows open their bind screens only while unbound. Once
                // bound, a tap does nothing.
                if(TextUtils.isEmpty(userInfo.openid)){
                    startActivity(new Intent(mContext, BindWechatActivity.class));
                }
                break;
            case R.id.ll_personal_phone_number:
                if(TextUtils.isEmpty(userInfo.phone)){
                    startActivity(new Intent(mContext,BindPhoneActivity.class));
                }
                break;
        }
    }


    /**
     * Pre-fills the dialog with the current name. On confirm the label changes at once, before the
     * server replies, and only a successful reply in updateUserName copies the name into the
     * shared UserInfo.
     */
    private void modifyNickName(){
        NicknameDialog nicknameDialog=new NicknameDialog(mActivity, new NicknameDialog.OnButtonClickListener() {
            @Override
            public void onLeftButtonClick() {

            }

            @Override
            public void onRightButtonClick(String nickName) {
                tv_name.setText(nickName);
                updateUserName(nickName);
            }
        });
        nicknameDialog.setNickName(userInfo.user_name);
        nicknameDialog.show();
    }


    /**
     * Toasts are posted through runOnUiThread, so they show on the main thread whichever thread
     * delivers the callback.
     */
    private void updateUserName(final String userName){
        new UpdateUserInfoRequest.Builder(mContext)
                .setUserName(userName)
                .setToken(userInfo.token)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response.isSuccess()){
                            // An empty name is still sent. On success it is not stored locally,
                            // but the broadcast and the success toast still happen.
                            if(!TextUtils.isEmpty(userName)){
                                MyApplication.getInstance().getUserInfo().user_name=userName;
                                MyApplication.getInstance().updateUserInfo();
                            }
                            mContext.sendBroadcast(new Intent("UPDATE_USER_UI"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mContext,"昵称修改成功");
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mContext,response.getMsg());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext,"昵称修改失败");
                            }
                        });
                    }
                });
    }


    /**
     * Uploads the saved PNG at filePath with the user's token. Success refreshes the stored update
     * time and the shared avatar URL, then notifies other screens.
     */
    private void updateAvatar(String filePath){
        new UpdateUserInfoRequest.Builder(mContext)
                .setAvatarFile(filePath)
                .setToken(userInfo.token)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response.isSuccess()){
                            // Changing the stored update time changes the Glide signature that
                            // updateAvatarUI builds, so the next load fetches the new image
                            // instead of a cached one.
                            UserCacheUtils.setUpdateTime(mContext);
                            // The shared UserInfo takes the avatar URL returned by the server, not
                            // the local file path.
                            MyApplication.getInstance().getUserInfo().avatar=((UpdateUserInfoResponse)response).getAvatar();
                            MyApplication.getInstance().updateUserInfo();
                            mContext.sendBroadcast(new Intent("UPDATE_USER_UI"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mContext,"头像修改成功");
                                }
                            });
                        }else{
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.show(mContext,response.getMsg());
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.show(mContext,"头像修改失败");
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null Bitmap means this result gave no picked image, and nothing else happens.
        Bitmap bitmap=SelectPicUtil.onActivityResult(mActivity,requestCode,resultCode,data);
        if(bitmap!=null){
            Glide.with(mContext)
                    .load(bitmap)
                    .signature(new ObjectKey(String.valueOf(System.currentTimeMillis())))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_avatar);
            // The file is named after the current time in milliseconds plus .png, inside
            // Constants.IMAGECACHE_PATH, so each pick writes a new file.
            String filePath=new File(Constants.IMAGECACHE_PATH,System.currentTimeMillis()+".png").getAbsolutePath();
            DrawableUtils.saveToImage(bitmap,filePath);
            File avatarFile=new File(filePath);
            // The upload happens only if saveToImage actually produced the file. Otherwise the
            // preview stays on screen but nothing is sent.
            if(avatarFile.exists()){
                updateAvatar(filePath);
            }
        }
    }
}
