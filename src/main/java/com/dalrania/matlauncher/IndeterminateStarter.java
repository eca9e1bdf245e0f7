package com.dalrania.matlauncher;

class IndeterminateStarter implements Runnable { //Make progressbar looping use ui handler
    final LoadingTask task;

    IndeterminateStarter(LoadingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // This is posted on every wait poll, so it runs many times.
        task.progressBar.setIndeterminate(true);
    }
}
