package async;

import java.util.concurrent.CountDownLatch;

/**
 * A one-shot signal carrying a value, after Dart's Completer: completed once.
 */
public class Completer<T> {
    private final CountDownLatch done = new CountDownLatch(1);
    private T value;

    /**
     * Only the first call counts, so a service started again may complete it again harmlessly.
     */
    public synchronized void complete(T value) {
        if (done.getCount() == 0) {
            return;
        }
        this.value = value;
        done.countDown();
    }
}
