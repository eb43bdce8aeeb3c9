/*
 * Binds a list of ModelData to rows inflated from item_model and sets each row's image resource
 * and name text by position. The list is held by reference, so later changes to it show only after
 * the usual RecyclerView notify calls.
 */
package net.calvaria.krdrive.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.calvaria.krdrive.R;
import net.calvaria.krdrive.utils.ModelData;

/**
 * Shows each ModelData of a list as its image with its name below.
 */
public class AllRecyclerViewAdapter extends RecyclerView.Adapter<AllRecyclerViewAdapter.ViewHolder> {
    private final List<ModelData> items;

    public AllRecyclerViewAdapter(List<ModelData> items) {
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches rows itself. The parent is still
        // passed so that the row's layout params are built for it.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_model, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ModelData item = items.get(position);
        holder.image.setImageResource(item.getImage());
        holder.name.setText(item.getName());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up both views once per inflated row, so a recycled row is rebound without calling
     * findViewById again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.item_image);
            name = (TextView) itemView.findViewById(R.id.item_name);
        }
    }
}
