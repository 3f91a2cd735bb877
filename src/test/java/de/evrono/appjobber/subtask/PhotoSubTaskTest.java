package de.evrono.appjobber.subtask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import camera.ShadowCameraView;
import de.evrono.appjobber.AppJobberApp;
import de.evrono.appjobber.R;
import de.evrono.appjobber.model.PhotosSubTask;
import de.evrono.appjobber.model.PictureDoc;
import de.evrono.appjobber.subtask.photo.PhotoSubTaskActivity;
import de.evrono.appjobber.subtask.photo.PhotoSubTaskAttributeActivity;
import de.evrono.appjobber.subtask.photo.WDWCamera;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoSubTaskTest extends SubtaskTestBase {

    static byte[] jpeg(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** takes a photo in the camera screen PhotoSubTaskActivity started, and hands its result back */
    static void takePhoto(PhotoSubTaskActivity photos) throws Exception {
        photos.findViewById(R.id.take_photo).performClick();
        Intent cameraIntent = startedForResult(photos);
        assertEquals(WDWCamera.class.getName(), cameraIntent.getComponent().getClassName());
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        WDWCamera camera = Robolectric.buildActivity(WDWCamera.class, cameraIntent).setup().get();
        assertEquals(View.GONE, camera.findViewById(R.id.review_container).getVisibility());
        ShadowCameraView.nextPicture = jpeg(640, 480);
        camera.findViewById(R.id.shutter_button).performClick();
        idle();
        assertEquals(View.VISIBLE, camera.findViewById(R.id.review_container).getVisibility());
        camera.findViewById(R.id.button_continue).performClick();
        returnResult(photos, camera);
    }

    @Test
    public void cameraWithAttributesAndGalleryCompleteTheJob() throws Exception {
        startJob(102);
        PhotoSubTaskActivity photos = launch(subtaskIntent(PhotoSubTaskActivity.class, 1));
        assertEquals("0 von 2 Fotos", text(photos, R.id.status_text));

        takePhoto(photos);
        PhotoSubTaskAttributeActivity attributes = launch(startedForResult(photos));
        ViewGroup list = attributes.findViewById(R.id.attribute_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof ViewGroup) {
                ((RadioButton) ((ViewGroup) v).getChildAt(1)).performClick();
            } else if (v instanceof EditText) {
                ((EditText) v).setText(((EditText) v).getInputType() == 4098 ? "3" : "Sommerplakat");
            }
        }
        attributes.findViewById(R.id.save_button).performClick();
        returnResult(photos, attributes);

        PhotosSubTask stored = stored(1);
        assertEquals(1, stored.getDonePoints());
        PictureDoc doc = stored.getPictureDocs().get(0);
        assertTrue(doc.getFile().length() > 0);
        assertEquals("right", doc.getAttributes().get("side").getStringResult());
        assertEquals(Integer.valueOf(3), doc.getAttributes().get("posters").getIntResult());
        assertEquals("Sommerplakat", doc.getAttributes().get("note").getStringResult());
        assertEquals("1 von 2 Fotos", text(photos, R.id.status_text));

        photos.findViewById(R.id.from_gallery).performClick();
        Intent gallery = startedForResult(photos);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        Uri picked = Uri.parse("content://media/external/images/7");
        shadowOf(AppJobberApp.get().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(800, 600)));
        shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
        waitFor("the gallery photo", () -> text(photos, R.id.status_text).startsWith("2"));
        assertEquals("Fotos erledigt", photos.getSupportActionBar().getTitle().toString());
        assertTrue(((PhotosSubTask) stored(1)).isCompleted());
    }
}
