/*
 * Lets the user replace a template's text slot with typed text. On open it reads the template
 * folder and element from the intent and closes at once if either is missing. It shows the slot's
 * current picture and, if that picture was made here, reloads the saved text. save renders the
 * text to a bitmap no wider than the template, writes both the image and the text to files named
 * from the slot's aeKey hash, and returns the changed element as the result.
 */
package com.soldalio.shortvideo.master.activity.aevideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.ObjectKey;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.AEConfig;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.utils.TextPictureFactory;
import com.lansosdk.box.LSOAexModule;
import com.zz.ui.toast.ToastUtils;
import com.zz.utils.DrawableUtils;
import com.zz.utils.FileUtils;
import com.zz.utils.HASH;

import java.io.File;

/**
 * 模板文字素材编辑: renders the typed text into a PNG in the template folder and hands the element
 * back (request code 1002, extra "element") with imagePath pointing at it and a fresh updateKey.
 */
public class AEImageEditTextActivity extends BaseFragmentActivity {

    private EditText et_text;
    /**
     * Template folder; the generated image and text files are written directly inside it.
     */
    private String aePath;
    private AEConfig.Element element;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ae_image_edit_text);
        BannerUtils.setBannerStyle(mActivity, true);
    }

    @Override
    public void initViewAndEvent() {
        aePath = getIntent().getStringExtra("aePath");
        element = (AEConfig.Element) getIntent().getSerializableExtra("element");
        if (TextUtils.isEmpty(aePath) || element == null) {
            finish();
            return;
        }
        BannerUtils.setTitle(mActivity, R.string.ae_edit_text_title, true);
        et_text = findViewById(R.id.et_text);
        findViewById(R.id.btn_ok).setOnClickListener(v -> save());

        // The slot's current picture: the template's own text image, or the last one made here
        ImageView iv_image = findViewById(R.id.iv_image);
        if (!TextUtils.isEmpty(element.imagePath)) {
            // Keyed on updateKey and kept out of the disk cache, because the same path is
            // rewritten on every edit; a new key makes Glide load it again.
            Glide.with(mActivity).load(new File(element.imagePath))
                    .signature(new ObjectKey(String.valueOf(element.updateKey)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(iv_image);
        }
        // The typed text is kept beside the image made from it, so it can be edited again while
        // the slot still shows that image.
        if (getImagePath().equals(element.imagePath) && new File(getTextPath()).exists()) {
            String text = FileUtils.getFileString(mContext, new File(getTextPath()));
            if (text != null) {
                et_text.setText(text);
                et_text.setSelection(text.length());
            }
        }
    }

    /** One image per text slot, rewritten on every edit (the callers key Glide on updateKey). */
    private String getImagePath() {
        // The MD5 of aeKey names the file, for example text_<hash>.png, and the text file in
        // getTextPath has the same stem with .txt.
        return aePath + "/text_" + HASH.md5(element.aeKey) + ".png";
    }

    private String getTextPath() {
        return aePath + "/text_" + HASH.md5(element.aeKey) + ".txt";
    }

    private void save() {
        String text = et_text.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.show(mContext, R.string.ae_edit_text_hint);
            return;
        }
        TextPictureFactory factory = new TextPictureFactory();
        // Long text wraps at the template width
        LSOAexModule module = MyApplication.getInstance().mLsoAexModule;
        // Falls back to 720 pixels when no module is loaded.
        factory.setMaxWidth(module != null ? module.getWith() : 720);
        Bitmap bitmap = factory.textAsBitmap(text);
        boolean saved = DrawableUtils.saveToImage(bitmap, getImagePath());
        // Recycled whether or not saving worked, since nothing uses the bitmap after this.
        bitmap.recycle();
        if (!saved) {
            ToastUtils.show(mContext, R.string.ae_edit_text_failed);
            return;
        }
        // The text is written only after the image saved, so a failed save leaves any earlier text
        // file as it was.
        FileUtils.write(getTextPath(), text);
        element.imagePath = getImagePath();
        // An MD5 of the current time, so each save gives a new Glide signature and the rewritten
        // file is reloaded.
        element.updateKey = HASH.md5(String.valueOf(System.currentTimeMillis()));
        Intent intent = new Intent();
        intent.putExtra("element", element);
        setResult(RESULT_OK, intent);
        finish();
    }

    public static void start(Activity activity, String aePath, AEConfig.Element element) {
        Intent intent = new Intent(activity, AEImageEditTextActivity.class);
        intent.putExtra("aePath", aePath);
        intent.putExtra("element", element);
        // The result goes back to the activity passed in, under request code 1002.
        activity.startActivityForResult(intent, 1002);
    }
}
