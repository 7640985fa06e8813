/*
 * Grid adapter that lists local image files from CustomGallery items and tracks which ones are
 * picked. addAll replaces the backing list and refreshes the view. getView recycles rows through a
 * ViewHolder and loads each image with Universal Image Loader from a file URI. In multiple-pick
 * mode, changeSelection toggles an item's flag and its tick view, and getSelected gathers the
 * flagged items.
 */
package jp.velrorio.android.stampdeco.gallery;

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

public class GalleryAdapter extends BaseAdapter {

    /**
     * Backing list shared by getCount, getItem, getView and the selection methods. Positions index
     * straight into it.
     */
    private ArrayList<CustomGallery> data = new ArrayList<>();
    private LayoutInflater infalter;

    /**
     * Read only when a row view is first inflated, so call setMultiplePick before the grid builds
     * its views. Recycled rows keep the visibility they were given.
     */
    private boolean isActionMultiplePick;

    private ImageLoader imageLoader;

    private Context mContext;

    public GalleryAdapter(Context c, ImageLoader imageLoader) {
        infalter = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = c;
        this.imageLoader = imageLoader;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public CustomGallery getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setMultiplePick(boolean isMultiplePick) {
        this.isActionMultiplePick = isMultiplePick;
    }

    /**
     * Builds a new list of the items whose isSelected is true, in grid order. The list is empty
     * when nothing is picked.
     */
    public ArrayList<CustomGallery> getSelected() {
        ArrayList<CustomGallery> dataT = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i).isSelected) {
                dataT.add(data.get(i));
            }
        }

        return dataT;
    }

    public void addAll(ArrayList<CustomGallery> files) {

        try {
            // Clears the list first, so each call replaces the content rather than appending. If
            // files is null, addAll throws, the exception is caught and the list stays empty, yet
            // the grid is still notified.
            this.data.clear();
            this.data.addAll(files);

        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyDataSetChanged();
    }

    /**
     * v must be a row built by getView, because its tag is cast to ViewHolder. The item's flag is
     * flipped first and the tick view is then set to match it.
     */
    public void changeSelection(View v, int position) {

        data.get(position).isSelected = !data.get(position).isSelected;
        ((ViewHolder) v.getTag()).imgQueueMultiSelected.setSelected(data.get(position).isSelected);
    }

    public class ViewHolder {
        ImageView imgQueue;
        ImageView imgQueueMultiSelected;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when there is no recycled view. Otherwise the holder stored
        // in the tag is reused, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = infalter.inflate(R.layout.gallery_item, null);

            holder = new ViewHolder();
            holder.imgQueue = (ImageView) convertView.findViewById(R.id.imgQueue);
            holder.imgQueueMultiSelected = (ImageView) convertView.findViewById(R.id.imgQueueMultiSelected);

            if (isActionMultiplePick) {
                holder.imgQueueMultiSelected.setVisibility(View.VISIBLE);
            } else {
                holder.imgQueueMultiSelected.setVisibility(View.GONE);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Records which position this row now shows, since recycled rows move between positions.
        holder.imgQueue.setTag(position);

        try {
            final ViewHolder finalHolder = holder;
            // Prefixes the stored path with the file scheme so the loader reads it as a local file
            // URI.
            imageLoader.displayImage("file://" + data.get(position).sdcardPath,
                    holder.imgQueue, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Shows the placeholder as soon as loading starts, so a recycled row
                            // does not keep showing the previous item's image while the new one
                            // loads.
                            finalHolder.imgQueue.setImageResource(R.drawable.gallery_no_img);
                            super.onLoadingStarted(imageUri, view);
                        }
                    });

            // Restores the tick state from the data on every bind, because a recycled row may
            // carry another item's state.
            if (isActionMultiplePick) {
                holder.imgQueueMultiSelected.setSelected(data.get(position).isSelected);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
