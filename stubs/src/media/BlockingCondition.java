// Stand-in for media3's condition variable (outside code).
package media;

public final class BlockingCondition {
    private boolean isOpen;

    /** Opens the condition and wakes every waiter. */
    public synchronized void open() {
        isOpen = true;
        notifyAll();
    }

    public synchronized void block() throws InterruptedException {
        while (!isOpen) {
            wait();
        }
    }
}
