/*
 * Feeds a RecyclerView with one row per Order followed by a single footer row, so the list always
 * has at least one item. getItemCount adds the footer slot, getItemViewType marks the last
 * position as the footer, onCreateViewHolder inflates item_orders or item_foot to match, and
 * onBindViewHolder fills only order rows. Binding picks the time, trip, price and button texts
 * from the order's type and then its status, works out a late fee for finished rentals, and makes
 * the button open OrderPayActivity with that order while closing the current Activity.
 */
package cn.privitra.batterylease.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.bean.Order;
import cn.privitra.batterylease.util.DateUtil;
import cn.privitra.batterylease.util.SharedPreferencesUtil;
import cn.privitra.batterylease.view.OrderPayActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class OrdersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private List<Order> data=new ArrayList<>();
    /**
     * Formats epoch-millisecond order times as year-month-day, then two spaces, then 24-hour time;
     * one instance is shared by every bind call.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
    public OrdersAdapter(Context context,List<Order> data) {
        this.context=context;
        // Keeps the caller's list by reference and replaces the empty default, so later changes to
        // that list appear after a notify call.
        this.data = data;
    }
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    //判断当前item是否是FooterView
    @Override
    public int getItemViewType(int position) {
        // The last position is always the footer: with 3 orders getItemCount is 4, so position 3
        // returns TYPE_FOOTER; with no orders position 0 is the footer.
        if (position +1 == getItemCount()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder=null;
        if (viewType == TYPE_ITEM) {
            View view=LayoutInflater.from(context).inflate(R.layout.item_orders,parent,false);
            holder=new ViewHolder(view);
        } else if(viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_foot,parent,false);
            holder=new FootViewHolder(view);
        }
        // getItemViewType only returns the two types handled above, so holder is not null for
        // positions this adapter reports.
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         // Footer holders skip this block, so nothing is bound on them.
         if (holder instanceof ViewHolder) {
            final ViewHolder vh = ((ViewHolder)holder);
             // position is below data.size() here because the footer takes the final slot.
             final Order order = data.get(position);
             int minutes = 0;
             Date date;
             // Type 1 rows show a rental's start and return sites; types 2, 3, 4 and 6 show one
             // order time plus a fixed label.
             switch (order.getType()) {
                 case 1://订单类型
                     // Start text is set only when a start site id above zero is recorded.
                     if (order.getSiteStart() > 0) {
                         Date startdate = new Date(order.getStartTime());
                         vh.tvTime.setText(sdf.format(startdate)+" "+order.getSiteStartName()+" 租用");
                     }

                     if (order.getSiteEnd() > 0) {
                         Date enddate = new Date(order.getEndTime());
                         vh.tvTrip.setText(sdf.format(enddate)+" "+order.getSiteEndName() +" 归还");
                     } else {
                         vh.tvTrip.setText("暂未归还");
                     }
                     // Rental length in minutes feeds the late-fee branch of status 3; it is
                     // computed for every type 1 row, returned or not.
                     minutes = DateUtil.getMinutes(new Date(order.getStartTime()), new Date(order.getEndTime()));
                     switch (order.getStatus()) {//订单状态
                         case 1://待支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorRed));
                             vh.btnPay.setText("未支付");
                             vh.btnPay.setEnabled(true);
                             vh.tvPrice.setText("金额 " + order.getPrice());
                             break;
                         case 2://已支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGreen));
                             vh.btnPay.setText("租用中");
                             vh.btnPay.setEnabled(false);
                             vh.tvPrice.setText("金额 " + order.getPrice()+"(已支付)"+"  滞纳金 "+0.0);
                             break;
                         case 3://已完成
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGray));
                             vh.btnPay.setText("已完成");
                             vh.btnPay.setEnabled(false);
                             // More than one day (1440 minutes) counts as late, and each started
                             // day after the first costs 5. For example, 1500 minutes gives 1 day
                             // and 5.0, exactly 2880 gives 2 - 1 = 1 day and 5.0, and 3000 gives 2
                             // days and 10.0.
                             if (minutes>24*60) {
                                 int lateDays;
                                 if (minutes % (24 * 60) == 0) {
                                     lateDays = minutes / (24 * 60) - 1;
                                 } else {
                                     lateDays = minutes / (24 * 60);
                                 }
                                 double surcharge = 5 * lateDays;
                                 // The fee is marked unpaid in red when this order's id equals the
                                 // int parsed from the value stored under surorder; otherwise it
                                 // shows as paid. Html.fromHtml renders the font tag.
                                 String text = "金额 "+order.getPrice()+",(已支付) 滞纳金 "+surcharge+""
                                         +(order.getId()==Integer.parseInt(SharedPreferencesUtil.getData(context,"surorder",0).toString())?"(<font color='#FF0000'>未支付</font>)":"(已支付)");
                                 vh.tvPrice.setText(Html.fromHtml(text));
                             } else {
                                 // A rental of one day or less carries no fee, shown as 0.0.
                                 vh.tvPrice.setText("金额 "+order.getPrice()+"(已支付)"+"  滞纳金 "+0.0);
                             }
                             break;
                     }
                     break;
                 // Balance top-up rows use the single order time instead of start and end times.
                 case 2:
                     date = new Date(order.getTime());
                     vh.tvTime.setText("订单时间："+sdf.format(date));
                     vh.tvTrip.setText("余额充值");
                     vh.tvPrice.setText("金额 " + order.getPrice());
                     switch (order.getStatus()) {//订单状态
                         case 1://待支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorRed));
                             vh.btnPay.setText("未支付");
                             vh.btnPay.setEnabled(true);
                             break;
                         case 2://已支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGray));
                             vh.btnPay.setText("已完成");
                             vh.btnPay.setEnabled(false);
                             break;
                     }
                     break;
                 // Deposit payment rows; only status 1 leaves the button enabled.
                 case 3:
                     date = new Date(order.getTime());
                     vh.tvTime.setText("订单时间："+sdf.format(date));
                     vh.tvTrip.setText("缴纳押金");
                     vh.tvPrice.setText("金额 " + order.getPrice());
                     switch (order.getStatus()) {//订单状态
                         case 1://待支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorRed));
                             vh.btnPay.setText("未支付");
                             vh.btnPay.setEnabled(true);
                             break;
                         case 2://已支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGray));
                             vh.btnPay.setText("已缴纳");
                             vh.btnPay.setEnabled(false);
                             break;
                     }
                     break;
                 // Deposit refund rows never enable the button: under review and refunded are both
                 // display-only.
                 case 4:
                     date = new Date(order.getTime());
                     vh.tvTime.setText("订单时间："+sdf.format(date));
                     vh.tvTrip.setText("退还押金");
                     vh.tvPrice.setText("金额 " + order.getPrice());
                     switch (order.getStatus()) {//订单状态
                         case 1:
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorRed));
                             vh.btnPay.setText("审核中");
                             vh.btnPay.setEnabled(false);
                             break;
                         case 2:
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGray));
                             vh.btnPay.setText("已退还");
                             vh.btnPay.setEnabled(false);
                             break;
                     }
                     break;
                 // Late-fee payment rows, laid out like the top-up and deposit rows.
                 case 6:
                     date = new Date(order.getTime());
                     vh.tvTime.setText("订单时间："+sdf.format(date));
                     vh.tvTrip.setText("支付滞纳金");
                     vh.tvPrice.setText("金额 " + order.getPrice());
                     switch (order.getStatus()) {//订单状态
                         case 1://待支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorRed));
                             vh.btnPay.setText("未支付");
                             vh.btnPay.setEnabled(true);
                             break;
                         case 2://已支付
                             vh.btnPay.setTextColor(context.getResources().getColor(R.color.colorGray));
                             vh.btnPay.setText("已支付");
                             vh.btnPay.setEnabled(false);
                             break;
                     }
                     break;
             }
             // The listener is attached for every row, but a disabled button does not deliver
             // clicks, so only rows left enabled above open the payment screen.
             vh.btnPay.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View view) {
                     Intent result = new Intent();
                     result.setClass(context, OrderPayActivity.class);
                     Bundle mBundle = new Bundle();
                     // The Order is passed as a Serializable under the key order in the extras
                     // bundle.
                     mBundle.putSerializable("order",order);
                     result.putExtras(mBundle);
                     // The host is finished right after launch, which requires context to be an
                     // Activity because of the cast that follows.
                     context.startActivity(result);
                     ((Activity) context).finish();
                 }
             });
        }
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer; an empty list still returns 1, so the footer shows alone.
        return data.size()==0?1:data.size()+1;
    }
    /**
     * Holds the views of one item_orders row, looked up once when the row is inflated and reused
     * on every rebind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView tvTime,tvTrip,tvPrice;
        public Button btnPay;
        public LinearLayout mainLayout;
        public View rootView;
        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            tvTime = (TextView) itemView.findViewById(R.id.tv_time);
            tvTrip = (TextView) itemView.findViewById(R.id.tv_trip);
            tvPrice = (TextView) itemView.findViewById(R.id.tv_price);
            btnPay = (Button) itemView.findViewById(R.id.btn_pay);
            mainLayout = (LinearLayout) itemView.findViewById(R.id.mainLayout);
        }
    }
    /**
     * The footer row needs no view references because onBindViewHolder never fills it.
     */
    static class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }
}
