package com.dalrania.matlauncher;

class ProgressUpdater implements Runnable { //Update progressbar use ui handler
    final LoadingTask task; //Default loading task
    ProgressUpdater(LoadingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Reads progress at run time, so it may show a later value than when it was posted.
        task.progressBar.setProgress(task.fragment.progress); //Update progress
    }
}
