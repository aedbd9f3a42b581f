/*
 * Runs a loop that wakes about once a second to watch a Network connection. While the connection
 * is open it counts seconds since the mark set by resetMark. At 40 and then 60 seconds it sends
 * the player's tile, and once both are sent it disconnects at 80 seconds unless resetMark restarts
 * the count. After startIdleTimer it also disconnects when lastActivityTime lags the clock by more
 * than the interval. shutdown, or either disconnect, ends the loop.
 */
package unnamed;

import game.program.SanJie;

public final class KeepAliveThread extends Thread {

    private Network connection;
    private long intervalMillis;
    private long lastActivityTime;
    private volatile boolean running = false;
    private boolean idleTimerActive = false;
    private volatile long markTime;
    /**
     * 0 before the 40 s report, 1 before the 60 s report, 2 while waiting for the 80 s cutoff.
     */
    private volatile int stage = 0;

    public KeepAliveThread(Network connection, int intervalInSec) {
        // Converts seconds to milliseconds, e.g. 30 becomes 30000.
        this.intervalMillis = (intervalInSec * 1000);
        this.connection = connection;
    }

    public final void resetMark(long time) {
        this.markTime = time;
        this.stage = 0;
    }

    public final void run() {
        this.running = true;
        this.idleTimerActive = false;
        this.stage = 0;

        this.lastActivityTime = System.currentTimeMillis();
        while (this.running) {
            if (this.connection.isOpen()) {
                if (this.stage < 2) {
                    // If resetMark was never called, markTime is 0, so the elapsed time is huge
                    // and the two reports go out on consecutive ticks, followed by the disconnect.
                    long elapsedSeconds = (System.currentTimeMillis() - this.markTime) / 1000;
                    // send a position update after 40 s, then again after 60 s
                    if (((elapsedSeconds >= 40) && (this.stage == 0)) || ((elapsedSeconds >= 60) && (this.stage == 1))) {
                        if (this.connection.state == 1) {
                            try {
                                this.connection.send(PacketFactory.reportPosition(SanJie.mainScreen.getPlayer().getTile()[0], SanJie.mainScreen.getPlayer().getTile()[1]));
                            } catch (NullPointerException e) {
                                // Any null on the way to the player's tile sends 255, 255 instead.
                                this.connection.send(PacketFactory.reportPosition(255, 255));
                            }
                        }
                        // Advances even when state is not 1, so a report skipped for that reason
                        // is not retried.
                        this.stage += 1;
                    }
                } else {
                    long elapsedSeconds = (System.currentTimeMillis() - this.markTime) / 1000;
                    if (elapsedSeconds >= 80) {
                        this.connection.disconnect();
                        stopIdleTimer();
                        this.running = false;
                        this.stage = 0;
                        return;
                    }
                }
            }

            if ((this.idleTimerActive) && (System.currentTimeMillis() - lastActivityTime(0L) > this.intervalMillis)) {
                this.connection.disconnect();
                stopIdleTimer();
                this.running = false;
                this.stage = 0;
            }

            try {
                sleep(1000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Passing 0 only reads; any other value is stored first, under the same lock the run loop
     * reads through.
     */
    public final synchronized long lastActivityTime(long time) {
        if (time != 0L) {
            this.lastActivityTime = time;
        }
        return this.lastActivityTime;
    }

    public final void startIdleTimer() {
        // Repeated calls while the timer is active do not restart the activity clock.
        if (!this.idleTimerActive) {
            this.idleTimerActive = true;
            lastActivityTime(System.currentTimeMillis());
            return;
        }
    }

    public final void stopIdleTimer() {
        this.idleTimerActive = false;
    }

    public final void shutdown() {
        this.running = false;
        return;
    }
}
