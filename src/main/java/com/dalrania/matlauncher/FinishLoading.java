package com.dalrania.matlauncher;

class FinishLoading implements Runnable { //FinishLoading use ui handler
    final LoadingTask task;

    FinishLoading(LoadingTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A splash whose view was recreated has nothing to close; its new view's task finishes.
        if (task.fragment.getContext() == null)
            return;
        // The flag is set before the activity call, so it is already true while that call runs.
        LauncherUtils.updating = true;
        MainActivity activity = ((MainActivity)task.fragment.getContext());
        activity.callSuperOnBackPressed();
    }
}
