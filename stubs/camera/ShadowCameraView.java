/*
 * Stand-in for the device camera behind com.otaliastudios.cameraview.CameraView (used by WDWCamera) under
 * Robolectric, which has no camera: open() finds no device to start, and takePicture() hands the JPEG set in
 * nextPicture to the view's listeners through the view's own callbacks, as a taken picture arrives.
 */
package camera;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.controls.PictureFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

@Implements(CameraView.class)
public class ShadowCameraView extends ShadowViewGroup {
    /** the JPEG the camera takes next */
    public static byte[] nextPicture;

    @RealObject
    private CameraView real;

    @Implementation
    protected void open() {
    }

    @Implementation
    protected void takePicture() throws Exception {
        Constructor<PictureResult.Stub> c = PictureResult.Stub.class.getDeclaredConstructor();
        c.setAccessible(true);
        PictureResult.Stub stub = c.newInstance();
        stub.data = nextPicture;
        stub.format = PictureFormat.JPEG;
        Field callbacks = CameraView.class.getDeclaredField("mCameraCallbacks");
        callbacks.setAccessible(true);
        Object cb = callbacks.get(real);
        cb.getClass().getMethod("dispatchOnPictureTaken", PictureResult.Stub.class).invoke(cb, stub);
    }
}
