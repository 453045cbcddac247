// Working replacement of the serialization library for galriria (written from the mod's calls).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of an encode or decode: a value, or an error message made on demand. */
public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;

    private DataResult(R value, Supplier<String> error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public boolean isSuccess() {
        return error == null;
    }

    /** The value, or empty on an error. */
    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    /** The value; an error throws IllegalStateException with its message. */
    public R getOrThrow() {
        if (!isSuccess()) throw new IllegalStateException(error.get());
        return value;
    }

    /**
     * Errors hold no partial value here, so a failed map passes the same error on; in DFU an error
     * can carry a partial result, and map transforms that too.
     */
    @SuppressWarnings("unchecked")
    public <U> DataResult<U> map(Function<? super R, ? extends U> f) {
        return isSuccess() ? success(f.apply(value)) : (DataResult<U>) this;
    }

    @SuppressWarnings("unchecked")
    public <U> DataResult<U> flatMap(Function<? super R, DataResult<U>> f) {
        return isSuccess() ? f.apply(value) : (DataResult<U>) this;
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult[" + value + "]" : "DataResult[error: " + error.get() + "]";
    }
}
