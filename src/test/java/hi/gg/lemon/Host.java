package hi.gg.lemon;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

/** The host's part for tests and the start example: the cameras, the launch and the GL thread. */
final class Host {

    /**
     * Camera 0 faces back and 1 front; storage is mounted so the app can write pictures.
     */
    static ActivityController<TakePictureActivity> controller() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Robolectric.buildActivity(TakePictureActivity.class);
    }

    static TakePictureActivity launch() {
        return controller().setup().get();
    }

    /** What the GL thread does when the window's surface comes: a phone-sized portrait surface. */
    static void createSurface(TakePictureActivity activity) {
        activity.renderer.onSurfaceCreated(null, null);
        activity.renderer.onSurfaceChanged(null, 1080, 1920);
    }

    /** A camera frame arrives and the GL thread draws it. */
    static void drawFrame(TakePictureActivity activity) {
        activity.renderer.onFrameAvailable(null);
        activity.renderer.onDrawFrame(null);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger taps the preview there. */
    static void tap(TakePictureActivity activity, float x, float y) {
        // Down and up at one spot 50 ms apart, so GestureDetector reports a single tap.
        long now = SystemClock.uptimeMillis();
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.glView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Clicks the view that shows this text, as a person would. */
    static void click(TakePictureActivity activity, String text) {
        // Throws NullPointerException when no visible view shows the text.
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    private static View withText(View view, String text) {
        // A hidden view hides its children too, so only what a person could see gets clicked.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Children are searched in order, depth first; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for every running thread of that class, such as the app's network threads. */
    static void join(Class<? extends Thread> type) throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (type.isInstance(thread)) {
                // Waits at most 20 s per thread; one still running after that is left running.
                thread.join(20000);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks at the owner's own class only, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }
}
