/*
 * Runs on a background thread started by SplashFragment and steps the fragment's progress counter
 * up to 1000, one step per 5 ms, posting a ProgressUpdater to the fragment's handler after each
 * step so the bar changes on the UI thread. It then polls the static serversLoaded and
 * permissionGranted flags every 100 ms, posting IndeterminateStarter on each pass, and posts
 * FinishLoading once both are true.
 */
package com.dalrania.matlauncher;

import android.widget.ProgressBar;

class LoadingTask implements Runnable {
    final SplashFragment fragment; //Fragment
    final ProgressBar progressBar; //Loading progressbar

    LoadingTask(SplashFragment fragment, ProgressBar progressBar) {
        this.fragment = fragment;
        this.progressBar = progressBar;
    }
    @Override
    public void run() {

        // From a fresh fragment (progress 0) this takes at least 1000 × 5 ms, about 5 seconds.
        while(fragment.progress < 1000) { //Normal loading
            fragment.progress ++;
            try { //Wait
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            fragment.handler.post(new ProgressUpdater(this));
        }
        try { //Wait for load all data
            Thread.sleep(200);
            while(!SplashFragment.serversLoaded || !SplashFragment.permissionGranted) { //if servers not loaded yet
                fragment.handler.post(new IndeterminateStarter(this)); //Start looping
                try { //Wait
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupt during the 200 ms pause lands here and runs the same wait for both
            // flags.
            while(!SplashFragment.serversLoaded || !SplashFragment.permissionGranted) { //if servers not loaded yet
                fragment.handler.post(new IndeterminateStarter(this)); //Start looping
                try { //Wait
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
        fragment.handler.post(new FinishLoading(this));
    }
}
