/*
 * Cancel button of the update dialog; it only dismisses the dialog and leaves the version fields
 * as they are.
 */
package hi.gg.lemon;

import android.content.DialogInterface;

class UpdateCancelListener implements  DialogInterface.OnClickListener{
    final TakePictureActivity activity;
    UpdateCancelListener(TakePictureActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
