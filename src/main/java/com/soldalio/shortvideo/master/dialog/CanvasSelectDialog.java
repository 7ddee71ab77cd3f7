/*
 * Bottom sheet that sets the background of a concatenated video composition, applied live as the
 * user picks. Picks come in three ways: a preset from CanvasSelectView, a color from ColorSeekBar,
 * or an image path passed to setCanvas2Album. All three share the background field, which tracks
 * the one image layer in place, so each path removes that layer before adding another or switching
 * to a color. setCompostionView must be called before any pick, because every path uses
 * compositionView.
 */
package com.soldalio.shortvideo.master.dialog;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.view.CanvasSelectView;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.videoeditor.LSOConcatCompositionView;
import com.zz.ui.dialog.BaseDialog;
import com.zz.ui.toast.ToastUtils;
import com.zz.ui.view.ColorSeekBar;
import com.zz.utils.SelectPicUtil;

public class CanvasSelectDialog extends BaseDialog implements View.OnClickListener {

    private ColorSeekBar colorSeekBar;
    private LSOConcatCompositionView compositionView;

    /**
     * The image layer in use as background, or null while a plain color is shown.
     */
    private LSOLayer background;

    /**
     * Shows the cover warning toast only once per dialog instance, whichever pick path comes
     * first.
     */
    private boolean first = true;
    public void setCompostionView(LSOConcatCompositionView compostionView) {
        this.compositionView = compostionView;
    }

    public CanvasSelectDialog(Context mContext) {
        super(mContext, android.R.style.Theme_Light_NoTitleBar, Gravity.BOTTOM, MATCH_PARENT, WRAP_CONTENT, 0, false, R.color.translucent);
        //5.0以上系统设置statusbar为透明
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The translucent flag is cleared and FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS added so
            // setStatusBarColor takes effect while the layout extends under the status bar.
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //设置让布局显示到状态栏上
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mContext.getResources().getColor(R.color.transparent));
            // Skipped if the root is not found; otherwise inset padding is turned off so content
            // can reach the top edge.
            View rootView = findViewById(R.id.dialog_root_layout);
            if (rootView != null) {
                rootView.setFitsSystemWindows(false);
            }
        }
    }

    @Override
    protected View customPanel() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_canvas_select, null);
        view.findViewById(R.id.iv_close).setOnClickListener(this);
        view.findViewById(R.id.iv_ok).setOnClickListener(this);
        CanvasSelectView canvasSelectView = view.findViewById(R.id.canvasSelectView);
        canvasSelectView.setOnImageSelectListener(new CanvasSelectView.OnImageSelectListener() {
            @Override
            public void onImageSelect(Bitmap canvasBitmap, int position) {
                // A non-null bitmap is an image background. A null one means black at position 0,
                // and any other position opens the album picker, which casts mContext to Activity.
                if (canvasBitmap!=null){ //图片背景
                    if (first) {//如果第一次显示
                        ToastUtils.show(mContext,"视频和背景大小一样，视频会盖住背景");
                        first=false;
                    }
                    //删除已有的图片背景
                    if (background!=null) {
                        // Removal is asynchronous, but the field is overwritten right away with
                        // the new layer, so only the newest image layer is tracked.
                        compositionView.removeLayerAsync(background);
                    }
                    //设置当前图片背景
                    background = compositionView.setBackGroundBitmap(canvasBitmap);
                }else {
                    //颜色背景
                    if (position==0){
                        //删除已有的图片背景
                        if (background!=null) {
                            compositionView.removeLayerAsync(background);
                            // Nulled so a later pick does not try to remove the same layer again.
                            background = null;
                        }
                        compositionView.setBackgroundColor(Color.parseColor("#000000"));
                    }else {
                        //相册中选择
                        SelectPicUtil.getByAlbum((Activity) mContext);
                    }
                }

            }
        });
        colorSeekBar = view.findViewById(R.id.colorSeekBar);
        colorSeekBar.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChange(int color) {
                //删除已有的图片背景
                if (background!=null) {
                    // An image layer would cover the chosen color, so it is dropped first on every
                    // color change.
                    compositionView.removeLayerAsync(background);
                    background = null;
                }
                // The -100 value gives black without the toast; any other value is applied
                // directly after the one-time warning.
                if (color==-100){//黑色背景
                    compositionView.setBackgroundColor(Color.parseColor("#000000"));
                }else {//选择颜色
                    if (first) {
                        ToastUtils.show(mContext,"视频和背景大小一样，视频会盖住背景");
                        first=false;
                    }
                    compositionView.setBackgroundColor(color);
                }
            }
        });
        return view;
    }

    /**
     * Works like a bitmap preset but loads the background from a file path, replacing any image
     * layer already set.
     */
    public void setCanvas2Album(String path) {
        if (first) {
            ToastUtils.show(mContext,"视频和背景大小一样，视频会盖住背景");
            first=false;
        }
        //删除已有的图片背景
        if (background!=null) {
            compositionView.removeLayerAsync(background);
        }
        background = compositionView.setBackGroundBitmapPath(path);
    }

    @Override
    public void onClick(View v) {
        // Both buttons only dismiss, because background changes are already applied as they are
        // picked.
        switch (v.getId()){
            case R.id.iv_close://关闭图标
            case R.id.iv_ok:
                dismiss();
                break;
        }
    }
}
