package maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.List;

/**
 * Part of the map stand-in (see ShadowGoogleMap): the MapView answers getMapAsync with its map on the main
 * looper, and shows the map's shapes and markers in a child view, as the renderer's surface would.
 */
@Implements(MapView.class)
public class ShadowMapView extends ShadowViewGroup {
    @RealObject
    private MapView real;
    private GoogleMap map;

    @Implementation
    protected void getMapAsync(OnMapReadyCallback callback) {
        GoogleMap ready = getMap();
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(ready));
    }

    /** the view's map (made on the first call) */
    public GoogleMap getMap() {
        if (map == null) {
            // The map exists as soon as it is asked for, so getMapAsync answers even if onCreate
            // was never called, which the real MapView needs first.
            map = new GoogleMap((IGoogleMapDelegate) null);
            ShadowGoogleMap shadow = Shadow.extract(map);
            Surface surface = new Surface(real.getContext(), shadow);
            real.addView(surface, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            shadow.attach(surface);
        }
        return map;
    }

    /**
     * These lifecycle calls do nothing, where the real MapView passes them to its renderer;
     * nothing goes into the bundle, so the camera is not restored.
     */
    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
    }

    @Implementation
    protected void onStart() {
    }

    @Implementation
    protected void onResume() {
    }

    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onStop() {
    }

    @Implementation
    protected void onDestroy() {
    }

    @Implementation
    protected void onLowMemory() {
    }

    @Implementation
    protected void onSaveInstanceState(Bundle outState) {
    }

    /** draws the map's polygons, polylines and markers, the viewport centred in the view */
    @SuppressLint("ViewConstructor")
    private static class Surface extends View {
        private final ShadowGoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Surface(Context context, ShadowGoogleMap map) {
            super(context);
            this.map = map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A plain background stands in for map tiles, so map type and style change nothing
            // drawn.
            canvas.drawColor(Color.rgb(0xE8, 0xE6, 0xDF));
            canvas.translate((getWidth() - map.width()) / 2f, (getHeight() - map.height()) / 2f);
            for (PolygonOptions p : map.getPolygons()) {
                draw(canvas, p.getPoints(), true, p.getFillColor());
                draw(canvas, p.getPoints(), false, p.getStrokeColor());
            }
            for (PolylineOptions p : map.getPolylines()) draw(canvas, p.getPoints(), false, p.getColor());
            for (Marker m : map.getMarkers()) {
                Point at = map.toScreen(m.getPosition());
                Bitmap icon = ShadowBitmapDescriptorFactory.bitmapOf(((ShadowMarker) Shadow.extract(m)).getIcon());
                if (icon != null && !icon.isRecycled()) {
                    canvas.drawBitmap(icon, at.x - icon.getWidth() / 2f, at.y - icon.getHeight(), null);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.RED);
                    canvas.drawCircle(at.x, at.y, 12, paint);
                }
            }
        }

        private void draw(Canvas canvas, List<LatLng> points, boolean fill, int color) {
            Path path = new Path();
            for (LatLng p : points) {
                Point at = map.toScreen(p);
                if (path.isEmpty()) path.moveTo(at.x, at.y); else path.lineTo(at.x, at.y);
            }
            paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(color);
            canvas.drawPath(path, paint);
        }
    }
}
