/*
 * Adapts lambdas that declare checked exceptions to the standard java.util.function types. Each
 * Throwing interface mirrors one standard interface and has a static to-method that returns the
 * standard form, catching any exception and rethrowing it unchecked. Only toSupplier lets
 * RuntimeExceptions through unchanged and wraps checked ones in WrappedException. The other six
 * wrap every exception, runtime or checked, in a plain RuntimeException.
 */
package velox.indicators.sionchart.support;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Unchecked {

    /**
     * Holds the original checked exception in a public field typed Exception, the same object that
     * getCause() returns.
     */
    public static class WrappedException extends RuntimeException {

        private static final long serialVersionUID = -2960907767997781837L;
        public Exception cause;

        public WrappedException(Exception cause) {
            super(cause);
            this.cause = cause;
        }

    }

    // Runtime exceptions pass through unchanged, checked ones get wrapped.
    private static RuntimeException asRuntime(Exception e) {
        return (e instanceof RuntimeException)? (RuntimeException)e : new WrappedException(e);
    }

    @FunctionalInterface
    public static interface ThrowingSupplier<R, E extends Exception> {

        R get() throws E;

        /**
         * Example: a supplier throwing IOException surfaces as WrappedException with that
         * IOException in cause, while one throwing IllegalStateException surfaces as that same
         * IllegalStateException.
         */
        public static <R, E extends Exception> Supplier<R> toSupplier(ThrowingSupplier<R, E> throwingSupplier) {
            return () -> {
                try {
                    return throwingSupplier.get();
                } catch (Exception e) {
                    throw asRuntime(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingFunction<T, R, E extends Exception> {

        R apply(T t) throws E;

        public static <T, R, E extends Exception> Function<T, R> toFunction(ThrowingFunction<T, R, E> throwingFunction) {
            return t -> {
                try {
                    return throwingFunction.apply(t);
                } catch (Exception e) {
                    // Unlike toSupplier, a RuntimeException thrown here is wrapped too, so a
                    // caller catching a specific runtime type must inspect getCause().
                    throw new RuntimeException(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingBiFunction<T1, T2, R, E extends Exception> {

        R apply(T1 t1, T2 t2) throws E;

        public static <T1, T2, R, E extends Exception> BiFunction<T1, T2, R> toBiFunction(ThrowingBiFunction<T1, T2, R, E> throwingFunction) {
            return (t1, t2) -> {
                try {
                    return throwingFunction.apply(t1, t2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingRunnable<E extends Exception> {

        void run() throws E;

        /**
         * The returned Runnable can go wherever a plain Runnable is required; any failure of run
         * surfaces as RuntimeException.
         */
        public static <E extends Exception> Runnable toRunnable(ThrowingRunnable<E> throwingRunnable) {
            return () -> {
                try {
                    throwingRunnable.run();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingConsumer<T, E extends Exception> {

        void accept(T t) throws E;

        public static <T, E extends Exception> Consumer<T> toConsumer(ThrowingConsumer<T, E> throwingConsumer) {
            return t -> {
                try {
                    throwingConsumer.accept(t);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingBiConsumer<T1, T2, E extends Exception> {

        void accept(T1 t1, T2 t2) throws E;

        public static <T1, T2, E extends Exception> BiConsumer<T1, T2> toBiConsumer(ThrowingBiConsumer<T1, T2, E> throwingBiConsumer) {
            return (t1, t2) -> {
                try {
                    throwingBiConsumer.accept(t1, t2);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

    @FunctionalInterface
    public static interface ThrowingPredicate<T, E extends Exception> {

        boolean test(T t) throws E;

        /**
         * The boolean result passes through unchanged; an exception is rethrown and never turns
         * into false.
         */
        public static <T, E extends Exception> Predicate<T> toPredicate(ThrowingPredicate<T, E> throwingPredicate) {
            return t -> {
                try {
                    return throwingPredicate.test(t);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            };
        }
    }

}
