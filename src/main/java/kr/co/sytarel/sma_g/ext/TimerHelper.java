/*
 * Runs a background thread that calls an ITimerCallback repeatedly until stopTimer sets the stop
 * flag and interrupts the thread. The first event comes after the start delay plus one tick, then
 * one per tick. The schedule is kept in timerOffsetTime, which advances by a fixed amount per
 * event, so time spent in the callback adds no drift. The callback runs on the timer thread, not
 * the UI thread.
 */
package kr.co.sytarel.sma_g.ext;

import android.util.Log;

public class TimerHelper {
    private static final String TAG = "TimerHelper";

    private boolean timerStop = false;
    private Thread timerThread = null;
    private long startTimerTime = 0;
    private long timerOffsetTime = 0;
    private long timerStartDelay = 0;
    private long timerRepeatTick = 0;
    private String timerName = null;
    private ITimerCallback  timerCallback = null;

    public TimerHelper(String timerName, ITimerCallback callback){
        this.timerName = timerName;
        this.timerCallback = callback;
    }

    public void runInfinity(long timerStartDelay, long timerRepeatTick) {
        this.timerStartDelay = timerStartDelay;
        this.timerRepeatTick = timerRepeatTick;
        this.startTimerTime = this.timerOffsetTime = System.currentTimeMillis();
        this.timerStop = false;

        this.timerThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            while (!timerStop) {
                                long nowTime = System.currentTimeMillis();
                                // While the start delay is pending, the thread polls every 20 ms.
                                // Example with start 0, delay 1000 and tick 500: once 1000 is
                                // reached it sleeps to 1500 and fires, then offset becomes 1500
                                // and delay 0, so the next event comes at 2000.
                                if (TimerHelper.this.timerOffsetTime + TimerHelper.this.timerStartDelay > nowTime) {
                                    //start delay not yet elapsed
                                    Thread.sleep(20);
                                    continue;
                                } else {
                                    //event occurred
                                    Thread.sleep(Math.max(0, (TimerHelper.this.timerOffsetTime + TimerHelper.this.timerStartDelay + TimerHelper.this.timerRepeatTick) - nowTime));
                                    Log.d(TAG, TimerHelper.this.timerName + " event occurred " + (System.currentTimeMillis()-TimerHelper.this.startTimerTime));
                                    if (TimerHelper.this.timerCallback != null){
                                        TimerHelper.this.timerCallback.onEventOccurred();
                                    }
                                    // If a callback overran the tick, the next target is already
                                    // past, so max(0, ...) gives no sleep and events fire back to
                                    // back until the schedule catches up.
                                    TimerHelper.this.timerOffsetTime += (TimerHelper.this.timerStartDelay + TimerHelper.this.timerRepeatTick);
                                    TimerHelper.this.timerStartDelay = 0;
                                }
                            }
                        } catch (InterruptedException e) {}
                    }
                });

        this.timerThread.start();
    }

    public void stopTimer(){
        this.timerStop = true;
        if (this.timerThread != null){
            // Interrupting ends a sleep at once, and the InterruptedException leaves the loop.
            this.timerThread.interrupt();
            this.timerThread = null;
        }
    }

    public interface ITimerCallback {
        public void onEventOccurred() ;
    }

}
