/*
 * Runs the SDK error report for one ad view as a posted task, holding the lock on
 * AdController.instance so it never runs alongside other code that locks that same object.
 */
package adon;

import com.vpon.adon.android.AdView;

final class AdFailTask implements Runnable {
    private AdController controller;

    private final AdView adView;
    private final String message;

    AdFailTask(AdController controller, AdView adView, String message) {
        this.controller = controller;
        this.adView = adView;
        this.message = message;
    }

    @Override
    public final void run() {
        synchronized (AdController.instance) {
            AdController.sendSdkError(this.controller, this.adView, this.message);
        }
    }
}
