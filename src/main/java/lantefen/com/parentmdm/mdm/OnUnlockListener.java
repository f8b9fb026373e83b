/*
 * Callback interface whose one method, onUnlock, takes no arguments and returns nothing.
 */
package lantefen.com.parentmdm.mdm;

public interface OnUnlockListener {
    public void onUnlock();
}
