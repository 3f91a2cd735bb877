/*
 * Shows one photo full screen, from a local file, from a list of pictures the user can swipe
 * through, or from a URL, and reports the user's choice back to the caller through result codes.
 * onCreate reads the intent extras into fields (file, URL, picture list, index, edit flags,
 * attributes) and then calls updateUI. updateUI decodes a downsampled, EXIF-upright bitmap, wires
 * the swipe, rotate, delete and edit controls, and prints the attribute text. URL images are
 * fetched off the UI thread by LoadImageTask. The rotate button only turns the view; SaveImageTask
 * later writes that angle, plus the EXIF turn, into the file.
 */
package de.evrono.appjobber.subtask.photo;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;

import com.github.chrisbanes.photoview.PhotoView;

import de.evrono.appjobber.R;
import de.evrono.appjobber.helper.OnSwipeTouchListener;
import de.evrono.appjobber.model.PhotoAttribute;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.model.QuestionSubTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;

/**
 * this class shows an image from the local file.
 * you can
 * A) directly open the file via the file form {@link #KEY_FILEPATH}
 * B) scroll through a collection of pictures defined by {@link #KEY_PICTURES} and {@link #KEY_FIRSTINDEX}
 * C) just load an URL (with and indeterminate progress bar)
 *
 */
public class ShowPhoto extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result codes returned to the caller. When a picture list is present, every code except
     * RESULT_CANCELED comes back on the launching intent with KEY_PICTURE_ID added, so the caller
     * can tell which picture the action applies to.
     */
    public static final int RESULT_DELETE = 666;
    public static final int RESULT_NEW_POS = 777;
    public static final int RESULT_NEW_ATTRIBUTES = 888;
    public static final int RESULT_PHOTO_ROTATED = 147;

    public static final String KEY_FILEPATH = "de.evrono.appjobber.filepath";      // the complete absolute filepath, if not found error toast and cancel
    public static final String KEY_IS_URL = "de.evrono.appjobber.isurl";           // source is URL, therefore the {@link #KEY_FILEPATH} contains the URL as a String
    public static final String KEY_PICTURE_ID = "de.evrono.appjobber.pictureid";   // if the image gets deleted or the location edited in the PictureDoc - give it back as a result
    public static final String KEY_FIRSTINDEX = "de.evrono.appjobber.firstindex";  // Int: [Optional] > if {@link #KEY_PICTURES} is set, you can start the swipe navigation with an offset index. This overrides the {@link #KEY_FILEPATH}
    public static final String KEY_PICTURES = "de.evrono.appjobber.pictures";      // [Optional]  > {@link List<PictureDoc>} Serializable, if set you can swipe through the pictures
    public static final String KEY_SHOW_EDIT = "de.evrono.appjobber.showedit";     // shows the edit button
    public static final String KEY_EDIT_POS = "de.evrono.appjobber.editpos";       // allow editing the location
    public static final String KEY_EDIT_ATTS = "de.evrono.appjobber.editatts";     // show and allow editing the attributes of the picture

    /**
     * The local file being shown. It is null in URL mode, and it is replaced on every swipe.
     */
    private File imgFile = null;
    /**
     * Only set in URL mode. updateUI falls back to it when imgFile is null or missing.
     */
    private String url;
    /**
     * Its rotation property holds the user's pending turn, which SaveImageTask reads back.
     */
    private PhotoView imageView;

    private boolean mShowEdit = false;
    private boolean mEditPosition = false;
    private boolean mEditAttributes = false;

    /**
     * Set by the rotate button. It enables the save menu item and decides whether choosing save
     * runs SaveImageTask or simply leaves with RESULT_CANCELED.
     */
    private boolean mIsRotated = false;
    // the EXIF orientation the shown bitmap was turned by
    private int mExifRotation = 0;

    /**
     * Attributes of the current picture. They are filled only when a picture list is given and
     * attribute editing is allowed; otherwise this stays null and no attribute text is shown.
     */
    private Collection<PhotoAttribute> mAttributes = null;

    /**
     * Index into mPictures. It must lie within the list bounds, because every get on the list uses
     * it unchecked.
     */
    private int mCurrentIndex;
    private List<PictureDoc> mPictures;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_photo_activity);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Enable the Up button
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // With no extras at all, imgFile and url both stay null, so updateUI shows the "not
        // loaded" toast and finishes.
        Bundle b = getIntent().getExtras();

        imgFile = null;
        if (b != null) {
            mCurrentIndex = b.getInt(KEY_FIRSTINDEX, 0);
            mShowEdit = b.getBoolean(KEY_SHOW_EDIT, false);
            mEditPosition = b.getBoolean(KEY_EDIT_POS, false);
            mEditAttributes = b.getBoolean(KEY_EDIT_ATTS, false);

            // A picture list takes precedence over KEY_FILEPATH for local files: the file comes
            // from the entry at mCurrentIndex.
            if (b.containsKey(KEY_PICTURES)) { // we have a set of pictures to go through
                mPictures = (List<PictureDoc>) b.getSerializable(KEY_PICTURES);
            }

            if (mPictures != null && mEditAttributes) {
                // The attribute map's values are shown in the map's own iteration order.
                mAttributes = mPictures.get(mCurrentIndex).getAttributes() == null ? null : mPictures.get(mCurrentIndex).getAttributes().values();
            }
            // only show the resultbutton on local Filepath

            if (b.getBoolean(KEY_IS_URL, false)) {
                // read the complete filepath from the key
                url = b.getString(KEY_FILEPATH);
                // no resultbuttons for URL download
                View buttonBar = findViewById(R.id.buttonBar);
                // In URL mode there is nothing local to delete, edit or rotate-save, so the whole
                // button bar is hidden.
                if (buttonBar != null) {
                    buttonBar.setVisibility(View.GONE);
                }
                imgFile = null;

            } else {
                if (mPictures != null) {
                    imgFile = new File(mPictures.get(mCurrentIndex).getFile().getAbsolutePath());
                } else {
                    // A missing path gives new File(""), which does not exist, so updateUI takes
                    // its "not loaded" branch.
                    imgFile = new File(b.getString(KEY_FILEPATH, ""));
                }
            }
        }

        // Passing true attaches the swipe listener once. Swipe handlers call updateUI(false),
        // because the existing listener reads the fields and keeps working.
        updateUI(true);
    }

    /**
     * Renders whatever imgFile or url currently points to. It chooses among three branches: an
     * existing local file, a URL, or neither, in which case it toasts and finishes with
     * RESULT_CANCELED. The attribute text is refreshed afterwards in every case.
     */
    private void updateUI(boolean useTouchListener) {
        Bitmap reviewBitmap = null;
        if (imgFile != null && imgFile.exists()) {

            int sizeFactor = 1;
            int reqWidth = 800;
            int reqHeight = 800;
            int rotation = 0;
            BitmapFactory.Options options = new BitmapFactory.Options();

            // First pass reads only the dimensions, so no pixel memory is allocated yet.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
            int picWidth = options.outWidth;
            int picHeight = options.outHeight;

            // Halves the size until both sides fit in 800. For example, 3000x2000 becomes
            // 1500x1000 at factor 2, then 750x500 at factor 4, so it decodes at a quarter of each
            // side.
            while (picWidth > reqWidth || picHeight > reqHeight) {
                picWidth >>= 1;
                picHeight >>= 1;
                sizeFactor <<= 1;
            }

            options.inJustDecodeBounds = false;
            options.inSampleSize = sizeFactor;


            try {
                ExifInterface exif = new ExifInterface(imgFile.getAbsolutePath());
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);

                // Only the three pure rotations are handled. Mirrored or unreadable orientations
                // leave rotation at 0 and show the image as stored.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotation = 270;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotation = 180;
                        break;
                }
            } catch (IOException e) {
            }
            // Remembered because the bitmap shown is already turned upright, while the file on
            // disk is not; SaveImageTask adds this back.
            mExifRotation = rotation;

            // Retries with double the sample size after each OutOfMemoryError. For example 4, 8,
            // 16, 32, 64, then it stops with reviewBitmap still null.
            while (reviewBitmap == null && options.inSampleSize <= 64) {
                try {
                    reviewBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath(), options);
                    if (rotation != 0) {
                        Matrix mat = new Matrix();
                        mat.postRotate(rotation);
                        // Bakes the EXIF turn into the displayed bitmap, so the view's own
                        // rotation starts at 0 for the user.
                        reviewBitmap = Bitmap.createBitmap(reviewBitmap, 0, 0, reviewBitmap.getWidth(), reviewBitmap.getHeight(), mat, false);
                    }

                } catch (OutOfMemoryError e) {
                    // try again with a smaller scale
                    options.inSampleSize <<= 1;
                    reviewBitmap = null;
                }
            }

            if (reviewBitmap == null) { // something was wrong....
                Log.e("onPictureTaken", "could not find scale to compute reviewBitmap without memory error");
                Toast.makeText(this, R.string.camera_error_runtime_exception_message, Toast.LENGTH_LONG).show();
                setResult(RESULT_CANCELED);
                finish();
            }

            // Fetched again on each call, and the rotate handler and SaveImageTask both use this
            // field.
            imageView = findViewById(R.id.imageview);

            if (imageView != null) {
                imageView.setImageBitmap(reviewBitmap);
                // Set onTouchListener
                if (mPictures != null && useTouchListener) {
                    imageView.setOnTouchListener(new OnSwipeTouchListener(this) {
                        @Override
                        public void onSwipeRight() {
                            // Steps back and wraps from the first picture to the last. For
                            // example, with 5 pictures, index 0 becomes (0 + 5 - 1) % 5 = 4.
                            mCurrentIndex = (mCurrentIndex + mPictures.size() - 1) % mPictures.size();
                            imgFile = new File(mPictures.get(mCurrentIndex).getFile().getAbsolutePath());
                            if (mPictures != null && mEditAttributes) {
                                mAttributes = mPictures.get(mCurrentIndex).getAttributes() == null ? null : mPictures.get(mCurrentIndex).getAttributes().values();
                            }
                            updateUI(false);

                        }

                        @Override
                        public void onSwipeDown() {
                        }

                        @Override
                        public void onSwipeUp() {
                        }

                        @Override
                        public void onSwipeLeft() {
                            // Steps forward and wraps. For example, with 5 pictures, index 4
                            // becomes 5 % 5 = 0.
                            mCurrentIndex = ++mCurrentIndex % mPictures.size();
                            imgFile = new File(mPictures.get(mCurrentIndex).getFile().getAbsolutePath());
                            if (mPictures != null && mEditAttributes) {
                                mAttributes = mPictures.get(mCurrentIndex).getAttributes() == null ? null : mPictures.get(mCurrentIndex).getAttributes().values();
                            }
                            updateUI(false);

                        }
                    });
                 // set the onTouchListener for swiping.
                }
            }
            // handle rotate
            findViewById(R.id.rotate_button).setOnClickListener(this);
            // handle delete button
            View deleteButton = findViewById(R.id.delete_button);
            // Delete only reports RESULT_DELETE; removing the file is left to the caller.
            if (deleteButton != null) {
                deleteButton.setOnClickListener((view) -> {
                    if (mPictures != null) {
                        setResult(RESULT_DELETE, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
                    } else {
                        setResult(RESULT_DELETE, getIntent());
                    }
                    finish();
                });
            }

            // handle edit button
            View editButton = findViewById(R.id.edit_button);

            if (editButton != null) {
                // Hidden unless editing is both requested and allowed for at least one of position
                // or attributes.
                if (!(mShowEdit && (mEditPosition || mEditAttributes))) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setOnClickListener((view) -> {

                        // With only position editing allowed, it returns RESULT_NEW_POS directly.
                        // With only attribute editing, it returns RESULT_NEW_ATTRIBUTES. With
                        // both, a dialog lets the user pick.
                        if (!mEditAttributes) { // this dialog takes car of handling both, we only have to check the inverse

                            if (mPictures != null) {
                                setResult(RESULT_NEW_POS, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
                            } else {
                                setResult(RESULT_NEW_POS, getIntent());
                            }
                            finish();
                        } else if (!mEditPosition) {
                                if (mPictures != null) {
                                    setResult(RESULT_NEW_ATTRIBUTES, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
                                } else {
                                    setResult(RESULT_NEW_ATTRIBUTES, getIntent());
                                }
                            finish();
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(R.string.photo_edit_dialog_message)
                                    .setPositiveButton(R.string.photo_edit_dialog_position, (dialog, id) -> {
                                        if (mPictures != null) {
                                            setResult(RESULT_NEW_POS, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
                                        } else {
                                            setResult(RESULT_NEW_POS, getIntent());
                                        }
                                        finish();
                                    })
                                    .setNegativeButton(R.string.photo_edit_dialog_attributes, (dialog, id) -> {
                                        if (mPictures != null) {
                                            setResult(RESULT_NEW_ATTRIBUTES, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
                                        } else {
                                            setResult(RESULT_NEW_ATTRIBUTES, getIntent());
                                        }
                                        finish();
                                    });
                            builder.show();
                        }
                    });
                }
            }
        } else if (url != null) { // Try to load the URL
            // Loading runs asynchronously, so this returns at once and the attribute block below
            // still runs.
            new LoadImageTask().execute(url);
        } else { // ups, no photo easy thing, give Toast and quit
            Toast.makeText(this, R.string.show_image_not_loaded, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }

        // show the attributes
        if (mAttributes != null) {
            StringBuilder builder = new StringBuilder();
            for (PhotoAttribute pa : mAttributes) {
                builder.append(pa.text).append(": ");
                switch (pa.type) {
                    case "text":
                        builder.append(pa.getStringResult()).append("\n");
                        break;
                    case "options":
                        for (QuestionSubTask.Option option : pa.answers) {
                            if (option.id.equals(pa.getStringResult())) {
                                builder.append(option.text).append("\n");
                                break;
                            }
                        }
                        break;
                    case "number":
                        builder.append(pa.getIntResult()).append("\n");
                        break;
                    default: // bail
                }
            }
            // Removes the trailing line break so the text view has no empty last line.
            int lastLineBreak = builder.lastIndexOf("\n");
            if (lastLineBreak >= 0) {
                builder.delete(lastLineBreak, builder.length());
            }
            // The attribute view is made visible only here, so it remains in its layout state when
            // there are no attributes.
            findViewById(R.id.attribute_text).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.attribute_text)).setText(builder.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back, Up and save-without-rotation all leave through here with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_option, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable the "Save" button only after a rotation.
        menu.getItem(0).setEnabled(mIsRotated);
        // Save is removed for URL sources because there is no local file to overwrite. Item 0 is
        // expected to be that save item.
        if (getIntent().getBooleanExtra(KEY_IS_URL, false)) {
            menu.removeItem(R.id.save_options);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.save_options) {
            // Without a pending rotation there is nothing to write, so save behaves like back.
            if (mIsRotated) {
                new SaveImageTask().execute("");
            } else {
                onBackPressed();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rotate_button) {
            // Rotation accumulates on the view itself and cycles 0, 90, 180, 270, then back to 0,
            // because 360 is above 270.
            float rotation = this.imageView.getRotation();


            rotation = rotation + 90f;

            // Set this, to active save option
            this.mIsRotated = true;
            // Makes the system call onPrepareOptionsMenu again so the save item becomes enabled.
            // mIsRotated stays true even after the angle wraps back to 0.
            this.invalidateOptionsMenu();

            if (rotation > 270f) {
                rotation = 0f;
            }
            imageView.setRotation(rotation);
        }
    }

    /**
     * Returns a rotated copy with filtering. If memory runs out, it returns the source unchanged,
     * so the caller then gets an unrotated bitmap without any error.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap result = source;
        try {
            result = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            // keep the unrotated bitmap
        }
        return result;
    }

    /**
     * Downloads and decodes the URL image on a background thread. Its onPreExecute and
     * onPostExecute run on the UI thread to show and hide the progress bar.
     */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            View progressBar = ShowPhoto.this.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                // Only params[0] is used.
                URL url = new URL(params[0]);
                URLConnection connection = url.openConnection();
                InputStream in = connection.getInputStream();
                return BitmapFactory.decodeStream(in);
            } catch (OutOfMemoryError outOfMemoryError) {
                // On OutOfMemoryError it opens a new connection, since the first stream was partly
                // read. It then decodes at inSampleSize 4, that is a quarter of each side and a
                // sixteenth of the pixels.
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    URL url = new URL(params[0]);
                    URLConnection connection = url.openConnection();
                    InputStream in = connection.getInputStream();
                    return BitmapFactory.decodeStream(in, null, options);
                } catch (OutOfMemoryError | IOException e) {
                    Log.e("AppJobber.ShowImage", "error loading Image", e);
                    return null;
                }
            } catch (IOException e) {
                Log.e("AppJobber.ShowImage", "error loading Image", e);
                return null;
            }
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            View progressBar = findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // A null bitmap means both decode attempts failed or an IOException occurred. The
            // activity then finishes after a toast.
            if (result != null) {
                ImageView image = findViewById(R.id.imageview);
                if (image != null) {
                    image.setImageBitmap(result);
                }
            } else {
                Toast.makeText(ShowPhoto.this, R.string.show_image_not_loaded, Toast.LENGTH_SHORT).show();
                ShowPhoto.this.finish();
            }
        }
    }

    /**
     * Writes the user's rotation into the local file, then finishes with RESULT_PHOTO_ROTATED. The
     * progress spinner covers the work in the background.
     */
    private class SaveImageTask extends AsyncTask<String, Void, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(ShowPhoto.this);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

        }

        @Override
        protected Boolean doInBackground(String... params) {
            Bitmap bitmap;
            try {
                // Decoded at full resolution with no sample size, so the saved JPEG keeps the
                // original pixel dimensions.
                bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            } catch (OutOfMemoryError e) {
                return false;
            }
            if (bitmap == null) {
                return false;
            }

            // The file's pixels are still in their unturned state. The total angle is therefore
            // the view turn plus the EXIF turn; for example, 90 from the button plus 90 from EXIF
            // gives 180.
            float rotation = imageView.getRotation() + mExifRotation;
            bitmap = RotateBitmap(bitmap, rotation);
            // Then we only need to overwrite the old file again
            FileOutputStream out = null;
            try {
                // Overwrites the original file in place as a quality-90 JPEG.
                out = new FileOutputStream(imgFile.getAbsoluteFile());
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Dismissing can throw if the dialog's window is already gone, so this is guarded in
            // order to still reach setResult and finish.
            try {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A failed save only adds a toast. The activity still finishes with
            // RESULT_PHOTO_ROTATED below.
            if (!result) {
                Toast.makeText(ShowPhoto.this, R.string.error_photo_not_saved, Toast.LENGTH_SHORT).show();
            }
            // Result_photo_rotated
            if (mPictures != null) {
                setResult(RESULT_PHOTO_ROTATED, getIntent().putExtra(KEY_PICTURE_ID, mPictures.get(mCurrentIndex).getId()));
            } else {
                setResult(RESULT_PHOTO_ROTATED, getIntent());
            }
            finish();
        }
    }
}
