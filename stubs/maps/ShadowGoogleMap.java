package maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the map renderer of Google Play services, which does not exist under Robolectric (MapView.getMapAsync
 * would never answer). These shadows over com.google.android.gms.maps (registered in robolectric.properties) give
 * the app's own map code a plain map: ShadowMapView hands out a GoogleMap when asked, whose camera starts at (0,0)
 * zoom 2; moveCamera/animateCamera change it (CameraUpdateFactory's updates are computed here) and then
 * onCameraIdle fires as a renderer would. Its projection is Web Mercator over a fixed viewport of the screen's
 * size (256 dp per tile at zoom 0, no rotation or tilt), which gives the visible region. The map keeps the markers,
 * polygons, polylines and camera moves the app makes, draws them in a child view of the MapView (for screenshots),
 * and lets a test or run tap a marker, its info window or the map.
 * Use from a test: {@code ShadowGoogleMap map = ShadowGoogleMap.of(activity.findViewById(R.id.map));}
 */
@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    /** the camera update of CameraUpdateFactory: the camera after the move */
    public interface Move {
        CameraPosition apply(ShadowGoogleMap map);
    }

    private static final double TILE = 256;
    @RealObject
    private GoogleMap real;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<PolygonOptions> polygons = new ArrayList<>();
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final List<CameraPosition> cameraMoves = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int width = 480, height = 800, mapType = GoogleMap.MAP_TYPE_NORMAL, nextId;
    private float density = 1;
    private boolean myLocationEnabled;
    private Runnable pendingIdle;
    private View view;
    private UiSettings uiSettings;
    private GoogleMap.OnCameraIdleListener idleListener;
    private GoogleMap.OnMarkerClickListener markerClickListener;
    private GoogleMap.OnInfoWindowClickListener infoWindowClickListener;
    private GoogleMap.OnMapClickListener mapClickListener;

    /** the map of a MapView, after the app asked for it */
    public static ShadowGoogleMap of(View mapView) {
        ShadowMapView shadow = Shadow.extract(mapView);
        return Shadow.extract(shadow.getMap());
    }

    @Implementation
    protected void __constructor__(IGoogleMapDelegate delegate) {
    }

    void attach(View view) {
        this.view = view;
        width = view.getResources().getDisplayMetrics().widthPixels;
        height = view.getResources().getDisplayMetrics().heightPixels;
        density = view.getResources().getDisplayMetrics().density;
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    @Implementation
    protected void moveCamera(CameraUpdate update) {
        move(update, 0);
    }

    @Implementation
    protected void animateCamera(CameraUpdate update) {
        move(update, 300);
    }

    private void move(CameraUpdate update, long millis) {
        Move move = ShadowCameraUpdateFactory.moveOf(update);
        camera = move.apply(this);
        cameraMoves.add(camera);
        redraw();
        if (pendingIdle != null) handler.removeCallbacks(pendingIdle); // the camera comes to rest once
        pendingIdle = () -> {
            pendingIdle = null;
            if (idleListener != null) idleListener.onCameraIdle();
        };
        handler.postDelayed(pendingIdle, millis);
    }

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(null);
        ((ShadowMarker) Shadow.extract(marker)).init(this, "m" + nextId++, options);
        markers.add(marker);
        redraw();
        return marker;
    }

    @Implementation
    protected Polygon addPolygon(PolygonOptions options) {
        polygons.add(options);
        redraw();
        return new Polygon(null);
    }

    @Implementation
    protected Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
        return new Polyline(null);
    }

    @Implementation
    protected void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        redraw();
    }

    void remove(Marker marker) {
        markers.removeIf(m -> m == marker);
        redraw();
    }

    @Implementation
    protected int getMapType() {
        return mapType;
    }

    @Implementation
    protected void setMapType(int type) {
        mapType = type;
    }

    @Implementation
    protected boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    @Implementation
    protected void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    @Implementation
    protected boolean setMapStyle(MapStyleOptions style) {
        return true;
    }

    @Implementation
    protected UiSettings getUiSettings() {
        if (uiSettings == null) {
            uiSettings = ReflectionHelpers.callConstructor(UiSettings.class, ClassParameter.from(IUiSettingsDelegate.class, null));
        }
        return uiSettings;
    }

    @Implementation
    protected Projection getProjection() {
        Projection projection = ReflectionHelpers.callConstructor(Projection.class, ClassParameter.from(IProjectionDelegate.class, null));
        ((ShadowProjection) Shadow.extract(projection)).map = this;
        return projection;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idleListener = listener;
    }

    @Implementation
    protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    @Implementation
    protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
        mapClickListener = listener;
    }

    // ---- the projection: Web Mercator, in pixels of the viewport

    private double scale(float zoom) {
        return TILE * density * Math.pow(2, zoom);
    }

    static double worldX(double lon) {
        return (lon + 180) / 360;
    }

    static double worldY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85.05, Math.min(85.05, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    Point toScreen(LatLng p) {
        double s = scale(camera.zoom);
        return new Point((int) Math.round((worldX(p.longitude) - worldX(camera.target.longitude)) * s + width / 2.0),
                (int) Math.round((worldY(p.latitude) - worldY(camera.target.latitude)) * s + height / 2.0));
    }

    LatLng fromScreen(Point p) {
        double s = scale(camera.zoom);
        double x = worldX(camera.target.longitude) + (p.x - width / 2.0) / s;
        double y = worldY(camera.target.latitude) + (p.y - height / 2.0) / s;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    int width() {
        return width;
    }

    int height() {
        return height;
    }

    /** the zoom at which a span of the world (0..1) fills the pixels */
    float zoomFor(double worldSpan, double pixels) {
        return (float) (Math.log(pixels / (worldSpan * TILE * density)) / Math.log(2));
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }

    // ---- for tests and runs

    /** the map itself, e.g. for its camera position and projection */
    public GoogleMap googleMap() {
        return real;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<PolygonOptions> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<PolylineOptions> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public List<CameraPosition> getCameraMoves() {
        return new ArrayList<>(cameraMoves);
    }

    /** a tap on the marker: the app's listener, or else the renderer's default (info window, camera to it) */
    public void clickMarker(Marker marker) {
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        move(ShadowCameraUpdateFactory.update(m -> new CameraPosition(marker.getPosition(), camera.zoom, 0, 0)), 300);
    }

    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
    }

    public void clickMap(LatLng point) {
        if (mapClickListener != null) mapClickListener.onMapClick(point);
    }
}
