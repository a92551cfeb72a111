/*
 * Finishes a panel's slide-out: when the animation ends, the panel is set invisible so it stays
 * hidden once the animation stops drawing it, while the start and repeat callbacks do nothing.
 */
package hi.gg.lemon;

import android.view.View;
import android.view.animation.Animation;

class PanelHideListener implements Animation.AnimationListener{

    final TakePictureActivity activity;
    final View panel;
    PanelHideListener(TakePictureActivity activity, View panel){
        this.activity = activity;
        this.panel = panel;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        panel.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
