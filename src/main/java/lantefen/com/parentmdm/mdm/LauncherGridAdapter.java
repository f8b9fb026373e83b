/*
 * Builds the tiles of one launcher page: each entry in items becomes a NumberIcon with the app's
 * label, a rounded icon fetched through Universal Image Loader, and a badge showing whether the
 * app is selected. The badge follows the selection stored in MyApp's preferences for deviceId.
 * That selection is read as a set of packages when supportMLock is true and as one package
 * otherwise. A tap passes the package to the AppSelectedCallBack, then re-reads the stored
 * selection to set that tile's badge; a long press passes the whole entry to onFavSelected. Every
 * tile built is kept in numberIconList so onOk can repaint all badges after a confirmed command.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import lantefen.com.parentmdm.MyApp;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.util.CommonUtils;
import lantefen.com.parentmdm.view.NumberIcon;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;
import java.util.Set;

/**
 * As a SchoolTimeCallBack it is answered through onOk, which applies a confirmed selection and
 * repaints the badges; onNotOk does nothing and isRetry is always false.
 */
public class LauncherGridAdapter extends BaseAdapter implements CommonUtils.SchoolTimeCallBack {

    /**
     * Layout values in the order LauncherGridFragment builds them, {left, top, right, bottom
     * padding, text size}; getView reads index 1 and 3 as the tile's top and bottom padding and
     * index 4 as its text size, so the array needs at least five entries.
     */
    private int[] params;
    int width = 100;
    int height = 160;
    private LayoutInflater mInflater;
    transient Context context;
    private DisplayImageOptions options;
    private ArrayList<AppEntry> items;
    /**
     * Every tile getView has built, in build order; onOk walks it to repaint badges, matching each
     * tile by its package-name tag.
     */
    private ArrayList<NumberIcon> numberIconList;
    private LayoutInflater inflater;
    /**
     * Receives taps and long presses; set to null by removeCallback.
     */
    private transient AppSelectedCallBack cb;

    String deviceToken;
    String deviceOS;
    String deviceId;
    /**
     * Cached copies of the stored selection, overwritten from preferences on each getView call and
     * in onOk; selectedApp drives the single-app mode, selectedAppList the mlock mode.
     */
    String selectedApp;
    Set<String> selectedAppList;
    /**
     * Chooses the selection model: true means several apps may be selected as a set of packages,
     * false means one app at most.
     */
    boolean supportMLock;

    public LauncherGridAdapter(Context context, ArrayList<AppEntry> apps,
                               int[] params, String deviceId, String deviceOS, String deviceToken, boolean supportMLock,
                               AppSelectedCallBack cb)
                               {

        mInflater =(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        items = apps;
        this.params = params;
        this.numberIconList = new ArrayList<>();
        this.cb = cb;
        this.deviceId = deviceId;
        this.deviceOS = deviceOS;
        this.deviceToken = deviceToken;
        this.supportMLock = supportMLock;

        // Placeholder shown while loading, for an empty URI and on failure: the iOS one when
        // deviceOS equals "IOS" in any letter case, the Android one otherwise; deviceOS must be
        // non-null here.
        int defIconRes = R.drawable.android_generic;
        if (deviceOS.equalsIgnoreCase("IOS"))
            defIconRes = R.drawable.ios_generic;

        inflater = LayoutInflater.from(context);
        // Shared by every icon request: the bitmap is subsampled by a power of two to fit the
        // target, kept in memory and disk caches, decoded as RGB_565, and passed through
        // createRoundedBitmap before it is shown.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defIconRes)
                .showImageForEmptyUri(defIconRes)
                .showImageOnFail(defIconRes)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .delayBeforeLoading(0)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bmp) {
                        Log.d("Rounded", "creating");
                        return (createRoundedBitmap(bmp));
                    }
                })
                .build();
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the source with its corners cut to 25-pixel
     * radii; a 100x100 icon gives a 100x100 result with transparent corners. The alpha channel of
     * ARGB_8888 is what lets the corners be transparent, which the RGB_565 decode could not hold.
     */
    public Bitmap createRoundedBitmap(Bitmap bitmap) {
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        Path path = new Path();
        // Eight values, an x and a y radius for each of the four corners, all 25 pixels whatever
        // the bitmap's size.
        float[] radii = new float[] {25,25,25,25,25,25,25,25};

        paint.setAntiAlias(true);
        // Starts from fully transparent pixels, so everything outside the rounded shape stays
        // clear.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.WHITE);

        path.addRoundRect(rectF, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);

        // SRC_IN keeps source pixels only where the white rounded shape already covers the canvas,
        // so the icon is clipped to that shape with anti-aliased edges.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Returns the adapter's own list reference, not a copy.
     */
    public ArrayList<AppEntry> getItems() {
        return items;
    }

    public void removeCallback() {
        cb = null;
    }

    /**
     * Replaces the list without notifying; callers must call notifyDataSetChanged for the grid to
     * redraw. setItemsList does the same.
     */
    public void setItems(ArrayList<AppEntry> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return (items != null) ? items.size() : 0;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions or a null list give null instead of throwing.
        return (items != null && position >= 0 && (position < this.getCount())) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the package name's hash code, or 0 for an invalid position or null list.
        return (items != null && position >= 0 && (position < this.getCount())) ? items.get(position).getPackageName().hashCode():  0;
    }

    public void setItemsList(ArrayList<AppEntry> items) {
        this.items = items;
    }

    /**
     * Reads the stored selection on every call. Only a newly built tile gets its label, tag,
     * listeners and badge, so a recycled view is kept, with its icon reloaded, only when its tag
     * is this position's package; otherwise a new tile is built. items must be non-null here.
     */
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        final NumberIcon numberIcon;
        // The grid only recycles views this adapter made, so any convertView is a NumberIcon or
        // null.
        numberIcon = (NumberIcon) convertView;
        selectedApp = MyApp.get().getMDPreference().getDeviceSelectedApp(deviceId);
        selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(deviceId);


        final AppEntry item = items.get(position);
        // Example: a recycled tile tagged "com.a" asked for a position holding "com.b" fails the
        // tag test, so a new tile is built rather than the old one reused.
        if (numberIcon == null || !item.getPackageName().equals(numberIcon.getTag())) {
            final NumberIcon n = new NumberIcon(context);
            n.setString(item.getLabel());
            // Padding and text size come from params; left and right padding stay 0.
            n.setTextSize(params[4]);
            n.setGravity(Gravity.CENTER);
            n.setClickable(true);
            n.setSmallIcon(R.drawable.i_app_no);
            n.setPadding(0, params[1], 0, params[3]);
            n.setTag(item.getPackageName());
            n.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback runs first, so the selection read just after reflects whatever
                    // it stored; the badge then follows the mode: set membership with mlock,
                    // otherwise equality with the single stored package.
                    cb.onAppSelected(item.getPackageName());
                    selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(deviceId);
                    Log.i("Selected GridAdapter", MyApp.get().getMDPreference().getDeviceSelectedAppList(deviceId).toString());
                    if (supportMLock ? selectedAppList.contains(item.getPackageName())
                            : item.getPackageName().equals(MyApp.get().getMDPreference().getDeviceSelectedApp(deviceId))) {
                        ((NumberIcon) v).setSmallIcon(R.drawable.i_app_yes);
                    } else {
                        ((NumberIcon) v).setSmallIcon(R.drawable.i_app_no);
                    }
                }
            });


        n.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so no click follows it.
                    cb.onFavSelected(item);
                    return true;
                }
            });


            for (String s: selectedAppList) {
            }

            if (supportMLock) {
                if (selectedAppList.contains(item.getPackageName())) {
                    n.setSmallIcon(R.drawable.i_app_yes);
                } else
                    n.setSmallIcon(R.drawable.i_app_no);
            } else {

                // Single-app mode: a tile shows unselected only when a non-empty selection names
                // another package. With selectedApp "com.a", tile "com.a" gets i_app_yes and
                // "com.b" gets i_app_no; with a null or empty selection every tile gets i_app_yes.
                if (!item.getPackageName().equalsIgnoreCase(selectedApp) && selectedApp != null && !selectedApp.equalsIgnoreCase("")) {
                    n.setSmallIcon(R.drawable.i_app_no);
                } else {
                    n.setSmallIcon(R.drawable.i_app_yes);
                }
            }
            // Recorded so onOk can repaint this tile's badge later.
            numberIconList.add(n);
            // Loads the icon into the tile's image button with the shared options; the listeners
            // do nothing, so loading and failure show only through the placeholders set in
            // options.
            ImageLoader.getInstance().displayImage(item.getIconUrl(), n.getImageButton(), options, new SimpleImageLoadingListener() {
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

            return n;
        } else {
            // Same package as before, so only the icon request is repeated; label, listeners and
            // badge stay as last set when the tile was built, tapped or repainted by onOk.
            ImageLoader.getInstance().displayImage(item.getIconUrl(), numberIcon.getImageButton(), options, new SimpleImageLoadingListener() {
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


            return numberIcon;
        }
    }

    public void setItemWidth(int width) {
        this.width = width;
    }

    public void setItemHeight(int height) {
        this.height = height;
    }

    @Override
    public boolean isRetry() {
        return false;
    }

    @Override
    public void onOk(Object commandObject) {

        // commandObject must be a CommonUtils.CommandObject; the selection goes to the callback it
        // carries, not to this adapter's cb, and the stored selection is re-read afterwards so the
        // badges reflect the result.
        CommonUtils.CommandObject c = (CommonUtils.CommandObject) commandObject;
        c.cb.onAppSelected(c.item.getPackageName());
        if (supportMLock) {

            selectedAppList = MyApp.get().getMDPreference().getDeviceSelectedAppList(deviceId);
            selectedApp = MyApp.get().getMDPreference().getDeviceSelectedApp(deviceId);


            for (String s: selectedAppList) {
                CommonUtils.LogI("gridview appList onOk", "selectedAppList: " + s);
            }

            // Mlock mode: each recorded tile is marked selected exactly when its tag is in the
            // stored set.
            for (int i=0; i < numberIconList.size(); i++) {

                if (selectedAppList.contains(numberIconList.get(i).getTag())) {
                    numberIconList.get(i).setSmallIcon(R.drawable.i_app_yes);
                } else {
                    numberIconList.get(i).setSmallIcon(R.drawable.i_app_no);
                }
            }
        } else {
            selectedApp = MyApp.get().getMDPreference().getDeviceSelectedApp(deviceId);

            // Any exception thrown while repainting is printed; tiles after the failing one keep
            // their old badge, and notifyDataSetChanged still runs.
            try {
                for (int i = 0; i < numberIconList.size(); i++) {
                    CommonUtils.LogI("gridview appList ios onOk", "apps: " + (String) numberIconList.get(i).getTag());
                    // Same rule as getView: a null or empty selection marks every tile selected.
                    if (selectedApp == null || selectedApp.equalsIgnoreCase("") || ((String) numberIconList.get(i).getTag()).equalsIgnoreCase(selectedApp)) {
                        numberIconList.get(i).setSmallIcon(R.drawable.i_app_yes);
                        CommonUtils.LogI("gridview appList ios onOk", "selected: " + selectedApp);
                    } else {
                        numberIconList.get(i).setSmallIcon(R.drawable.i_app_no);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Asks the grid to redraw after the badge changes.
        notifyDataSetChanged();
    }

    @Override
    public void onNotOk() {

    }

    static class ViewHolder {
        NumberIcon numberIcon;
    }
}
