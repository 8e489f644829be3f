/*
 * Records one ad click off the caller's thread: run calls AdController.recordAdClick with the
 * controller, banner and ad it was given, while holding the shared controller's lock.
 */
package adon;

import com.vpon.adon.android.AdView;

final class AdClickTask implements Runnable {
    private AdController controller;

    private final AdView adView;
    private final AdResponse response;

    AdClickTask(AdController controller, AdView adView, AdResponse response) {
        this.controller = controller;
        this.adView = adView;
        this.response = response;
    }

    @Override
    public final void run() {
        synchronized (AdController.instance) {
            AdController.recordAdClick(this.controller, this.adView, this.response);
        }
    }
}
