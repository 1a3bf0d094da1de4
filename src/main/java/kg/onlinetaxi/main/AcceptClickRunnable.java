/*
 * Runnable that, when run, performs a click on the accept button of the given NewOrderActivity.
 */
package kg.onlinetaxi.main;

class AcceptClickRunnable implements Runnable {
    final NewOrderActivity activity;
    AcceptClickRunnable(NewOrderActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.btnAccept.performClick();
    }
}
