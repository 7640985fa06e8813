package jp.velrorio.android.stampdeco.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import jp.velrorio.android.stampdeco.R;

public class StampGridAdapter extends BaseAdapter {
    /**
     * Read on each getView call. Changing it through setCheckMode does not redraw cells already on
     * screen, so the caller must refresh them, for example with notifyDataSetChanged.
     */
    private boolean checkMode;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private ArrayList<StampItem> items = new ArrayList<>();

    public class ViewHolder {
        ImageView thumbnail;
        ImageView checkBox;
    }

    public StampGridAdapter(Context context, ImageLoader imageLoader) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.imageLoader = imageLoader;
    }

    public void setCheckMode(boolean mode) {
        this.checkMode = mode;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public StampItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A null view means there is no cell to recycle, so one is inflated and its two child
        // views are cached in a ViewHolder tag. Recycled cells then skip findViewById.
        if (view == null) {
            view = this.inflater.inflate(R.layout.grid_item_mygallery, null);
            holder = new ViewHolder();
            holder.thumbnail = (ImageView) view.findViewById(R.id.stamp_thumbnail);
            holder.checkBox = (ImageView) view.findViewById(R.id.checkbox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Visibility follows the check mode on recycled rows too.
        if (this.checkMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        holder.thumbnail.setTag(Integer.valueOf(position));
        // holder is assigned in two branches, so it is not effectively final; this copy lets the
        // anonymous listener capture it.
        ViewHolder tempHolder = holder;
        try {
            this.imageLoader.displayImage("file://" + this.items.get(position).path, holder.thumbnail, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // The placeholder appears as soon as loading starts, so a recycled cell does
                    // not keep the previous item's image while the new file loads.
                    tempHolder.thumbnail.setImageResource(R.drawable.noimage);
                    super.onLoadingStarted(imageUri, view);
                }
            });
            if (this.checkMode) {
                holder.checkBox.setSelected(this.items.get(position).selected);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    public ArrayList<StampItem> getSelectedItems() {
        ArrayList<StampItem> selectedItems = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).selected) {
                selectedItems.add(this.items.get(i));
            }
        }
        return selectedItems;
    }

    public void replaceItems(ArrayList<StampItem> newItems) {
        try {
            this.items.clear();
            // A null newItems makes addAll throw. The catch leaves the list empty, and the change
            // is still announced.
            this.items.addAll(newItems);
        } catch (Exception e) {
            e.printStackTrace();
        }
        notifyDataSetChanged();
    }

    /**
     * view must be a cell made by getView, because its tag is cast to ViewHolder. Only that cell
     * is redrawn, and no notifyDataSetChanged is sent.
     */
    public void toggleSelection(View view, int position) {
        this.items.get(position).selected = !this.items.get(position).selected;
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.checkBox.setSelected(this.items.get(position).selected);
    }
}
