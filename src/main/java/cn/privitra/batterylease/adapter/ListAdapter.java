/*
 * Shows a list of Device rows in a RecyclerView, each with its mcode and site name, and forwards
 * taps and long presses to one listener along with the row's current position. The adapter reads
 * the caller's list directly, so rows follow whatever that list holds when the RecyclerView next
 * binds.
 */
package cn.privitra.batterylease.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.privitra.batterylease.R;
import cn.privitra.batterylease.bean.Device;

import java.util.List;

/**
 * desc   : 设备列表，每行显示电池编号和站点，点击、长按回调所在位置
 */
public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
    private Context context;
    private List<Device> data;
    /**
     * Read at click time, so a listener set after rows were created still gets events; while it is
     * null, clicks and long presses are ignored.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * data 保留同一个实例，调用方往里追加后 notifyDataSetChanged 即可
     */
    public ListAdapter(Context context, List<Device> data) {
        this.context = context;
        this.data = data;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up on each click rather than captured when the holder is
                // made, because a recycled holder shows different rows over time; NO_POSITION
                // means the row is being removed or not yet laid out, so the event is dropped.
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int position = holder.getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemLongClick(v, position);
                }
                // Returning true consumes the long press, so a plain click does not also fire
                // after it.
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from the RecyclerView and stays below getItemCount, which is data.size().
        Device device = data.get(position);
        holder.tvMcode.setText("电池编号：" + device.getMcode());
        holder.tvSite.setText("站点：" + device.getSiteName());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvMcode, tvSite;

        public ViewHolder(View itemView) {
            super(itemView);
            tvMcode = (TextView) itemView.findViewById(R.id.tv_mcode);
            tvSite = (TextView) itemView.findViewById(R.id.tv_site);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }
}
