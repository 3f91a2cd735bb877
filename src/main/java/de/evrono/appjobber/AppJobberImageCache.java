/*
 * Keeps a process-wide map from image URL to a file name in the app cache directory. The map is
 * persisted in shared preferences as "url|file" strings under "imagecache". initialize, called
 * from AppJobberApp.onCreate, creates the singleton and merges the stored entries, and get()
 * throws until then. getImage serves from the cached file or downloads on the calling thread,
 * while preloadTask does the same work in the background through LoadImageTask. File names come
 * from the URL's hashCode, stepping upward past names already taken.
 */
package de.evrono.appjobber;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.QuestionSubTask;
import de.evrono.appjobber.model.SenseTaskLong;
import de.evrono.appjobber.model.SubTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AppJobberImageCache {

    private static AppJobberImageCache instance;
    /**
     * A ConcurrentHashMap lets doInBackground read the map while the main thread writes to it. It
     * rejects null keys and values.
     */
    private Map<String, String> mCachedFilePaths;

    private AppJobberImageCache() {
        mCachedFilePaths = new ConcurrentHashMap<>();
    }

    /**
     * Repeated calls reuse the instance and merge the stored entries again. Entries already in
     * memory are kept.
     */
    static void initialize(Context c) {
        if (instance == null) {
            instance = new AppJobberImageCache();
        }
        instance.loadEntriesFromPrefs(c);
    }

    private void loadEntriesFromPrefs(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(AppJobberApp.TAG, Context.MODE_PRIVATE);
        Set<String> stringSet = prefs.getStringSet("imagecache", null);
        if (stringSet != null) {
            for (String s : stringSet) {
                // The pipe is escaped because split takes a regex. Strings without a pipe are
                // skipped, and parts after the second are ignored.
                String[] split = s.split("\\|");
                if (split.length >= 2) {
                    mCachedFilePaths.put(split[0], split[1]);
                }
            }
        }
    }

    /**
     * Rewrites the whole set from the current map each time. apply() writes it asynchronously.
     */
    public void save(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(AppJobberApp.TAG, Context.MODE_PRIVATE);
        Set<String> mappings = new HashSet<>();
        for (String key : mCachedFilePaths.keySet()) {
            String val = mCachedFilePaths.get(key);
            mappings.add(key + "|" + val);
        }
        prefs.edit().putStringSet("imagecache", mappings).apply();
    }

    public static AppJobberImageCache get() {
        if (instance == null)
            throw new RuntimeException("AppJobberImageCache not initialized");
        return instance;
    }

    /**
     * Returns the Bitmap for the given image URL, from the cache or freshly downloaded.
     */
    public Bitmap getImage(String imgPath, Context context) {
        if (context == null) {
            return null;
        }
        try {
            // A mapping whose file has vanished is dropped. The recursive call then takes the
            // download branch once, since the key is gone.
            if (mCachedFilePaths.containsKey(imgPath)) {
                File check_file = new File(context.getCacheDir(), mCachedFilePaths.get(imgPath));
                if (check_file.exists()) {
                    return BitmapFactory.decodeFile(check_file.toString());
                }
                mCachedFilePaths.remove(imgPath);
                return getImage(imgPath, context);
            } else {
                // The name is chosen before downloading, so a failed download or save leaves
                // neither a file nor a mapping.
                String fileName = getFileViaHash(imgPath, context);
                Bitmap pic = downloadImage(imgPath);
                File file = new File(context.getCacheDir(), fileName);
                if (pic != null && saveImage(pic, file)) {
                    mCachedFilePaths.put(imgPath, fileName);
                    save(context);
                    return pic;
                }
            }
        } catch (OutOfMemoryError oom) {

        }
        return null;
    }

    void preloadTask(SenseTaskLong task, Context c) {
        // Each non-empty picture URL of photo and question subtasks gets its own background task.
        // Already cached files are skipped inside that task.
        for (SubTask subTask : task.getSubtasks("")) {
            if (subTask instanceof PhotosSubTask) {
                PhotosSubTask photosSubTask = (PhotosSubTask) subTask;
                if (photosSubTask.getPictureUrl() != null && !"".equals(photosSubTask.getPictureUrl())) {
                    new LoadImageTask(c).execute(photosSubTask.getPictureUrl());
                }
            }
            if (subTask instanceof QuestionSubTask) {
                QuestionSubTask questionSubTask = (QuestionSubTask) subTask;
                if (questionSubTask.getPictureUrl() != null && !"".equals(questionSubTask.getPictureUrl())) {
                    new LoadImageTask(c).execute(questionSubTask.getPictureUrl());
                }
            }
        }
    }

    private String getFileViaHash(String path, Context context) {
        String fileName = null;
        boolean checkFileName = false;
        // Example: hashCode 123 tries cacheImage123.jpg, then cacheImage124.jpg if that exists,
        // and so on. A negative hash gives a name with a minus sign.
        int hashCode = path.hashCode();
        while (!checkFileName) {
            fileName = "cacheImage" + hashCode + ".jpg";
            File file = new File(context.getCacheDir(), fileName);
            if (!file.exists()) {
                checkFileName = true;
            }
            hashCode++;
        }
        return fileName;
    }

    private Bitmap downloadImage(String imgPath) {
        Bitmap pic = null;
        InputStream in;
        try {
            // Parsing as a URI and converting with toASCIIString percent-encodes non-ASCII
            // characters before the URL is opened.
            URI url = new URI(imgPath);
            URL imgURL = new URL(url.toASCIIString());
            HttpURLConnection myConnection = (HttpURLConnection) imgURL.openConnection();
            myConnection.connect();
            in = myConnection.getInputStream();
            try {
                pic = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
                myConnection.disconnect();
            }
        } catch (IOException | URISyntaxException e) {
            e.printStackTrace();
        }
        return pic;
    }

    private boolean saveImage(Bitmap pic, File file) {
        if (pic != null) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Written as JPEG at quality 100. The method reports success whenever no
                // IOException occurred, because the result of compress is not checked.
                pic.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (IOException e) {
                return false;
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Loads an Image and saves it to the cache file
     */
    private class LoadImageTask extends AsyncTask<String, Void, String> {

        /**
         * A weak reference keeps the task from holding the context alive. doInBackground and
         * onPostExecute check it for null before use.
         */
        private WeakReference<Context> context;
        private String fileName;
        private File cacheFile;
        private String orig_url;

        LoadImageTask(Context context) {
            this.context = new WeakReference<>(context);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            File mainCacheDir = this.context.get().getCacheDir();
            if (!mainCacheDir.exists()) {
                mainCacheDir.mkdirs();
            }

        }

        @Override
        protected String doInBackground(String... param) {
            String url = param[0];
            orig_url = url;
            // Skips the download only when the mapping exists and its file is still present.
            // Otherwise it downloads under a fresh name.
            if (mCachedFilePaths.containsKey(url)) {
                String filename = mCachedFilePaths.get(url);
                if (context.get() != null && filename != null) {
                    File f = new File(context.get().getCacheDir(), filename);
                    if (f.exists()) {
                        // already cached
                        return null;
                    }
                }
            }
            if (this.context.get() == null) return null;
            fileName = getFileViaHash(url, this.context.get()); // get a Hash for new file name
            cacheFile = new File(context.get().getCacheDir(), fileName);// define new cache file to store
            Bitmap myBitmap = downloadImage(url); // downloading images and save to cache file
            if (saveImage(myBitmap, cacheFile)) {
                return fileName;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                if (this.context.get() == null) return;
                // The mapping is recorded on the main thread only after a successful save, then
                // persisted.
                mCachedFilePaths.put(orig_url, result);
                AppJobberImageCache.this.save(this.context.get());
            }
        }
    }
}
