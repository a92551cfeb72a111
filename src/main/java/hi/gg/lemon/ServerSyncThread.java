package hi.gg.lemon;

class ServerSyncThread extends Thread{

    final TakePictureActivity activity;
    ServerSyncThread(TakePictureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.updating = true;
        String msg = activity.fetchVersionInfo(activity.lemonPath);

        if(msg != null){
            activity.renderer.setFragmentShader(msg);
        }
        activity.updating = false;
    }
}
