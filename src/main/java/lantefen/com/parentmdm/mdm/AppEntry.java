/*
 * An app record with its label, package name and icon URL. It is Serializable so it can be passed
 * through bundles or saved state. Sorting goes by label under the default locale's collation.
 */
package lantefen.com.parentmdm.mdm;

import java.io.Serializable;
import java.text.Collator;

public class AppEntry implements Comparable<AppEntry>, Serializable {

    private String appLabel;
    private String appPackageName;
    private String appIconUrl;
    public AppEntry(String label, String packageName, String imageUrl) {
        this.appLabel = label;
        this.appPackageName = packageName;
        this.appIconUrl = imageUrl;
    }

    public String getLabel() {
        return appLabel;
    }

    public String getIconUrl() {
        return appIconUrl;
    }

    public String getPackageName() {
        return appPackageName;
    }

    @Override
    public String toString() {
        return appLabel;
    }

    /**
     * Collator follows locale rules rather than raw character codes, so accented or differently
     * cased labels sort as users expect. A new instance is fetched on every comparison.
     */
    @Override
    public int compareTo(AppEntry another) {

        Collator collator = Collator.getInstance();

        return collator.compare(appLabel, another.appLabel);
    }
}
