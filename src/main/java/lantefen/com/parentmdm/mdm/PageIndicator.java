/*
 * Draws a row of page-indicator dots, one per page, with one dot highlighted.
 */
package lantefen.com.parentmdm.mdm;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableRow;

import lantefen.com.parentmdm.R;

import java.util.ArrayList;

public class PageIndicator {
    private static ArrayList<ImageView> indicatorList;

    /**
     * Appends number dots of 20 by 20 pixels with 8-pixel side margins to holder; the dot at index
     * uses dots_selected and the rest use dots_unselected. An index outside 0 to number-1
     * highlights none. Existing children of holder are kept, and indicatorList is replaced on each
     * call.
     */
    public static void createIndicator(Context context, TableRow holder, int index, int number) {
        Log.d("fragLoader", "" + number);
        indicatorList = new ArrayList<>();
        for (int i = 0; i < number; i++) {
            Log.d("fragLoader", "" + number);
            indicatorList.add(new ImageView(context));
            View currentIndicator = indicatorList.get(i);
            TableRow.LayoutParams lp = new TableRow.LayoutParams(20, 20);
            lp.setMargins(8, 0, 8, 0);
            currentIndicator.setLayoutParams(lp);
            if (i == index) {

                currentIndicator.setBackgroundResource(R.drawable.dots_selected);

            } else {
                currentIndicator.setBackgroundResource(R.drawable.dots_unselected);
            }
            holder.addView(currentIndicator);
        }
        holder.invalidate();
    }
}
