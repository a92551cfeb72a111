/*
 * Hides the effect panel after IDLE_TIME milliseconds without interaction: each run either posts
 * itself again for the rest of the idle time or starts the slide-out, and stops the chain once the
 * panel is no longer visible.
 */
package hi.gg.lemon;

import android.view.View;

class PanelHider implements Runnable{

    static final long IDLE_TIME = 3000;

    final TakePictureActivity activity;
    PanelHider(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public void run() {
        if(activity.effectPanel.getVisibility() != View.VISIBLE){
            return;
        }
        long idle = System.currentTimeMillis() - activity.lastInteractionTime;
        if(idle < IDLE_TIME){
            // With 2000 ms idle, it runs again after 1000 ms, which is when the full 3000 ms would
            // have passed.
            activity.handler.postDelayed(this, IDLE_TIME - idle);
        }else {
            activity.slideOutAnimation.setAnimationListener(new PanelHideListener(activity, activity.effectPanel));
            activity.effectPanel.startAnimation(activity.slideOutAnimation);
        }
    }
}
