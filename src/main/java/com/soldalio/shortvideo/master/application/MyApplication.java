/*
 * Holds process-wide state for the app. onCreate publishes the running instance through a static
 * field, reads the signature and the manifest's UMENG_CHANNEL metadata, and then starts the
 * analytics and video-editing SDKs with that channel. The current user is kept in memory and
 * backed by UserCacheUtils. getUserInfo reloads it from the cache while no login is recorded, and
 * cleanUserInfo marks a logout that stops those reloads. The member list is held only in memory.
 */
package com.soldalio.shortvideo.master.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.multidex.MultiDex;

import com.soldalio.shortvideo.master.model.MemberInfo;
import com.soldalio.shortvideo.master.model.UserInfo;
import com.soldalio.shortvideo.master.utils.SignUtils;
import com.soldalio.shortvideo.master.utils.UserCacheUtils;
import com.lansosdk.aex.LSOAexImage;
import com.lansosdk.box.LSOAexModule;
import com.lansosdk.videoeditor.LanSoEditor;
import com.shuyu.gsyvideoplayer.utils.Debuger;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;
import com.zz.utils.DLog;

import java.util.List;

public class MyApplication extends Application {

    /**
     * This default stays when the metadata lookup throws NameNotFoundException; otherwise it is
     * replaced by the UMENG_CHANNEL value.
     */
    private String channel="market";
    public static MyApplication instance;
    public LSOAexImage aexImage;
    public LSOAexModule mLsoAexModule;
    private String sign;

    private UserInfo mUserInfo = new UserInfo();
    private List<MemberInfo> memberInfos;

    /**
     * instance is assigned only in onCreate, so this returns null if called before the application
     * object has been created.
     */
    public synchronized static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        sign = SignUtils.getSign(this);

        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    MyApplication.this.getPackageName(), PackageManager.GET_META_DATA);
            channel = info.metaData.getString("UMENG_CHANNEL");
            DLog.v("MyApplication","channel="+channel);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(DLog.EnableLog){
            Debuger.enable();
        }else{
            Debuger.disable();
        }

        // This runs after the metadata lookup so that analytics is started with the channel read
        // from the manifest.
        UMConfigure.init(this,"UMENG_APP_KEY_PLACEHOLDER",channel,UMConfigure.DEVICE_TYPE_PHONE,null);
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        LanSoEditor.initSDK(getApplicationContext(), "ly_LanSongSDK_android.key");
    }

    public String getSign() {
        return sign;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * A null field is loaded from the cache. A logged-out object is returned as is, so a cleared
     * user is not reloaded. An object not marked as logged in is replaced by the cached copy on
     * every call. A logged-in object is returned unchanged.
     */
    public UserInfo getUserInfo(){
        if(mUserInfo==null){
            mUserInfo=UserCacheUtils.getUserInfo(MyApplication.this);
        }else{
            if(mUserInfo.isLogout){
                return mUserInfo;
            }else if(!mUserInfo.isLogin){
                mUserInfo=UserCacheUtils.getUserInfo(MyApplication.this);
            }
        }
        return mUserInfo;
    }

    /**
     * The new user is written to the cache at once through updateUserInfo.
     */
    public void setUserInfo(UserInfo userInfo) {
        this.mUserInfo=userInfo;
        updateUserInfo();
    }

    public void cleanUserInfo(){
        mUserInfo=new UserInfo();
        // The flag makes getUserInfo return this empty user instead of reloading the cache.
        mUserInfo.isLogout=true;
        UserCacheUtils.cleanUserInfo(this);
    }

    public void updateUserInfo(){
        UserCacheUtils.saveUserInfo(this,mUserInfo);
    }

    public void setMemberInfos(List<MemberInfo> memberInfos) {
        this.memberInfos = memberInfos;
    }

    public List<MemberInfo> getMemberInfos() {
        return memberInfos;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(this);
    }
}
