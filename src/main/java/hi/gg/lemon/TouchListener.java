/*
 * Touch handler for the GL view. It stores each event in the activity, writes the touch
 * coordinates into paramsA[0] and paramsA[1] on the last tab, and passes the event to the gesture
 * detector.
 */
package hi.gg.lemon;

import android.view.MotionEvent;
import android.view.View;

class TouchListener implements View.OnTouchListener{

    final TakePictureActivity activity;
    TouchListener(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        activity.touchEvent = motionEvent;
        if(activity.selectedTab == activity.tabViews.length - 1){ // last tab: pass the touch position
            float x = 0,y = 0;
            if(activity.touchEvent != null){
                x = activity.touchEvent.getX();
                y = activity.touchEvent.getY();
            }
            activity.paramsA[0] = x;
            activity.paramsA[1] = y;
        }
        activity.gestureDetector.onTouchEvent(motionEvent);
        // Returning true consumes every touch, so the view receives the rest of each gesture.
        return true;
    }
}
