/*
 * Shows each string of a list as a centred white TextView row and reports taps to one listener
 * with the tapped row's position. The marked row is mPosition, and -1 marks none. setmPosition
 * only stores it, so rows change their mark when they are next bound, and a click alone never
 * moves it.
 */
package com.telvatix.hs.madpeter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** Rows of strings; the chosen row is shown marked. */
public class MyDataAdapter extends RecyclerView.Adapter<MyDataAdapter.Holder> {

    public interface OnItemClickListener {
        void onItemClick(MyDataAdapter adapter, int position);
    }

    /**
     * Opaque ARGB background of the marked row.
     */
    private static final int MARKED = 0xFF1E88E5;
    private final Context context;
    private final List<String> list;
    private OnItemClickListener listener;
    private int mPosition = -1;

    public MyDataAdapter(Context context, List<String> list) {
        this.context = context;
        // The list is kept as given, so changes to it show once the adapter is notified.
        this.list = list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setmPosition(int position) {
        mPosition = position;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView text = new TextView(context);
        text.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER);
        text.setPadding(0, 16, 0, 16);
        text.setTextColor(Color.WHITE);
        return new Holder(text);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        holder.text.setText(list.get(position));
        // Both the selected state and the background follow mPosition, and unmarked rows are reset
        // because holders are reused for other positions.
        holder.text.setSelected(position == mPosition);
        holder.text.setBackgroundColor(position == mPosition ? MARKED : Color.TRANSPARENT);
        holder.text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition gives the row's position now, not the one this holder was
                    // bound at.
                    listener.onItemClick(MyDataAdapter.this, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
