package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.CanvasListResponse;

import java.util.HashMap;

public class CanvasListRequest extends BaseRequest<CanvasListResponse> {

    protected Context mContext;

    protected int page = 1;
    protected int size = 20;

    public CanvasListRequest(Context context) {
        TAG = "CanvasListRequest";
        this.mContext = context;
    }

    public CanvasListRequest(Context context, CanvasListRequest request) {
        TAG = "CanvasListRequest";
        this.mContext = context;
        this.page = request.page;
        this.size = request.size;
    }

    @Override
    protected Class<CanvasListResponse> getResponseType() {
        return CanvasListResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("page", String.valueOf(page));
        params.put("size", String.valueOf(size));
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_GET_CANVAS_LIST;
    }

    public static class Builder extends CanvasListRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setPage(int page) {
            this.page = page;
            return this;
        }

        public Builder setSize(int size) {
            this.size = size;
            return this;
        }

        public CanvasListRequest build() {
            return new CanvasListRequest(mContext, this);
        }
    }
}
