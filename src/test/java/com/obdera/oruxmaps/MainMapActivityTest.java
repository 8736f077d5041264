/*
 * Tests of the watch's MainMapActivity, with Engine proxies standing in for every map delegate so
 * that map calls can be checked by method name and first argument. openMap reaches the map through
 * the main screen's map button, so the map starts with the intent that button sends. Route and
 * waypoint data are pushed through TestPhone, and onMapReady is then called by hand with a
 * GoogleMap wrapping a proxy. Position and map type are also checked to carry over through shared
 * preferences.
 */
package com.obdera.oruxmaps;

import static com.obdera.oruxmaps.PreferencesConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(manifest = "wear/AndroidManifest.xml", application = Start.Watch.class, qualifiers = "w227dp-h227dp-round-watch-hdpi")
public class MainMapActivityTest {
    private TestPhone phone;
    /**
     * JUnit builds a new test instance for each test, so each test records into a fresh Engine.
     */
    private final Engine engine = new Engine();

    /**
     * Stands in for Play services' map engine, which Robolectric lacks (the map fragment then shows
     * the library's "won't run without Google Play services" text): records what the map library
     * hands on to it, by method name.
     */
    static final class Engine implements InvocationHandler {
        /**
         * These are parallel lists: calls.get(i) is the method name and args.get(i) its argument
         * array.
         */
        final List<String> calls = new ArrayList<>();
        final List<Object[]> args = new ArrayList<>();

        <T> T as(Class<T> type) {
            // Returns a dynamic proxy that implements only the given interface and routes every
            // call to this handler.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] a) {
            // A proxy hands only equals, hashCode and toString from Object to the handler. These
            // are answered by identity (toString gives "engine") and are not recorded.
            if (method.getDeclaringClass() == Object.class) return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "engine";
            calls.add(method.getName());
            args.add(a);
            final Class<?> type = method.getReturnType();
            // A fixed camera at 0,0, zoom 12, is returned wherever the library asks for a
            // CameraPosition.
            if (type == CameraPosition.class) return new CameraPosition(new LatLng(0, 0), 12, 0, 0);
            // An interface result is itself a proxy, so calls on the delegates the library gets
            // back are recorded in the same lists.
            if (type.isInterface()) return as(type);
            // Primitive results get their zero value: a one-element array of that type is read
            // back, for example 0 for int and false for boolean. Void and class results give null.
            return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
        }

        List<Object> argsOf(String name) {
            final List<Object> found = new ArrayList<>();
            // Returns the first argument of each matching call, in call order. It assumes each
            // such call had at least one argument; a no-argument call records a null array.
            for (int i = 0; i < calls.size(); i++) if (calls.get(i).equals(name)) found.add(args.get(i)[0]);
            return found;
        }
    }

    @Before
    public void pair() {
        phone = Robolectric.buildService(TestPhone.class).create().get();
        // The factories get engine proxies, so calls such as newLatLng and newLatLngZoom land in
        // engine.calls too.
        CameraUpdateFactory.zza(engine.as(ICameraUpdateFactoryDelegate.class));
        BitmapDescriptorFactory.zza(engine.as(com.google.android.gms.internal.maps.zze.class));
    }

    private static boolean showsText(View v, String part) {
        // A depth-first search that is true once any TextView below v contains part.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (showsText(((ViewGroup) v).getChildAt(i), part)) return true;
        return false;
    }

    private ActivityController<MainMapActivity> openMap() throws InterruptedException {
        final MainActivity watch = Robolectric.buildActivity(MainActivity.class).setup().get();
        phone.awaitQuery();
        // The map button's intent is used so the map activity starts the same way it does from the
        // main screen.
        watch.findViewById(R.id.imageButton5).performClick();
        final Intent intent = shadowOf(watch).getNextStartedActivity();
        // This clears the main screen's query, so received holds only what the map activity sends.
        phone.received.clear();
        final ActivityController<MainMapActivity> map = Robolectric.buildActivity(MainMapActivity.class, intent).setup();
        phone.awaitQuery();
        return map;
    }

    @Test
    public void mapDrawsTheRouteAndWaypointsThePhoneSent() throws InterruptedException {
        final MainMapActivity map = openMap().get();
        // The map sends both status queries at start.
        assertEquals(Arrays.asList(QUERY_STATUS_PATH, QUERY_STATUS_PATH2), phone.received);
        assertTrue(showsText(map.getWindow().getDecorView(), "Google Play services"));

        // two segments, stored as the phone stores them: lat0/lon0 and lat2/lon2
        final PutDataMapRequest route = PutDataMapRequest.create(SEND_DATA_RUTA_PATH);
        route.getDataMap().putFloatArray("lat0", new float[]{40f, 40.5f});
        route.getDataMap().putFloatArray("lon0", new float[]{-3f, -3.5f});
        route.getDataMap().putFloatArray("lat2", new float[]{41f});
        route.getDataMap().putFloatArray("lon2", new float[]{-4f});
        phone.put(route);
        final PutDataMapRequest wpts = PutDataMapRequest.create(SEND_DATA_WPT_PATH);
        wpts.getDataMap().putFloatArray("lat", new float[]{40.2f});
        wpts.getDataMap().putFloatArray("lon", new float[]{-3.2f});
        wpts.getDataMap().putStringArray("name", new String[]{"Fuente"});
        wpts.getDataMap().putFloat("latD", 40.4f);
        wpts.getDataMap().putFloat("lonD", -3.4f);
        wpts.getDataMap().putString("nameD", "Cima");
        phone.put(wpts);
        // Both data maps reach the activity before the map exists. The calls checked below are
        // made once onMapReady hands it the map.
        ShadowLooper.idleMainLooper();

        map.onMapReady(new GoogleMap(engine.as(IGoogleMapDelegate.class)));
        final List<Object> lines = engine.argsOf("addPolyline");
        // There is one polyline per lat/lon key pair; the missing index 1 adds no line.
        assertEquals(2, lines.size());
        // The expected points are built from the same float literals, so widening float to double
        // gives equal LatLng values.
        assertEquals(Arrays.asList(new LatLng(40f, -3f), new LatLng(40.5f, -3.5f)), ((PolylineOptions) lines.get(0)).getPoints());
        assertEquals(Arrays.asList(new LatLng(41f, -4f)), ((PolylineOptions) lines.get(1)).getPoints());
        final List<Object> markers = engine.argsOf("addMarker");
        assertEquals(2, markers.size());
        assertEquals("Fuente", ((MarkerOptions) markers.get(0)).getTitle());
        // The single latD/lonD/nameD point becomes a second marker after the arrays' marker.
        assertEquals(new LatLng(40.4f, -3.4f), ((MarkerOptions) markers.get(1)).getPosition());
        // the markers come after the clear that goes with the route
        assertTrue(engine.calls.lastIndexOf("clear") < engine.calls.indexOf("addMarker"));
    }

    @Test
    public void positionMovesTheCameraAndIsKeptForTheNextStart() throws InterruptedException {
        // Flags 2 makes the phone report recording, and the last setMyLocationEnabled call is then
        // checked to be true.
        phone.flags = 2;
        final ActivityController<MainMapActivity> controller = openMap();
        controller.get().onMapReady(new GoogleMap(engine.as(IGoogleMapDelegate.class)));
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, engine.argsOf("setMyLocationEnabled").get(engine.argsOf("setMyLocationEnabled").size() - 1));

        // The payload is two floats in ByteBuffer's default big-endian order, latitude then
        // longitude: 43.25 and -2.5.
        phone.send(STATUS_PATH2, ByteBuffer.allocate(8).putFloat(43.25f).putFloat(-2.5f).array());
        ShadowLooper.idleMainLooper();
        assertEquals(new LatLng(43.25f, -2.5f), engine.argsOf("newLatLng").get(0));

        // Pausing stores the last position, and the stored latitude is compared exactly (delta 0).
        controller.pause();
        assertEquals(43.25f, PreferenceManager.getDefaultSharedPreferences(controller.get()).getFloat(PREF_last_lat, 0), 0);
        final MainMapActivity next = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        next.onMapReady(new GoogleMap(engine.as(IGoogleMapDelegate.class)));
        // The engine is shared by both activities, so index 0 is the first map's newLatLngZoom
        // call and index 1 is the new one. The new map opens without an intent, at the stored
        // position.
        assertEquals(new LatLng(43.25f, -2.5f), engine.argsOf("newLatLngZoom").get(1));
    }

    @Test
    public void mapTypeChosenInSettingsIsTheMapsType() {
        // The ListPreference stores "2" in the default shared preferences, and the map started
        // next reads it.
        final MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        ((ListPreference) settings.findPreference(PREF_map_type)).setValue("2");
        final MainMapActivity map = Robolectric.buildActivity(MainMapActivity.class).setup().get();
        map.onMapReady(new GoogleMap(engine.as(IGoogleMapDelegate.class)));
        // setMapType is called exactly once, with the integer 2.
        assertEquals(Arrays.asList((Object) 2), engine.argsOf("setMapType"));
    }
}
