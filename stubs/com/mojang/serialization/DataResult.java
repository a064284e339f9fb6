// Stand-in for DataFixerUpper's DataResult: a value, an error, or an error with the partial value
// that was still decoded.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public final class DataResult<R>
{
    private final Optional<R> value;
    private final @Nullable Supplier<String> message;

    private DataResult(Optional<R> value, @Nullable Supplier<String> message)
    {
        this.value = value;
        this.message = message;
    }

    public static <R> DataResult<R> success(R result)
    {
        return new DataResult<>(Optional.of(result), null);
    }

    public static <R> DataResult<R> error(Supplier<String> message)
    {
        return new DataResult<>(Optional.empty(), message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial)
    {
        return new DataResult<>(Optional.of(partial), message);
    }

    public Optional<R> result()
    {
        return message == null ? value : Optional.empty();
    }

    public Optional<R> resultOrPartial()
    {
        return value;
    }

    public Optional<String> error()
    {
        // This stub gives the message as a string, while DataFixerUpper's error() gives an error
        // object that carries the message.
        return message == null ? Optional.empty() : Optional.of(message.get());
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function)
    {
        return new DataResult<>(value.map(function), message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function)
    {
        if (value.isEmpty()) return error(message);
        var next = function.apply(value.get());
        if (message == null) return next;
        var first = message;
        Supplier<String> both = next.message == null ? first : () -> first.get() + "; " + next.message.get();
        return new DataResult<>(next.value, both);
    }
}
