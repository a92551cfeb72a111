package hi.gg.lemon;

class ShowDialogTask implements Runnable{

    final VersionCheckThread checkThread;
    ShowDialogTask(VersionCheckThread checkThread) {
        this.checkThread = checkThread;
    }

    @Override
    public void run() {
        checkThread.activity.showUpdateDialog();
    }
}
