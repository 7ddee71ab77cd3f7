/*
 * Wraps exactly one of four SDK objects (a plain layer, an audio layer, an effect with an
 * associated layer, or an MV layer) and records which one through a type code set by the
 * constructor. Callers can then read start time and display duration without checking the kind:
 * getStartTime and getDurationTime switch on the type and ask the wrapped object each time. A lock
 * flag is also kept; it is only stored and returned here.
 */
package com.soldalio.shortvideo.master.manager;

import com.lansosdk.box.LSOAudioLayer;
import com.lansosdk.box.LSOEffect;
import com.lansosdk.box.LSOLayer;
import com.lansosdk.box.LSOMVLayer;

public class TotalLayer {

    // 类型: 1001 图层, 1002 音频图层, 1003 特效, 1004 MV图层
    private int type;
    /**
     * Only the field matching type is set; the others stay null, so getters for the other kinds
     * return null.
     */
    private LSOLayer lsoLayer;
    private LSOAudioLayer lsoAudioLayer;
    private LSOEffect lsoEffect;
    private LSOLayer influenceLayer;

    private LSOMVLayer lsoMvLayer;



    /**
     * These hold the last value returned by the matching getter; every call fetches fresh values
     * from the wrapped object.
     */
    private long startTime;
    private long durationTime;

    private boolean layerLock=false;

    public TotalLayer(LSOMVLayer layer){
        this.lsoMvLayer=layer;
        this.type=Constant.LAYER_TYPE_MV;
    }

    public TotalLayer(LSOLayer lsoLayer){
        this.lsoLayer=lsoLayer;
        this.type=Constant.LAYER_TYPE_BITMAP_AND_TEXT;
    }
    public TotalLayer(LSOAudioLayer lsoAudioLayer){
        this.lsoAudioLayer=lsoAudioLayer;
        this.type=Constant.LAYER_TYPE_AUDIO;
    }
    /**
     * The effect and its layer are kept together; getInfluenceLayer returns that layer and
     * getLsoLayer stays null for this kind.
     */
    public TotalLayer(LSOEffect lsoEffect, LSOLayer influenceLayer){
        this.lsoEffect=lsoEffect;
        this.influenceLayer=influenceLayer;
        this.type=Constant.LAYER_TYPE_EFFECT;
    }

    public  LSOMVLayer getLSOMVLayer(){
        return this.lsoMvLayer;
    }
    public LSOLayer getLsoLayer() {
        return lsoLayer;
    }

    public LSOAudioLayer getLsoAudioLayer() {
        return lsoAudioLayer;
    }

    public LSOEffect getLsoEffect() {
        return lsoEffect;
    }

    public int getType() {
        return type;
    }

    public LSOLayer getInfluenceLayer() {
        return influenceLayer;
    }

    public long getStartTime() {
        // The type only comes from a constructor, so one case always matches and reads
        // getStartTimeOfComp from the object that was passed in.
        switch (type){
            case Constant.LAYER_TYPE_BITMAP_AND_TEXT:
                startTime=lsoLayer.getStartTimeOfComp();
                break;
            case Constant.LAYER_TYPE_AUDIO:
                startTime=lsoAudioLayer.getStartTimeOfComp();
                break;
            case Constant.LAYER_TYPE_EFFECT:
                startTime=lsoEffect.getStartTimeOfComp();
                break;
            case Constant.LAYER_TYPE_MV:
                startTime=lsoMvLayer.getStartTimeOfComp();
                break;
        }
        return startTime;
    }
    public long getDurationTime() {
        // Reads getDisplayDurationUs from whichever object the type points to, overwriting the
        // cached field.
        switch (type){
            case Constant.LAYER_TYPE_BITMAP_AND_TEXT:
                durationTime=lsoLayer.getDisplayDurationUs();
                break;
            case Constant.LAYER_TYPE_AUDIO:
                durationTime=lsoAudioLayer.getDisplayDurationUs();
                break;
            case Constant.LAYER_TYPE_EFFECT:
                durationTime=lsoEffect.getDisplayDurationUs();
                break;
            case Constant.LAYER_TYPE_MV:
                durationTime=lsoMvLayer.getDisplayDurationUs();
                break;
        }
        return durationTime;
    }

    public boolean isLayerLock() {
        return layerLock;
    }

    /**
     * False until set; nothing in this class checks the flag.
     */
    public void setLayerLock(boolean lockOnFlag) {
        this.layerLock=lockOnFlag;
    }
}
