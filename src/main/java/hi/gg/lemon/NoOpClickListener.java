/*
 * Click listener that ignores every click; the activity attaches it to the GL view.
 */
package hi.gg.lemon;

import android.view.View;

class NoOpClickListener implements View.OnClickListener{

    final TakePictureActivity activity;
    NoOpClickListener(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {

    }
}
