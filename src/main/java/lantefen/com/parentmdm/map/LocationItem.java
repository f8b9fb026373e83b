/*
 * A place to show: its name, address, coordinates, category and distance. enable starts at 1 and
 * can be changed through setEnable.
 */
package lantefen.com.parentmdm.map;

public class LocationItem {

    public enum Categories {
        library,
        museum,
        hospital,
        playground,
        park
    }

    public String name;
    public String address;
    public Categories category;
    public float distance;
    public int enable=1;

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public double lng;
    public double lat;

    /**
     * Takes lat before lng. The distance is narrowed to float, which can lose precision on large
     * or very precise values.
     */
    public LocationItem(String name, String address, double lat, double lng, double distance, Categories category){
        this.name = name;
        this.address = address;
        this.lng = lng;
        this.lat = lat;
        this.category = category;
        this.distance = (float)distance;
    }
}
