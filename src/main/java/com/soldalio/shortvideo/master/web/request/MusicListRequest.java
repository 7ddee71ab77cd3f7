/*
 * Describes a paged music list call for one group. Builder setters fill page, size and group_id,
 * and build() copies them into a new MusicListRequest. fillParams appends them as strings after
 * the base parameters. The call targets RequestConstants.URL_GET_MUSIC_LIST and is parsed into
 * MusicListResponse.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.MusicListResponse;

import java.util.HashMap;

public class MusicListRequest extends BaseRequest<MusicListResponse> {

    protected Context mContext;

    /**
     * Unless set, a request asks for page 1 with 20 entries, sent as "1" and "20".
     */
    protected int page = 1;
    protected int size = 20;
    /**
     * Starts unset, and an unset value is placed in the map as null under group_id.
     */
    protected String group_id;


    public MusicListRequest(Context context) {
        TAG = "MusicListRequest";
        this.mContext = context;
    }

    public MusicListRequest(Context context, MusicListRequest request) {
        TAG = "MusicListRequest";
        this.mContext = context;
        this.page = request.page;
        this.size = request.size;
        this.group_id = request.group_id;
    }

    @Override
    protected Class<MusicListResponse> getResponseType() {
        return MusicListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        // The base fills the map first, so these three keys win over any entry of the same name
        // that the base wrote.
        super.fillParams(params);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
        params.put("group_id", group_id);
    }


    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_MUSIC_LIST;
    }

    public static class Builder extends MusicListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setGroup_id(String group_id) {
            this.group_id = group_id;
            return this;
        }

        public MusicListRequest build()
        {
            return new MusicListRequest(mContext,this);
        }

    }

}
