/*
 * Shows the signed-in user's recharge records in one scrolling list. initViewAndEvent wires up the
 * list, the progress bar and the status label, then sends a single page request with the stored
 * token. The request callback never touches views itself: it posts MSG_SUCCEED, MSG_EMPTY or
 * MSG_ERROR to mHandler, and the handler hides the spinner and shows either the list or the label.
 * After an error, tapping the label shows the spinner again and repeats the same request. Other
 * screens open it through start().
 */
package com.soldalio.shortvideo.master.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldalio.shortvideo.master.R;
import com.soldalio.shortvideo.master.application.MyApplication;
import com.soldalio.shortvideo.master.base.BaseFragmentActivity;
import com.soldalio.shortvideo.master.model.RechargeRecord;
import com.soldalio.shortvideo.master.utils.BannerUtils;
import com.soldalio.shortvideo.master.web.request.BaseRequest;
import com.soldalio.shortvideo.master.web.request.RechargeRecordListRequest;
import com.soldalio.shortvideo.master.web.response.BaseResponse;
import com.soldalio.shortvideo.master.web.response.RechargeRecordListResponse;

import java.util.List;

/**
 * 支付记录
 */
public class PayRecordListActivity extends BaseFragmentActivity {

    private RecyclerView rv_record;
    private TextView tv_empty;
    private ProgressBar loading_progressbar;
    private PayRecordAdapter payRecordAdapter;
    /**
     * page is never reassigned in this class, so every request, retries included, asks for the
     * same first page of up to size (30) records.
     */
    private int page=1;
    private int size=30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_record);
        BannerUtils.setTitle(mActivity, "支付记录");
        BannerUtils.showBannerDivider(this);
    }

    @Override
    public void initViewAndEvent() {
        rv_record=findViewById(R.id.rv_record);
        // Tells RecyclerView that its own bounds do not depend on adapter contents, so replacing
        // the data does not force the parent layout to re-measure.
        rv_record.setHasFixedSize(true);
        rv_record.setLayoutManager(new LinearLayoutManager(mContext));
        payRecordAdapter=new PayRecordAdapter();
        rv_record.setAdapter(payRecordAdapter);

        loading_progressbar=findViewById(R.id.loading_progressbar);
        tv_empty=findViewById(R.id.tv_empty);
        // The label doubles as a retry button. mHandler enables it only after an error and
        // disables it for the no-records state, so a disabled label ignores taps.
        tv_empty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores the loading state that mHandler undoes when the reply arrives, before
                // sending the request again.
                loading_progressbar.setVisibility(View.VISIBLE);
                tv_empty.setVisibility(View.GONE);
                getRecordList();
            }
        });
        getRecordList();
    }

    /**
     * Builds one paged request from page, size and the current user's token. Each outcome is
     * posted to mHandler as a message instead of being applied here, so all view changes happen in
     * handleMessage.
     */
    private void getRecordList() {
        new RechargeRecordListRequest.Builder(mContext)
                .setPage(page)
                .setSize(size)
                .setToken(MyApplication.getInstance().getUserInfo().token)
                .build()
                .request(new BaseRequest.RequestListener() {
                    @Override
                    public void onResponse(BaseResponse response) {
                        if(response.isSuccess()){
                            RechargeRecordListResponse rechargeRecordListResponse=(RechargeRecordListResponse)response;
                            // A successful reply whose list is null or has zero items counts as
                            // "no records", not as an error.
                            if(rechargeRecordListResponse.getListData()!=null&&rechargeRecordListResponse.getListData().size()>0){
                                Message message=new Message();
                                message.what=MSG_SUCCEED;
                                message.obj=rechargeRecordListResponse.getListData();
                                mHandler.sendMessage(message);
                            }else{
                                mHandler.sendEmptyMessage(MSG_EMPTY);
                            }
                        }else{
                            Message message=new Message();
                            message.what=MSG_ERROR;
                            message.obj=response.getMsg();
                            mHandler.sendMessage(message);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // A transport failure sends no message object. The handler's error branch
                        // does not read obj anyway.
                        mHandler.sendEmptyMessage(MSG_ERROR);
                    }
                });
    }


    /**
     * Binds each RechargeRecord to one item_pay_record row. setRechargeRecords replaces the whole
     * list, and notifyDataSetChanged redraws every row.
     */
    private class PayRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<RechargeRecord> rechargeRecords;

        public void setRechargeRecords(List<RechargeRecord> rechargeRecords) {
            this.rechargeRecords = rechargeRecords;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_pay_record, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ViewHolder mHolder = (ViewHolder) holder;
            RechargeRecord rechargeRecord = rechargeRecords.get(position);
            // Only payType 1 selects ic_pay_wx. Every other value, including 0 or any unknown
            // type, falls through to ic_pay_zfb.
            if(rechargeRecord.payType==1){
                mHolder.iv_icon.setImageResource(R.drawable.ic_pay_wx);
            }else{
                mHolder.iv_icon.setImageResource(R.drawable.ic_pay_zfb);
            }
            mHolder.tv_title.setText(rechargeRecord.title);
            mHolder.tv_time.setText(rechargeRecord.time);
            // String concatenation prints money with its default conversion and appends the 元
            // suffix, with no formatting or rounding.
            mHolder.tv_price.setText(rechargeRecord.money+"元");
        }

        @Override
        public int getItemCount() {
            return rechargeRecords.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private class ViewHolder extends RecyclerView.ViewHolder {
            private View contentView;
            private TextView tv_title;
            private TextView tv_time;
            private TextView tv_price;
            private ImageView iv_icon;

            private ViewHolder(View itemView) {
                super(itemView);
                contentView = itemView.findViewById(R.id.content_view);
                tv_title = itemView.findViewById(R.id.tv_title);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_price = itemView.findViewById(R.id.tv_price);
                iv_icon = itemView.findViewById(R.id.iv_icon);
            }
        }

    }


    /**
     * Values of Message.what shared by getRecordList, which sends them, and mHandler, which
     * receives them.
     */
    private final int MSG_ERROR = 0;
    private final int MSG_SUCCEED = 1;
    private final int MSG_EMPTY = 2;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * handleMessage runs there and may change views directly.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every outcome hides the spinner first, so the one shown by a retry tap is cleared
            // whatever the reply.
            loading_progressbar.setVisibility(View.GONE);
            switch (msg.what) {
                case MSG_ERROR:
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("网络开小差了，点击重试");
                    // Enabling the label arms the retry listener set in initViewAndEvent.
                    tv_empty.setEnabled(true);
                    break;
                case MSG_SUCCEED:
                    // Only the success path makes the list visible, and it hands the adapter the
                    // records carried in obj.
                    rv_record.setVisibility(View.VISIBLE);
                    List<RechargeRecord> rechargeRecords=(List)msg.obj;
                    payRecordAdapter.setRechargeRecords(rechargeRecords);
                    break;
                case MSG_EMPTY:
                    tv_empty.setVisibility(View.VISIBLE);
                    tv_empty.setText("没有记录");
                    // Disabled here, so tapping an empty result sends no new request.
                    tv_empty.setEnabled(false);
                    break;
            }
        }
    };

    /**
     * Launches this screen from any Context with a plain explicit Intent that carries no extras.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, PayRecordListActivity.class);
        context.startActivity(starter);
    }

}
