/*
 * Fetches a fragment shader from the server on a background thread and gives it to the renderer.
 * The updating flag stays true during the fetch.
 */
package hi.gg.lemon;

class ServerSyncThread extends Thread{

    final TakePictureActivity activity;
    ServerSyncThread(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updating = true;
        String shader = activity.fetchFromServer(activity.lemonPath);

        if(shader != null){
            activity.renderer.setFragmentShader(shader);
        }
        activity.updating = false;
    }
}
