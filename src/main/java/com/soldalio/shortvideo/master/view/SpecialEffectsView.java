/*
 * Shows a horizontal strip of effect presets and reports the one the user taps. setType picks one
 * of two fixed sets, pairs each thumbnail drawable with a title from a string array, copies the
 * matching JSON asset into app storage and gives the list to a private adapter. The adapter binds
 * the title and thumbnail of each row and passes a tapped item's SpecialEffectsInfo to the
 * listener set through setOnEffectsSelectListener. setType must be called after construction
 * before any rows appear, because init only installs the layout manager.
 */
package com.soldalio.shortvideo.master.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.model.SpecialEffectsInfo;
import com.zz.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SpecialEffectsView extends FrameLayout{
    private Context mContext;
    private RecyclerView rv_image;
    private EffectsAdapter imageAdapter;
    private String TAG=SpecialEffectsView.class.getSimpleName();
    private OnEffectsSelectListener onEffectsSelectListener;

    public SpecialEffectsView(Context context) {
        super(context);
        init(context);

    }

    public SpecialEffectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public SpecialEffectsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    /**
     * Runs from every constructor. It inflates the getLayoutId layout directly into this
     * FrameLayout so that findViewById can reach rv_image right away, then gives the list a
     * horizontal LinearLayoutManager.
     */
    public void init(Context context){
        mContext=context;
        inflate(context,getLayoutId(),this);
        rv_image=findViewById(R.id.rv_image);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(mContext);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rv_image.setLayoutManager(linearLayoutManager);
        
    }


    /**
     * Each call builds a new adapter that replaces the old one, so all previous rows are dropped.
     */
    public void setType(int type){
        int[] images=null;
        String[] titles=null;
        // Only a type of exactly 1 selects this six-item set. Every other value, including 0 or a
        // negative number, falls through to the ten-item set below.
        if(type==1){//基础
            images=new int[]{
                    R.drawable.basics_1,
                    R.drawable.basics_2,
                    R.drawable.basics_3,
                    R.drawable.basics_4,
                    R.drawable.basics_5,
                    R.drawable.basics_6,
            };
            // The loop below indexes titles with the same i as images, so each string array needs
            // at least as many entries as its set has drawables, or titles[i] throws.
            titles=mContext.getResources().getStringArray(R.array.effects_base);
        }else{
            images=new int[]{
                    R.drawable.film_1,
                    R.drawable.film_2,
                    R.drawable.film_3,
                    R.drawable.film_4,
                    R.drawable.film_5,
                    R.drawable.film_6,
                    R.drawable.film_7,
                    R.drawable.film_8,
                    R.drawable.film_9,
                    R.drawable.film_10,
            };
            titles=mContext.getResources().getStringArray(R.array.effects_film);
        }

        List<SpecialEffectsInfo> list=new ArrayList<>();
        for (int i=0;i<images.length;i++){
            SpecialEffectsInfo specialEffectsInfo=new SpecialEffectsInfo();
            specialEffectsInfo.imageRes=images[i];
            specialEffectsInfo.title=titles[i];

            // Asset numbers start at 1 while i starts at 0. For type 1 and i = 0 the name is
            // effects/basics_1.json, which matches basics_1. For any other type and i = 9 it is
            // effects/film_10.json.
            String assetName = "";
            if (type == 1) {
                assetName = "effects/basics_" + (i+ 1) + ".json";
            }else {
                assetName = "effects/film_" + (i + 1) + ".json";
            }
            // The asset is copied to the same relative path under getFilesDir(), and effectsPath
            // stores what copyAssetFile returns. This copy is called for every item on each
            // setType call, before the adapter is installed.
            specialEffectsInfo.effectsPath= FileUtils.copyAssetFile(mContext, assetName, new File(mContext.getFilesDir(), assetName).getAbsolutePath());

            list.add(specialEffectsInfo);
        }

        imageAdapter=new EffectsAdapter(list);
        rv_image.setAdapter(imageAdapter);

    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setOnEffectsSelectListener(OnEffectsSelectListener onEffectsSelectListener){
        this.onEffectsSelectListener=onEffectsSelectListener;
    }


    public int getLayoutId(){
        return R.layout.layout_image_selector;
    }

    private class EffectsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        private List<SpecialEffectsInfo> specialEffectsInfos;

        public EffectsAdapter(List<SpecialEffectsInfo> specialEffectsInfos) {
            this.specialEffectsInfos = specialEffectsInfos;
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_special_effects, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
            ViewHolder viewHolder=(ViewHolder)holder;


            SpecialEffectsInfo specialEffectsInfo=specialEffectsInfos.get(pos);
            viewHolder.tv_title.setText(specialEffectsInfo.title);
            // The thumbnail comes from the drawable resource id through Glide, not from the copied
            // JSON. effectsPath only travels onward through the click.
            Glide.with(mContext).load(specialEffectsInfo.imageRes).into(viewHolder.iv_image);

            // The listener is read at click time rather than at bind time, so a listener set after
            // the rows are shown still gets clicks. With no listener set, a tap does nothing.
            viewHolder.contentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onEffectsSelectListener!=null){
                        onEffectsSelectListener.onEffectsSelect(specialEffectsInfo);
                    }

                }
            });


        }

        @Override
        public int getItemCount() {
            return specialEffectsInfos.size();
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Holds the views of one item_special_effects row, looked up once when the row is
         * inflated. contentView is the area that takes the click.
         */
        private class ViewHolder extends RecyclerView.ViewHolder{
            private View contentView;
            private ImageView iv_image;
            private TextView tv_title;

            private ViewHolder(View view) {
                super(view);
                this.contentView=view.findViewById(R.id.content_view);
                this.iv_image=view.findViewById(R.id.iv_image);
                this.tv_title=view.findViewById(R.id.tv_title);
            }
        }
    }

    /**
     * Receives the tapped item, which carries its title, thumbnail resource id and the path of the
     * copied effect file.
     */
    public interface OnEffectsSelectListener{
        public void onEffectsSelect(SpecialEffectsInfo specialEffectsInfo);
    }
}
