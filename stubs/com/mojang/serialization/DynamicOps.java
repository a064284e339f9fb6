// Stand-in for DataFixerUpper's DynamicOps: reads and writes longs, strings, lists and maps in one
// serialized form T.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface DynamicOps<T>
{
    T empty();

    T createLong(long value);

    DataResult<Long> getLongValue(T input);

    T createString(String value);

    DataResult<String> getStringValue(T input);

    DataResult<Consumer<Consumer<T>>> getList(T input);

    /**
     * Appends the values to the list in prefix, or makes a new list when prefix is empty().
     */
    DataResult<T> mergeToList(T prefix, List<T> values);

    DataResult<Map<String, T>> getMap(T input);

    /**
     * Adds the entries to the map in prefix, or makes a new map when prefix is empty().
     */
    DataResult<T> mergeToMap(T prefix, Map<String, T> values);

    default ListBuilder<T> listBuilder()
    {
        return new ListBuilder<>(this);
    }
}
