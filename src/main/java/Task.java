/**
 * Stateless Runnable whose run method only calls af.b(), nothing more.
 */
final class Task implements Runnable {

    public Task() {
    }

    public final void run() {
        af.b();
    }
}
