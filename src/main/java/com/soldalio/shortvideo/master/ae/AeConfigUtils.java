/*
 * Prepares an AE template's files on disk and answers what each template element allows.
 * initAeConfig picks the template folder and reads config.json from it. The folder is copied from
 * assets when assetsName is set; otherwise it is a hashed folder under Constants.AE_PATH, unless
 * aePath is already given. It then turns the file names inside the config into full paths.
 * getElement matches a player image to its config element by key, and the four checks read canEdit
 * and type from that element.
 */
package com.soldalio.shortvideo.master.ae;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.soldalio.shortvideo.master.model.AEConfig;
import com.soldalio.shortvideo.master.model.VideoTemplateInfo;
import com.soldalio.shortvideo.master.utils.Constants;
import com.lansosdk.aex.LSOAexImage;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;
import java.util.List;

public class AeConfigUtils {
    /**
     * 配置AE模板
     *
     * @param context       上下文，用于拷贝assets资源和读取配置文件
     * @param templateInfo  模板配置信息
     * @return              返回处理结果
     */
    public static boolean initAeConfig(Context context, VideoTemplateInfo templateInfo){
        // The assets branch always overwrites aePath, even one set by the caller; an existing
        // aePath is kept only when assetsName is empty.
        if (!TextUtils.isEmpty(templateInfo.assetsName)) {
            // 拷贝预览视频、mask动画数据配置
            // 如果预览视频路径为空，则拷贝到视频地址
            if (TextUtils.isEmpty(templateInfo.video_url)){
                // The preview is copied only when no video_url is set, so a preset URL is left
                // untouched; the return value of the copy call becomes video_url.
                templateInfo.video_url = FileUtils.copyAssetFile(context,"AeAssets/"+ templateInfo.assetsName+"/preview.mp4", new File(context.getFilesDir(), "AeAssets/"+ templateInfo.assetsName+"/preview.mp4").getAbsolutePath());
            }
            // aepath 改成拷贝指定assets的资源
            templateInfo.aePath = new File(context.getFilesDir(), "AeAssets/" + templateInfo.assetsName).getAbsolutePath();
            FileUtils.copyAssetsFolder(context,"AeAssets/"+ templateInfo.assetsName,templateInfo.aePath);
        } else if (TextUtils.isEmpty(templateInfo.aePath)) {
            // 不是保存在assets的个文件夹的，就md5生成key
            templateInfo.aePath = new File(Constants.AE_PATH, HASH.md5(templateInfo.source_url)).getAbsolutePath();
        }
        // 读取config文件，生成模板配置类
        File config = new File(templateInfo.aePath, "config.json");
        // Returns false when config.json is missing or empty, leaving aeConfig untouched; a true
        // result means aeConfig was set and its paths were resolved.
        if (config.exists()) {
            String configStr = FileUtils.getFileString(context, config);
            if (!TextUtils.isEmpty(configStr)) {
                templateInfo.aeConfig = JSON.parseObject(configStr, AEConfig.class);
                // 初始化具体的文件路径 (an optional file that the config leaves out or empty stays null)
                templateInfo.aeConfig.aeJson = templateInfo.aePath + "/" + templateInfo.aeConfig.aeJson;
                templateInfo.aeConfig.bgVideo = TextUtils.isEmpty(templateInfo.aeConfig.bgVideo) ? null : templateInfo.aePath + "/" + templateInfo.aeConfig.bgVideo;
                templateInfo.aeConfig.mvColor = TextUtils.isEmpty(templateInfo.aeConfig.mvColor) ? null : templateInfo.aePath + "/" + templateInfo.aeConfig.mvColor;
                templateInfo.aeConfig.mvMask = TextUtils.isEmpty(templateInfo.aeConfig.mvMask) ? null : templateInfo.aePath + "/" + templateInfo.aeConfig.mvMask;
                templateInfo.aeConfig.music = TextUtils.isEmpty(templateInfo.aeConfig.music) ? null : templateInfo.aePath + "/" + templateInfo.aeConfig.music;
                return true;
            }
        }
        return false;
    }

    /**
     * 根据传入的图片信息，
     * 找到对应的元素配置
     * @param elements
     * @param aexImage
     * @return
     */
    public static AEConfig.Element getElement(List<AEConfig.Element> elements, LSOAexImage aexImage) {
        // Returns null for a null or empty list and when no element matches; with duplicate keys,
        // the first match in list order wins.
        if (elements == null || elements.size()<=0){
            return null;
        }
        for (AEConfig.Element e : elements) {
            if (e.aeKey.equals(aexImage.imageId)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 根据元素配置，判断该元素属性能否被修改
     * @param element
     * @return
     */
    public static boolean cannotChange(AEConfig.Element element) {
        // A null element counts as changeable here, while the three checks below return false for
        // null; an element with canEdit false makes this true and the other three false.
        return element!=null&&!element.canEdit;
    }

    /**
     * 根据元素配置，判断文字元素是否可以输入文字
     * @param element
     * @return
     */
    public static boolean canEditText(AEConfig.Element element) {
        // Type codes in these checks are 2 for text, 1 for video only and 0 for image only; an
        // element of any other type with canEdit true passes none of them.
        return element!=null&&element.canEdit&&element.type==2;
    }

    /**
     * 根据元素配置，判断图片元素是否只可以选择视频
     * @param element
     * @return
     */
    public static boolean onlyVideo(AEConfig.Element element) {
        return element!=null&&element.canEdit&&element.type==1;
    }

    /**
     * 根据元素配置，判断图片元素是否只可以选择图片
     * @param element
     * @return
     */
    public static boolean onlyImage(AEConfig.Element element) {
        return element!=null&&element.canEdit&&element.type==0;
    }
}
