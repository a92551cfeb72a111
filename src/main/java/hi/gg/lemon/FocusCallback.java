/*
 * Autofocus callback. After a focus pass succeeds, it switches the camera to continuous-picture
 * focus and records in the renderer's autoFocus flag whether that worked.
 */
package hi.gg.lemon;

import android.hardware.Camera;

class FocusCallback implements Camera.AutoFocusCallback {

    final CameraRenderer renderer;

    FocusCallback(CameraRenderer renderer){
        this.renderer = renderer;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (success) {
            try {
                renderer.autoFocus = true;
                Camera.Parameters p = camera.getParameters();
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
                camera.cancelAutoFocus();
            } catch (Exception e) {
                renderer.autoFocus = false;
            }
        }
    }
}
