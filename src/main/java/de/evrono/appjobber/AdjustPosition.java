/*
 * Lets the user pick a map position and, when asked, a viewing direction, then returns both to the
 * calling activity. Arguments arrive as intent extras, or as the saved state after recreation,
 * under the KEY_ constants. The map loads asynchronously, and onMapReady centers it on the given
 * or last known location and draws markers. Continue runs nextStep, which either opens the
 * direction step or packs the bearing and the center of the visible map region into the result
 * intent; back steps from direction to position, or cancels. The MapView needs each lifecycle
 * callback forwarded, which the overrides below do.
 */
package de.evrono.appjobber;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;

import de.evrono.appjobber.helper.Coordinates;
import de.evrono.appjobber.helper.CoordinatesBox;
import de.evrono.appjobber.helper.MoroccanBorders;
import de.evrono.appjobber.helper.PermissionHelper;
import de.evrono.appjobber.model.GpsRecordingSubTask;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity that is used to fixate the orientation of the photo.
 */
public class AdjustPosition extends AppCompatActivity implements OnMapReadyCallback {

	/**
	 * Bundle keys shared with the caller: KEY_ANGLE carries a compass bearing in degrees both in
	 * and out, KEY_OLD the start position and KEY_NEW the chosen center.
	 */
	public static final String KEY_ANGLE = "AdjustPosition" + ".firstFix";
	public static final String KEY_OLD = "AdjustPosition" + ".old";
	public static final String KEY_NEW = "AdjustPosition" + ".new";
	public static final String KEY_NEED_ANGLE = "AdjustPosition" + ".needAngle";
	public static final String KEY_PHOTOPOS_MARKER_ID = "AdjustPosition" + ".photopos_marker";
	public static final String KEY_PICTURE_ID = "AdjustPosition" + ".picture_id";
	public static final String KEY_POSITION_HELP_ID = "AdjustPosition" + ".positionHelpId";
	public static final String KEY_POSITION_HELP_TEXT = "AdjustPosition" + ".positionHelpText";
	public static final String KEY_ANGLE_HELP_ID = "AdjustPosition" + ".angleHelpId";

	private static final String MAPVIEW_BUNDLE_KEY = "MapViewBundleKey";
	public static final String KEY_IS_EDIT = "AdjustPosition" + ".is_edit";
	public static final String KEY_MARKER_CORDINATES = "AdjustPosition" + ".marker.cordinates";

	/**
	 * Null until onMapReady runs; the map type button and nextStep check it before using the map.
	 */
	private GoogleMap mMap;
	/**
	 * mAngle holds the direction in radians, with 0 pointing east and growing counterclockwise;
	 * mOrignalAngle keeps the bearing as received, and that is what onSaveInstanceState stores.
	 */
	private float mAngle, mOrignalAngle;
	/**
	 * True while the direction step is shown; it only changes when mIsAngleNeeded is set.
	 */
	private boolean mPositionDone = false;
	private ImageView mAngleImage;
	private ImageView mCrossHairImageView;
	private RelativeLayout mAngleContainer;
	private TextView mHelpTextView;
	private Coordinates mOld;
	private MapView mMapView;
	private boolean isSatellite = true;

	/**
	 * A value of 0 means no photo position marker; markerCordinates are drawn instead, if there
	 * are any.
	 */
	private int mPhotoposMarkerId;
	private int mPositionHelpId;
	private int mAngleHelpId;
	private Button mContinueButton;
	private ArrayList<? extends GpsRecordingSubTask.AnswerLocation> markerCordinates;
	private boolean mIsAngleNeeded;
	private String mHelpText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.adjust_position);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.adjust_position_title);
		}

		mMapView = findViewById(R.id.map);
		Bundle mapViewBundle = null;
		if (savedInstanceState != null) {
			mapViewBundle = savedInstanceState.getBundle(MAPVIEW_BUNDLE_KEY);
		}
		mMapView.onCreate(mapViewBundle);
		mMapView.getMapAsync(this);

		mCrossHairImageView = findViewById(R.id.crosshair_image);

		// Saved state takes precedence over the intent, since onSaveInstanceState writes the same
		// keys.
		Bundle argument = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();

		if (argument != null) {
			mOrignalAngle = argument.getFloat(KEY_ANGLE);

			// Convert the compass bearing into a math angle in radians
			mAngle = -mOrignalAngle;
			// Example: bearing 0 (north) gives 90 degrees, which is π/2 radians; bearing 90 (east)
			// gives 0.
			mAngle += 90f;
			mAngle = (float) Math.toRadians(mAngle);

			mOld = (Coordinates) argument.getSerializable(KEY_OLD);

			mIsAngleNeeded = argument.getBoolean(KEY_NEED_ANGLE);
			mPhotoposMarkerId = argument.getInt(KEY_PHOTOPOS_MARKER_ID);
			// A help id of -1 means the free text under KEY_POSITION_HELP_TEXT is shown instead.
			mPositionHelpId = argument.getInt(KEY_POSITION_HELP_ID, R.string.position_instructions);
			mHelpText = argument.getString(KEY_POSITION_HELP_TEXT);
			mAngleHelpId = argument.getInt(KEY_ANGLE_HELP_ID, R.string.angle_instructions);
			markerCordinates = argument.getParcelableArrayList(KEY_MARKER_CORDINATES);

		} else {
			Toast.makeText(this, "ERROR", Toast.LENGTH_LONG).show();
			finish();
		}

		mHelpTextView = findViewById(R.id.adjust_help_text);
		mAngleImage = findViewById(R.id.adjust_angle_image);

		mAngleContainer = findViewById(R.id.adjust_position_angle_container);
		if (mAngleContainer != null) {
			mAngleContainer.setVisibility(View.GONE);
			mAngleContainer.setOnTouchListener((v, event) -> {
				// Offsets are measured from the map center, and y is negated because screen y
				// grows downward, so a touch straight above the center gives atan2 = π/2, which is
				// north.
				double y = event.getY() - (mMapView.getHeight() / 2);
				double x = event.getX() - (mMapView.getWidth() / 2);
				double newAngle = Math.atan2(-y, x);
				setAngle((float) newAngle);
				return true;
			});
		}

		if (mPositionHelpId == -1) {
			if (mHelpText != null) {
				mHelpTextView.setText(mHelpText);
			}
		} else {
			mHelpTextView.setText(mPositionHelpId);
		}

		mContinueButton = findViewById(R.id.continue_button);
		if (mContinueButton != null) mContinueButton.setOnClickListener(v -> nextStep());

		ImageButton mapTypeButton = findViewById(R.id.maptype_button);
		if (mapTypeButton != null) {


			// Toggles between satellite and street maps; the button then shows the type it would
			// switch to, and the crosshair swaps to the variant drawn for that background.
			mapTypeButton.setOnClickListener(v -> {
				if (mMap == null) return;
				if (isSatellite){
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					isSatellite = false;
					mapTypeButton.setImageResource(R.drawable.satellite);
					mCrossHairImageView.setImageResource(R.drawable.crosshair);
				} else {
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					isSatellite = true;
					mapTypeButton.setImageResource(R.drawable.street);
					mCrossHairImageView.setImageResource(R.drawable.crosshair_sat);
				}
			});
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat(KEY_ANGLE, mOrignalAngle);
		outState.putSerializable(KEY_OLD, mOld);
		outState.putBoolean(KEY_NEED_ANGLE, mIsAngleNeeded);
		outState.putInt(KEY_PHOTOPOS_MARKER_ID, mPhotoposMarkerId);
		outState.putInt(KEY_POSITION_HELP_ID, mPositionHelpId);
		outState.putString(KEY_POSITION_HELP_TEXT, mHelpText);
		outState.putInt(KEY_ANGLE_HELP_ID, mAngleHelpId);

		outState.putParcelableArrayList(KEY_MARKER_CORDINATES, markerCordinates);


		// mapView has to be saved here
		Bundle mapViewBundle = outState.getBundle(MAPVIEW_BUNDLE_KEY);
		// Reuses a bundle already stored under the key, or creates one; the MapView writes its own
		// state into it.
		if (mapViewBundle == null) {
			mapViewBundle = new Bundle();
			outState.putBundle(MAPVIEW_BUNDLE_KEY, mapViewBundle);
		}
		mMapView.onSaveInstanceState(mapViewBundle);
	}


	/**
	 * Rasterizes a drawable resource at its intrinsic size into an ARGB bitmap so it can serve as
	 * a marker icon; returns null when the resource gives no drawable.
	 */
	private BitmapDrawable getDrawableForMap(int resId) {
		Drawable drawable = ResourcesCompat.getDrawable(getResources(), resId, null);
		if (drawable == null) return null;

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return new BitmapDrawable(getResources(), bitmap);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
			// app icon in action bar clicked; behave like the back button.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {

		// In the direction step, back returns to the position step and restores its help text and
		// button label instead of leaving.
		if (mIsAngleNeeded && mPositionDone) {
			mPositionDone = false;
			mAngleContainer.setVisibility(View.GONE);
			if (mPositionHelpId == -1) mHelpTextView.setText(mHelpText);
			else mHelpTextView.setText(mPositionHelpId);
			mContinueButton.setText(R.string.position_done);
		} else {
			// Hands back the launch intent, with no added results, as RESULT_CANCELED.
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	}

	private void nextStep() {
		// Finishes when no direction is required or the direction step is already open; otherwise
		// this press only opens the direction step.
		if (!mIsAngleNeeded || mPositionDone) {
			if (mMap == null) return;
			final Bundle result = new Bundle();
			// Inverse of the conversion in onCreate: an mAngle of π (west) gives 90 − 180 = −90,
			// which is lifted by 360 to a bearing of 270.
			final double degrees = 90 - Math.toDegrees(mAngle);
			result.putFloat(KEY_ANGLE, (float) (degrees < 0 ? degrees + 360.0 : degrees));

			// The returned position is the center of the region the map currently shows, not a
			// tapped point.
			final CoordinatesBox box = new CoordinatesBox(mMap.getProjection().getVisibleRegion());
			result.putSerializable(KEY_NEW, box.getCenter());

			// Results are added onto the launch intent, so the caller also gets back its own
			// extras.
			final Intent intent = getIntent();
			intent.putExtras(result);

			setResult(RESULT_OK, intent);

			finish();

		} else {

			mPositionDone = true;

			mAngleContainer.setVisibility(View.VISIBLE);

			mHelpTextView.setText(mAngleHelpId);
			mContinueButton.setText(R.string.save_direction);
			// setAngle reads the image's width and height, which are zero while the container has
			// never been laid out; posting the call lets the layout after the visibility change
			// run first.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(() -> {
				setAngle(mAngle);
			}, 1);
		}
	}

	private void setAngle(float newAngle) {
		mAngle = newAngle;
		// Rotate the image to show the current angle.
		Matrix matrix = new Matrix();
		// Matrix rotation turns clockwise on screen, so the counterclockwise math angle is
		// negated; the pivot is the image center.
		matrix.postRotate(-(float) Math.toDegrees(mAngle), mAngleImage.getWidth() / 2f,
				mAngleImage.getHeight() / 2f);
		mAngleImage.setImageMatrix(matrix);
	}

	@Override
	protected void onPause() {
		// Forwarded to the MapView before super when pausing, stopping, destroying or low on
		// memory, and after super when starting or resuming.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		mMapView.onStart();
	}

	@Override
	public void onLowMemory() {
		mMapView.onLowMemory();
		super.onLowMemory();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		mMapView.onStop();
		super.onStop();
	}

	/**
	 * Asks each enabled provider for its cached fix and keeps the one with the smallest accuracy
	 * radius; returns null when no provider has a fix.
	 */
	private Location getLastKnownLocation() {
		LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (mLocationManager == null) return null;
		List<String> providers = mLocationManager.getProviders(true);
		Location bestLocation = null;
		for (String provider : providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	@Override
	public void onMapReady(GoogleMap map) {
		mMap = map;
		// Starts in satellite mode to match the initial value of isSatellite.
		mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		PermissionHelper helper = new PermissionHelper(this);
		// The my-location dot is only enabled when the helper reports the permissions granted; its
		// button stays hidden.
		if (helper.areAllPermissionsGranted(true)) {
			mMap.setMyLocationEnabled(true);
		}
		mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_json));
		// Only in the build flavor named hmizapp is a gray, unfilled outline of
		// MoroccanBorders.borders drawn.
		if (getString(R.string.app_flavor).equals("hmizapp")){
			mMap.addPolygon(new PolygonOptions()
					.add(MoroccanBorders.borders)
					.strokeColor(Color.GRAY)
					.strokeWidth(4)
					.fillColor(Color.TRANSPARENT));
		}
		mMap.getUiSettings().setCompassEnabled(true);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

		mMap.getUiSettings().setTiltGesturesEnabled(false);

		// Without a start position from the caller, falls back to the device's last known
		// location; if that is also missing, the camera keeps its default view.
		if (mOld == null) {
			Location location = getLastKnownLocation();
			if (location != null) mOld = new Coordinates(location);
		}

		if (mOld != null) {
			// Zoom 17 is close enough to place a point at street level.
			mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
					new LatLng(mOld.latitude, mOld.longitude), 17));
		}

		if (mPhotoposMarkerId != 0) {
			BitmapDrawable bitmapDrawable = getDrawableForMap(mPhotoposMarkerId);
			if (bitmapDrawable != null) {
				mMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromBitmap(bitmapDrawable.getBitmap()))
						.position(new LatLng(mOld.latitude, mOld.longitude)));
			}
		}else if (markerCordinates != null && !markerCordinates.isEmpty()){
			BitmapDrawable bitmapDrawable = getDrawableForMap(R.drawable.ic_house_location);
			if (bitmapDrawable != null){
				// One bitmap is built once and reused for every answer location marker.
				for (int i = 0; i < markerCordinates.size(); i++) {
					GpsRecordingSubTask.AnswerLocation answerLocation = markerCordinates.get(i);
					mMap.addMarker(new MarkerOptions()
							.icon(BitmapDescriptorFactory.fromBitmap(bitmapDrawable.getBitmap()))
							.position(new LatLng(answerLocation.latitude, answerLocation.longitude)));
				}
			}
		}
	}
}
