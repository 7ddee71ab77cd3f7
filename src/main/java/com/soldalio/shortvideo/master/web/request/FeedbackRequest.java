package com.soldalio.shortvideo.master.web.request;

import android.content.Context;

import com.soldalio.shortvideo.master.web.RequestConstants;
import com.soldalio.shortvideo.master.web.response.FeedbackResponse;

import java.util.HashMap;

public class FeedbackRequest extends BaseRequest<FeedbackResponse> {

    protected Context mContext;

    /** Null when nobody is logged in; BaseRequest leaves null values out. */
    protected String token;
    protected String content;
    protected String contact;

    public FeedbackRequest(Context context) {
        TAG = "FeedbackRequest";
        this.mContext = context;
    }

    public FeedbackRequest(Context context, FeedbackRequest request) {
        TAG = "FeedbackRequest";
        this.mContext = context;
        this.token = request.token;
        this.content = request.content;
        this.contact = request.contact;
    }

    @Override
    protected Class<FeedbackResponse> getResponseType() {
        return FeedbackResponse.class;
    }

    @Override
    protected void fillParams(HashMap<String, String> params) {
        super.fillParams(params);
        params.put("token", token);
        params.put("content", content);
        params.put("contact", contact);
    }

    @Override
    protected int getMethod() {
        return 2;
    }

    @Override
    protected String getUrl() {
        return RequestConstants.URL_FEEDBACK;
    }

    public static class Builder extends FeedbackRequest {
        public Builder(Context context) {
            super(context);
            this.mContext = context;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setContact(String contact) {
            this.contact = contact;
            return this;
        }

        public FeedbackRequest build() {
            return new FeedbackRequest(mContext, this);
        }
    }
}
