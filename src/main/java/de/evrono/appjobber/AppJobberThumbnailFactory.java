package de.evrono.appjobber;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * @brief class which loads and stores the thumbnails and/or full images
 */
public class AppJobberThumbnailFactory {

    private final Map<Integer, Bitmap> thumbs;
    private Activity ctx;
    private int screenWidth;

    public AppJobberThumbnailFactory(Activity ctx) {
        super();
        thumbs = new HashMap<>();
        screenWidth = -1;
        this.ctx = ctx;
    }

    /**
     * @brief builds the thumbnail file for the given file
     *
     * @param thumbFile the original file with unknown extension
     * @return the thumb file, whether it exists or not
     */
    public static File getThumbFile(File thumbFile) {

        File root = AppJobberApp.getStorageDir(AppJobberApp.FS_INTERNAL);
        String name = thumbFile.getName();
        // check if it is a filename witch extension
        int extLocation = name.lastIndexOf('.');
        if (extLocation >= 0) {
            String fileName = name.substring(0, extLocation);
            String fileExtension = name.substring(extLocation);
            thumbFile = new File(root, fileName + "_thumb" + fileExtension);
        } else {
            thumbFile = new File(name + "thumb");
        }
        return thumbFile;
    }

    /**
     * @brief gets a thumbnail of an file specified with the file reference
     *
     * if no thumbnail exists a new thumbnail with the min size is created and stored
     * @param file the file which has to have the thumbnail
     * @param cacheKey the key for caching
     * @return the thumbnail or null if something went wrong
     *
     */
    public Bitmap getThumbNail(File file, int cacheKey) {
        Bitmap loaded = null;

        if (thumbs.containsKey(cacheKey)) {
            loaded = thumbs.get(cacheKey);
        } else {
            File thumb = getThumbFile(file);

            if (!thumb.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = getMinScale(file.getAbsolutePath());
                options.inJustDecodeBounds = false;
                while (loaded == null && options.inSampleSize <= 64) {
                    try {
                        loaded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        if (loaded == null) {
                            // not decodable, retrying would not help
                            break;
                        }
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize <<= 1;
                    }
                }
                if (loaded == null) {
                    return null;
                }

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(thumb);
                    loaded.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException ignore) {
                    Log.d("appjobber", "thumbnail could not be written.");
                    // if not thats ok as well.
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                loaded = BitmapFactory.decodeFile(thumb.getAbsolutePath());
            }
            thumbs.put(cacheKey,loaded);
        }
        return loaded;
    }

    /**
     * @brief gets the screen width
     * @return the screen width in pixel
     */
    private int getScreenWidth() {
        if (screenWidth < 0) {
            Display display = ctx.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        }
        return screenWidth;
    }

    /**
     * @brief calculates the min scale size
     *
     * just a optimized way to load and store image as thumbnails
     *
     * @param filePathName the name of the file for which the scale size has to be calc
     * @return the sample size, a power of two
     */
    private int getMinScale(String filePathName) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePathName, options);

        int i = 0;
        int s = Math.max(options.outHeight, options.outWidth);

        while ( (s>>i) > (getScreenWidth()/4)) {
            i++;
        }
        return 1<<i;
    }

    /**
     * @brief deletes a thumbnail
     *
     * the thumbnail will be deleted if it exists or nothing will be done if it did not exist.
     *
     * @param file the original file
     * @param cacheId the key
     */
    public void delete(File file, int cacheId) {
        File thumbFile = getThumbFile(file);
        if (thumbFile.exists()) {
            thumbFile.delete();
        }
        thumbs.remove(cacheId);
    }
}
