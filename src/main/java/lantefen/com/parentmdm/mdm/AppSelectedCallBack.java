/*
 * Reports a chosen app by package name or a chosen favourite entry, and is Serializable so it can
 * travel in a Bundle.
 */
package lantefen.com.parentmdm.mdm;

import java.io.Serializable;

public interface AppSelectedCallBack  extends Serializable {
    public void onAppSelected(String packageName);
    public void onFavSelected(AppEntry entry);
}
