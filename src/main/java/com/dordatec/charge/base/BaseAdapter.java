/*
 * Base RecyclerView adapter. It remembers the RecyclerView while attached, and on each bind it
 * wires the row's click to the item listener, if one is set, before the holder's onBindView fills
 * the row. Holders subclass ViewHolder and find their views within the row.
 */
package com.dordatec.charge.base;

import android.content.Context;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 *    desc   : RecyclerView 适配器基类: keeps the context and the list it is attached to, and reports
 *             row clicks.
 */
public abstract class BaseAdapter<VH extends BaseAdapter.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final Context context;
    /**
     * Set on attach and null after detach, so it is null whenever the adapter is not in a list.
     */
    private RecyclerView recyclerView;
    private OnItemClickListener itemClickListener;

    public BaseAdapter(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        if (itemClickListener != null) {
            // The position is read when the row is clicked, not when it is bound, so a moved row
            // reports where it is now. A listener set after rows are bound reaches them only when
            // they are bound again.
            holder.itemView.setOnClickListener(view ->
                    itemClickListener.onItemClick(recyclerView, view, holder.getLayoutPosition()));
        }
        // This runs after the click wiring, so a holder that sets its own click listener on
        // itemView replaces this one.
        holder.onBindView(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        this.recyclerView = null;
    }

    public abstract static class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBindView(int position);

        public <V extends View> V findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }
    }

    /** Java-declared so that implementations may take the list and row as nullable or not. */
    public interface OnItemClickListener {

        void onItemClick(RecyclerView recyclerView, View itemView, int position);
    }
}
