/*
 * Turns a single tap on the view it listens to into a call that shows the activity's effect panel,
 * and returns true so the tap counts as handled.
 */
package hi.gg.lemon;

import android.view.GestureDetector;
import android.view.MotionEvent;

class GestureListener extends GestureDetector.SimpleOnGestureListener{

    final TakePictureActivity activity;
    GestureListener(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        activity.showEffectPanel();
        return true;
    }
}
