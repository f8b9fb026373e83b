/*
 * Supplies a grid of app icons from a list of AppEntry. Each cell is a bare ImageView whose icon
 * the Universal Image Loader fetches from the entry's icon URL, showing a generic Android drawable
 * while loading, when the URL is empty and on failure. setSelectedPosition marks one cell with a
 * highlight colour and redraws the grid. The list is held by reference, and setItems and
 * setItemsList swap it without redrawing.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

public class AppGridAdapter extends BaseAdapter {
    int width = 100;
    int height = 160;
    /**
     * -10 matches no adapter position, so no cell is highlighted until setSelectedPosition is
     * called.
     */
    int selectedPosition = -10;
    transient Context context;
    private LayoutInflater mInflater;
    private ArrayList<AppEntry> items;
    private final Typeface HelveticaNeue_Light;
    private int[] params;
    private DisplayImageOptions options;

    public AppGridAdapter(Context context,
                          ArrayList<AppEntry> apps,
                          int[] params) {

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.items = apps;
        HelveticaNeue_Light = Typeface.createFromAsset(context.getAssets(), "fonts/helveticaneue_light.otf");
        this.params = params;
        // Icons are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4,
        // halving bitmap memory at the cost of transparency.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.android_generic)
                .showImageForEmptyUri(R.drawable.android_generic)
                .showImageOnFail(R.drawable.android_generic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    public void setSelectedPosition(int i){
        selectedPosition = i;
        CommonUtils.LogI("selectedPosition", "selectedPosition: " + i);
        // Redraws so the old cell loses the highlight and the new one gains it.
        notifyDataSetChanged();
    }

    public ArrayList<AppEntry> getItems() {
        return items;
    }

    /**
     * Does not notify the grid, so callers must call notifyDataSetChanged afterwards.
     */
    public void setItems(ArrayList<AppEntry> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int i) {
        // Out-of-range or missing items give null rather than throwing.
        return items != null && i >= 0 && i < getCount() ? items.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // The id is the package name's hash, so it stays stable across reorders. Two different
        // packages can still share a hash. Out of range gives 0.
        return items != null && i >= 0 && i < getCount() ? items.get(i).getPackageName().hashCode() : 0;
    }

    public void setItemsList(ArrayList<AppEntry> apps) {
        this.items = apps;
    }

    /**
     * The cast is valid because this adapter only ever returns ImageViews for recycling.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        CommonUtils.LogI("selectedPosition","selectedPosition: "+selectedPosition);
        CommonUtils.LogI("selectedPosition","position: "+ position);
        // Unlike getItem, there is no bounds check here, so position must be below getCount.
        final AppEntry item = items.get(position);
        if (imageView == null) {
            imageView = new ImageView(context);
        }
        // Padding and background are set on every call because a recycled view may still carry
        // another cell's highlight.
        imageView.setPadding(5, 15, 5, 15);
        if(selectedPosition == position) {
            CommonUtils.LogI("selectedPosition","selected");
            imageView.setBackgroundColor(context.getResources().getColor(R.color.wallet_highlighted_text_holo_dark_1));
        }else{
            imageView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        }
        // The loading and progress listeners do nothing, so placeholders and caching come only
        // from options.
        ImageLoader.getInstance().displayImage(item.getIconUrl(), imageView, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {

            }
        });
        return imageView;
    }

    public void setItemWidth(int width) {
        this.width = width;
    }

    public void setItemHeight(int height) {
        this.height = height;
    }

}
