/*
 * Ignores every value, error and completion, for Boolean streams whose outcome needs no handling.
 */
package app.main;

public class BooleanResultObserver extends io.reactivex.observers.DisposableObserver<Boolean> {

    @Override
    public void onNext(Boolean done) {
        // noop;
    }

    @Override
    public void onError(Throwable throwable) {
        // noop;
    }

    @Override
    public void onComplete() {
        // noop;
    }
}
