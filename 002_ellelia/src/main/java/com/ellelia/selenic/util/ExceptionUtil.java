package com.ellelia.selenic.util;

import java.io.PrintWriter;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Utility methods to deal with exceptions.
 *
 */
public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /**
     * Wraps the passed function into one that returns <b>null</b> if it throws an exception
     *
     * @param function functional interface that may throw an exception
     * @param <T> input parameter type of the function
     * @param <R> return type
     * @return function returning the result of executing <b>function</b> or <b>null</b> if <b>function</b> throws an exception.
     */
    public static <T, R, E extends Exception> Function<T, R> nullOnException(FunctionWithException<T, R, E> function)
    {
        // Only Exception is caught, so Errors still propagate. A legitimate null result cannot be
        // told apart from a failure.
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                return null;
            }
        };
    }

    /**
     * Represents a function that accepts one argument, taking into account the checked exceptions,
     * and produces a result.
     *
     * @param <T>   the type of the input to the function.
     * @param <R>   the type of the result of the function.
     * @param <E>   the type of an exception thrown by the function.
     *
     */
    @FunctionalInterface
    public interface FunctionWithException<T, R, E extends Exception> {
        R apply(T obj) throws E;
    }

    /**
     * Represents a supplier of results, taking into account the checked exceptions,
     *
     * @param <T>   the type of the results.
     * @param <E>   the type of an exception thrown by the supplier.
     *
     */
    @FunctionalInterface
    public interface SupplierWithException<T, E extends Exception> {
        T get() throws E;
    }

    /**
     * Represents an operation that accepts a single input argument and returns no
     * result, taking into account the checked exceptions.
     *
     * @param <T>   the type of the input to the function.
     * @param <E>   the type of an exception thrown by the function.
     *
     */
    @FunctionalInterface
    public interface ConsumerWithException<T, E extends Exception> {
        void accept(T t) throws E;
    }

    /**
     * Transforms a {@link SupplierWithException} into a {@link Supplier} rethrowing the not handled exception
     * unchecked. Catching the exceptions is necessary otherwise it is not possible to call nested
     * checked exceptions from methods references, lambdas or any functional interface argument call.
     * Example:
     * <pre><code>
     * objectProvider.getIfAvailable(uncheckedSupplier(() -&gt; objectClass.getMethod(objectMethodName)));
     * </code></pre>
     */
    public static <T, E extends Exception> Supplier<T> uncheckedSupplier(SupplierWithException<T, E> supplier) {
        return () -> {
            try {
                return supplier.get();
            } catch (Exception e) {
                // Never returns normally; the return only satisfies the lambda's result type. The
                // original exception, checked or not, propagates unwrapped.
                return throwWithTypeErasure(e);
            }
        };
    }

    /**
     * Transforms a {@link ConsumerWithException} into a {@link Consumer} rethrowing the not handled exception
     * unchecked. Catching the exceptions is necessary otherwise it is not possible to call nested
     * checked exceptions from methods references, lambdas or any functional interface argument call.
     * Example:
     * <pre><code>
     * objectProvider.ifAvailable(uncheckedConsumer(x -&gt; x().method.invoke()));
     * </code></pre>
     */
    public static <T, E extends Exception> Consumer<T> uncheckedConsumer(ConsumerWithException<T, E> consumer) {
        return t -> {
            try {
                consumer.accept(t);
            } catch (Exception e) {
                // Rethrows the caught exception itself, without wrapping it, even when it is
                // checked.
                throwWithTypeErasure(e);
            }
        };
    }

    /**
     * Transforms a {@link FunctionWithException} into a {@link Function} rethrowing the not handled exception
     * unchecked. Catching the exceptions is necessary otherwise it is not possible to call nested
     * checked exceptions from methods references, lambdas or any functional interface argument call.
     * Example:
     * <pre><code>
     * Optional<Object> object = optional.map(uncheckedFunction(o -&gt; clazz.get().method.invoke(o)));
     * </code></pre>
     */
    public static <T, R, E extends Exception> Function<T, R> uncheckedFunction(FunctionWithException<T, R, E> function) {
        return t -> {
            try {
                return function.apply(t);
            } catch (Exception e) {
                // Like uncheckedSupplier, a RuntimeException thrown by the function is rethrown
                // unchanged rather than wrapped.
                return throwWithTypeErasure(e);
            }
        };
    }

    /**
    * Rethrows the given throwable without the compiler requiring checked exceptions to be declared,
    * relying on the erasure of the type parameter T.
    */
    @SuppressWarnings("unchecked")
    private static <R, T extends Throwable> R throwWithTypeErasure(final Throwable throwable) throws T {
        // T is inferred as RuntimeException at call sites, so callers need no throws clause. The
        // cast is erased at run time, so the original checked exception is thrown, not a
        // ClassCastException.
        throw (T) throwable;
    }

    /**
    * Retrieve the stack trace of an exception as a String
    *
    * @param throwable a Throwable
    * @return a String representation of the stack trace.
    */
    public static String getStackTrace(Throwable throwable) {
        // Resources close in reverse order, PrintWriter first. The text is read before either
        // closes.
        try (StringBuilderWriter sw = new StringBuilderWriter(); PrintWriter pw = new PrintWriter(sw)) {
            // throwable must not be null.
            throwable.printStackTrace(pw);
            return sw.toString();
        }
    }
}
