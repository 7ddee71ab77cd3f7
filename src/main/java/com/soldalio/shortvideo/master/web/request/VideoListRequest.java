/*
 * Describes a paged request for the videos of one group. The Builder sets group_id, page and size
 * on its own inherited fields, and build() copies them into a new VideoListRequest. Its overrides
 * then give BaseRequest the three form parameters, the method code, the URL and the response class
 * to parse into.
 */
package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.VideoListResponse;

import java.util.HashMap;

public class VideoListRequest extends BaseRequest<VideoListResponse> {


    protected Context mContext;

    protected int group_id;

    /**
     * Unless the Builder setters are called, requests ask for page 1 with size 20, and group_id
     * stays 0.
     */
    protected int page = 1;

    protected int size = 20;

    public VideoListRequest(Context context) {
        TAG = "VideoListRequest";
        mContext = context;
    }

    public VideoListRequest(Context context, VideoListRequest request) {
        TAG = "VideoListRequest";
        mContext = context;
        this.group_id = request.group_id;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<VideoListResponse> getResponseType() {
        return VideoListResponse.class;
    }


    @Override
    protected void fillParams(HashMap<String, String> params) {
        // All three values go out as decimal strings, with no range check. For example, group 5,
        // page 2 and size 20 become "5", "2" and "20".
        params.put("group_id", String.valueOf(group_id));
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
        super.fillParams(params);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_VIDEO_LIST;
    }

    public static class Builder extends VideoListRequest {

        public Builder(Context context) {
            super(context);
            mContext = context;
        }

        public Builder setGroupId(int groupId) {
            this.group_id = groupId;
            return this;
        }


        public Builder setPage(int page) {
            this.page = page;
            return this;
        }


        public Builder setSize(int size) {
            this.size = size;
            return this;
        }


        public VideoListRequest build() {
            return new VideoListRequest(mContext, this);
        }
    }
}
