/*
 * Tests the map tab under Robolectric. Each test seeds the device's reported position and, when
 * needed, a parent position with permission. It then calls open() to pair, launch, run the queued
 * address lookups and tap the map tab, and reads markers, info window and camera from the map the
 * fragment hands out. Geocoding swaps the reverse lookup for a static list that reset() replaces
 * before every test, so a test must fill Geocoding.found before open(). lookUpAddresses runs the
 * FetchAddressIntentService intents synchronously, in the order they were started.
 */
package lantefen.com.parentmdm.mdm;

import static lantefen.com.parentmdm.mdm.MainScreenTest.TOM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import lantefen.com.parentmdm.AppRunner;
import lantefen.com.parentmdm.Flow;
import lantefen.com.parentmdm.R;
import lantefen.com.parentmdm.map.FetchAddressIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.MdmServer;
import standin.Servers;

/** Map tab (job 12) for Tom's Tablet at 22.2783, 114.1747. */
@RunWith(AppRunner.class)
@Config(shadows = MapTest.Geocoding.class)
public class MapTest {

    /** Robolectric's Geocoder, answering with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        /**
         * Static, so it is shared by every test in the run; reset() is what keeps one test's
         * addresses out of the next.
         */
        static List<Address> found = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Coordinates and max are ignored: every lookup gets the same list, which is empty
            // unless the test added to it.
            return found;
        }
    }

    @Before
    public void reset() {
        Servers.reset();
        Geocoding.found = new ArrayList<>();
    }

    @Test
    public void showsTheDeviceWithAddressDistanceAndLastSeenAndTogglesToTheParent() {
        parentAt(22.2855, 114.1577);
        Address address = new Address(Locale.ENGLISH);
        address.setAddressLine(0, "1 Harbour Road");
        address.setAddressLine(1, "Wan Chai");
        Geocoding.found.add(address);

        MDM mdm = open();
        GoogleMap map = map(mdm);
        assertEquals(View.VISIBLE, mdm.findViewById(R.id.map_root).getVisibility());
        // With a parent position the parent marker comes first (index 0) and the device second;
        // compare the no-permission test, where the device is the only marker.
        assertEquals(2, map.getMarkers().size());
        assertAt(22.2855, 114.1577, map.getMarkers().get(0).getPosition());
        assertAt(22.2783, 114.1747, map.getMarkers().get(1).getPosition());
        View window = map.getMarkers().get(1).getInfoWindow();
        assertEquals(TOM, text(window, R.id.device_name));
        assertEquals("1 Harbour Road Wan Chai", text(window, R.id.address));
        float[] metres = new float[1];
        // The expected distance is recomputed rather than hard-coded, so it follows Location's own
        // formula.
        Location.distanceBetween(22.2783f, 114.1747f, 22.2855, 114.1577, metres);
        // Kilometres are rounded with %.0f: the two points are about 1921 m apart, giving 1.921
        // and so "2" followed by the km string.
        assertEquals(String.format("%.0f %s", metres[0] / 1000, mdm.getString(R.string.km)), text(window, R.id.distance));
        // The ago string is trimmed before the suffix check, so surrounding spaces in the resource
        // do not break the match.
        assertTrue(text(window, R.id.last_location_date).endsWith(mdm.getString(R.string.ago).trim()));
        assertAt(22.2783, 114.1747, map.getCameraPosition().target);

        // Each tap moves the camera to the other marker: device, then parent, then device again.
        mdm.findViewById(R.id.show_parent_location).performClick();
        assertAt(22.2855, 114.1577, map.getCameraPosition().target);
        mdm.findViewById(R.id.show_parent_location).performClick();
        assertAt(22.2783, 114.1747, map.getCameraPosition().target);
    }

    @Test
    public void aParentAFewHundredMetresAwaySeesTheDistanceInMetres() {
        // 0.0027 degrees due north is about 300 m, under a kilometre, so the distance is shown in
        // metres with no rounding to km.
        parentAt(22.2810, 114.1747);
        MDM mdm = open();
        float[] metres = new float[1];
        Location.distanceBetween(22.2783f, 114.1747f, 22.2810, 114.1747, metres);
        assertEquals(String.format("%.0f %s", metres[0], mdm.getString(R.string.m)),
                text(map(mdm).getMarkers().get(1).getInfoWindow(), R.id.distance));
    }

    @Test
    public void withoutPermissionShowsOnlyTheDeviceAndAnUnknownAddressAsFail() {
        MDM mdm = open();
        GoogleMap map = map(mdm);
        assertEquals(1, map.getMarkers().size());
        View window = map.getMarkers().get(0).getInfoWindow();
        assertEquals("Fail", text(window, R.id.address));
        assertEquals(View.GONE, window.findViewById(R.id.distance_wrap).getVisibility());
        // With no parent position, the tap leaves the camera on the device.
        mdm.findViewById(R.id.show_parent_location).performClick();
        assertAt(22.2783, 114.1747, map.getCameraPosition().target);
    }

    @Test
    public void aDeviceAtZeroZeroShowsItsLocationIsUnknown() throws Exception {
        MdmServer.device("A7K2Q9").locate("0", "0");
        MDM mdm = open();
        Flow.alert(mdm.getString(R.string.fail_get_location));
        assertAt(0, 0, map(mdm).getMarkers().get(0).getPosition());
    }

    @Test
    public void pollingBringsTheNewPositionToTheMarker() throws Exception {
        GoogleMap map = map(open());
        MdmServer.device("A7K2Q9").locate("22.3001", "114.2002");
        // Repeats until a lookup runs for the new latitude; while no lookup has run the result is
        // NaN, which never equals the literal, so the wait goes on.
        Flow.until(() -> lookUpAddresses() == 22.3001f);
        assertAt(22.3001, 114.2002, map.getMarkers().get(0).getPosition());
    }

    /** Lets the app see the parent, with location permission, at this position. */
    static void parentAt(double lat, double lng) {
        // Coarse permission only, and only the network provider gets a position below.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location parent = new Location(LocationManager.NETWORK_PROVIDER);
        parent.setLatitude(lat);
        parent.setLongitude(lng);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, parent);
    }

    /** Pairs Tom's Tablet, launches the app, lets the address lookups run and opens the map tab. */
    static MDM open() {
        Flow.pairAll("A7K2Q9");
        MDM mdm = Flow.launch(MDM.class);
        MainScreenTest.showsDevice(mdm, TOM);
        lookUpAddresses();
        mdm.findViewById(R.id.map_btn).performClick();
        return mdm;
    }

    /** Runs the address lookups the app started; gives the latitude of the last, or NaN. */
    static float lookUpAddresses() {
        float lat = Float.NaN;
        Intent intent;
        // Each call removes one started intent; intents for other services are taken off the queue
        // too but never run.
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (FetchAddressIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(FetchAddressIntentService.class, intent).handleIntent();
                // When several lookups ran, the latitude of the last one is returned.
                lat = (float) ((Location) intent.getParcelableExtra("lantefen.com.parentmdm.LOCATION_DATA_EXTRA")).getLatitude();
            }
        }
        return lat;
    }

    /** The map the map tab's fragment hands out, once it has markers. */
    static GoogleMap map(MDM mdm) {
        // A one-element array lets the callback lambda store the map.
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) mdm.getFragmentManager().findFragmentById(R.id.map_frag)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map through a posted callback, so this waits until it has
        // arrived and holds at least one marker.
        Flow.until(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        return map[0];
    }

    static void assertAt(double lat, double lng, LatLng at) {
        // A tolerance of 1e-4 degrees allows about 11 m of latitude.
        assertEquals(lat, at.latitude, 1e-4);
        assertEquals(lng, at.longitude, 1e-4);
    }

    static String text(View window, int id) {
        return ((TextView) window.findViewById(id)).getText().toString();
    }
}
