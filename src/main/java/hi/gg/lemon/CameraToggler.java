/*
 * Switches the preview between the front and back cameras when the activity's handler runs it. The
 * GL view is paused while the renderer's facing changes and is redrawn afterwards.
 */
package hi.gg.lemon;

import android.hardware.Camera;

class CameraToggler implements Runnable{

    final TakePictureActivity activity;
    CameraToggler(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.glView.onPause();
        // On the last tab, a click on tab 0 is sent through the activity first, so selectedTab and
        // the preset go back to the first effect before the switch.
        if(activity.selectedTab == activity.tabViews.length - 1){
            activity.onClick(activity.tabViews[0]);
        }
        // flipped starts true in the activity, so the first toggle selects the front camera.
        if(activity.flipped){
            activity.renderer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        }else {
            activity.renderer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        activity.flipped = !activity.flipped;
        activity.glView.onResume();
        activity.glView.invalidate();
    }
}
