package app.main;

/**
 * Every override is empty, so any Boolean or Throwable passed in is dropped.
 */
public class BooleanResultObserver extends d.a.n.a<Boolean> {

    @Override
    public void a(Boolean done) {
        // noop;
    }

    @Override
    public void a(Throwable throwable) {
        // noop;
    }

    @Override
    public void b() {
        // noop;
    }
}
