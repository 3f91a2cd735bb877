/*
 * Builds and caches map marker images, so that many visible waypoints and tasks share bitmaps
 * instead of decoding resources each time. A waypoint marker is looked up by a drawable name built
 * from its number and done state, rendered to a BitmapDescriptor, and kept in one LRU cache keyed
 * by that name. A task marker is composited from base, back, sign and optional badge bitmaps,
 * tinted with the marker colour, and kept in a second LRU cache keyed by a string that encodes
 * those choices. Both caches are static, so every caller in the process shares them.
 */
package de.evrono.appjobber.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.data.AppjobberDbAdapter;
import de.evrono.appjobber.model.SenseTaskShort;

/**
 * resource proxy class to reduce overhead when multiple waypoints are visible on the screen.
 */
public class ResourceProxy {
	// maximum number of waypoint marker created, all markers after will be of the same type...
	public static final int MAX_NUM_WAYPOINT_MARKER = 40;

	/**
	 * No sizeOf override is given, so each entry counts as 1 and the limit is an entry count. For
	 * example, a 256 MB heap gives 262144 / 8 = 32768 entries.
	 */
	private static final LruCache<String, BitmapDescriptor> mBDCache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
	private static final LruCache<String, BitmapDrawable> mDrawableCache = new LruCache<>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));

	public static BitmapDescriptor getWaypointMarker(Context ctx, int no, boolean withinradius) {
		// Numbers above 40 share the last marker: 57 uses waypoint_marker_40, while 0 or a
		// negative number uses plain waypoint_marker.
		if(no > MAX_NUM_WAYPOINT_MARKER) no = MAX_NUM_WAYPOINT_MARKER;
		String suffix = no > 0 ? "waypoint_marker_"+no : "waypoint_marker";
		if(withinradius) suffix += "_done";
		return getMarker(ctx, suffix);
	}

	public static BitmapDescriptor getMarker(Context ctx, String suffix) {
		BitmapDescriptor bd = mBDCache.get(suffix);
		if(bd != null) return bd;

		// getIdentifier returns 0 when no drawable has that name, so a missing marker falls back
		// to the default image, still cached under the requested name.
		int id = ctx.getResources().getIdentifier(suffix, "drawable", ctx.getPackageName());
		id = id == 0 ? R.drawable.waypoint_marker : id;
		bd = getDrawableForMap(ctx, id);
		// A null result from a failed render is not cached, so the next call tries again.
		if(bd != null) mBDCache.put(suffix, bd);
		return bd;
	}

	private static BitmapDescriptor getDrawableForMap(Context ctx, int resourceId) {
		try {
			Drawable d = ContextCompat.getDrawable(ctx, resourceId);
			if (d == null) return null;
			// The bounds must be set before drawing, or the drawable paints nothing; here they
			// match the bitmap's intrinsic size.
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Config.ARGB_8888);
			d.draw(new Canvas(bitmap));
			return BitmapDescriptorFactory.fromBitmap(bitmap);
		} catch (OutOfMemoryError e){
			return null;
		}
	}
	
	public static Bitmap drawableToBitmap (Drawable drawable) {
		// A BitmapDrawable's own bitmap is returned as is, without rendering a new one.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if(bitmapDrawable.getBitmap() != null) {
			    return bitmapDrawable.getBitmap();
			}
		}
		
		Bitmap bitmap;
		// Drawables with no intrinsic size, such as plain colour drawables, are rendered into a
		// 1x1 bitmap.
		if(drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
		}
		
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * The cache key must cover everything doGenerateTaskMarker varies on: site, welcome category
	 * or reward number, badge and colour. For example, site "x" with reward 3.7 and badge "new"
	 * gives "taskmarker_x_3_new_" followed by the colour int, because the reward cast truncates
	 * 3.7 to 3.
	 */
	public static BitmapDrawable getTaskMarker(Context context, SenseTaskShort task, boolean withBadge) {
		final boolean VERBOSE = AppJobberApp.isTestBuild();

		String prefix = task.getSite();
		String suffix = "taskmarker_" + prefix;

		// cpmgo markers ignore category and reward, so their key holds only the site, badge and
		// colour.
		if(!"cpmgo".equals(prefix)) {
			Category cat = Category.getCategory(task.getCategoryId(), context);
			if(cat != null && cat.code.equals("welcome_job")) {
				suffix += "_welcome";
			} else {
				suffix += "_" + getTaskNumber((int) task.getReward());
			}
		}

		if(withBadge && task.getMarkerBadge() != null && !task.getMarkerBadge().isEmpty())
			suffix += "_" + task.getMarkerBadge();

		// Whether a report exists for the task feeds the colour choice, and therefore the key.
		boolean taskDone = AppjobberDbAdapter.get(context).fetchBestReportForJobId(task.getId()) != null;
		suffix += "_" + Utils.getColorForMarker(context, task, taskDone);

		if(VERBOSE) Log.v("ResourceProxy","Loading marker for task: '"+task.getTitle()+"'. Cache index = '"+suffix+"'");

		BitmapDrawable bd = mDrawableCache.get(suffix);
		if(bd == null) {
			bd = doGenerateTaskMarker(context, task, withBadge);
			mDrawableCache.put(suffix, bd);
			if (VERBOSE) Log.v("ResourceProxy", "- new marker is generated and saved to cache!");
		} else {
			if (VERBOSE) Log.v("ResourceProxy", "- marker loaded from cache!");
		}
		return bd;
	}

	private static BitmapDrawable doGenerateTaskMarker(Context context, SenseTaskShort task, boolean withBadge) {
		Resources res = context.getResources();

        // cpmgo markers use their own base and back images and have no sign layer.
        boolean isCPMGO = "cpmgo".equals(task.getSite());

        Bitmap base, back, sign, badge;
        boolean applyBackColorToSign = true;
        if(isCPMGO) {
			base = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_cpm_back);
			back = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_cpm_base);
			sign = null;
			applyBackColorToSign = true;
		} else {
			base = BitmapFactory.decodeResource(context.getResources(), R.drawable.base);
			back = BitmapFactory.decodeResource(context.getResources(), R.drawable.back);

			Category cat = Category.getCategory(task.getCategoryId(), context);
			if(cat != null && cat.code.equals("welcome_job")) {
				boolean taskDone = AppjobberDbAdapter.get(context).fetchBestReportForJobId(task.getId()) != null;
				int color = Utils.getColorForMarker(context, task, taskDone);
				// A gray marker colour selects the running variant of the welcome sign.
				boolean isRunning = (color == Color.GRAY);
				if(isRunning)
					sign = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_welcome_running);
				else
					sign = BitmapFactory.decodeResource(context.getResources(), R.drawable.marker_welcome);
				applyBackColorToSign = false;
			} else {
				int no = getTaskNumber((int) task.getReward());
				// The reward picks a marker_number_N drawable in the range 1 to 40. If the id is
				// 0, decoding yields no bitmap and the sign layer is skipped.
				int id = res.getIdentifier("marker_number_" + no, "drawable", context.getPackageName());
				sign = BitmapFactory.decodeResource(res, id);
				applyBackColorToSign = true;
			}
		}
		if(withBadge && task.getMarkerBadge() != null && !task.getMarkerBadge().isEmpty()) {
			int id = res.getIdentifier("marker_badge_" + task.getMarkerBadge(), "drawable", context.getPackageName());
			// The badge drawable name comes from the task's badge text. An unknown name leaves the
			// badge null, so nothing is drawn for it.
			badge = BitmapFactory.decodeResource(res, id);
		} else {
			badge = null;
		}

		// With MULTIPLY, each pixel is multiplied by the marker colour, so white areas take the
		// colour and black areas stay black.
		Paint p = new Paint();
		boolean alreadyDone = AppjobberDbAdapter.get(context).fetchBestReportForJobId(task.getId()) != null;
		int color = Utils.getColorForMarker(context, task, alreadyDone);

		// will color the "back"
		p.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

		// generate new bitmap from base and sign
		Bitmap result = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
		// The output takes its size from the back bitmap; every layer except the badge is drawn at
		// the top-left origin.
		Canvas cv = new Canvas(result);
		// welcome markers are drawn from the sign only
		if(applyBackColorToSign) {
			// The base layer stays untinted, and the back layer is drawn over it through the
			// tinting paint.
			cv.drawBitmap(base, 0,0, null);
			cv.drawBitmap(back, 0,0, p);
		}
		if(sign != null) { // sign is null for cpmgo markers or if the resource could not be decoded
			// For welcome markers only the sign is drawn, and it is drawn untinted.
			cv.drawBitmap(sign, 0, 0, applyBackColorToSign ? p : null);
		}

		if(badge != null) {
			// Places the badge in the top-right corner: x is the result width minus the badge
			// width.
			cv.drawBitmap(badge, result.getWidth()-badge.getWidth(), 0, null);
		}

		return new BitmapDrawable(context.getResources(), result);
	}

    private static int getTaskNumber(int reward) {
        // Clamps the reward into 1..40; for example, 0 gives 1, 12 gives 12 and 75 gives 40.
        return reward <= 0 ? 1 : (reward >= MAX_NUM_WAYPOINT_MARKER ? MAX_NUM_WAYPOINT_MARKER : reward);
    }
}
