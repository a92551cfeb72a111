/*
 * Re-posts itself every 100 ms until the renderer has no pending work, then closes the progress
 * dialog and shows the bottom panel.
 */
package hi.gg.lemon;

import android.view.View;

class PreviewPoller implements Runnable{

    final TakePictureActivity activity;
    PreviewPoller(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.renderer.hasPendingWork()) {
            activity.handler.postDelayed(this, 100);
            return;
        }

        activity.dismissProgress();
        activity.bottomPanel.setVisibility(View.VISIBLE);
    }
}
