// Stand-in for DataFixerUpper's ListBuilder: gathers encoded elements and builds one list from them.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * DataFixerUpper's ListBuilder is an interface; this stub is a single final class.
 */
public final class ListBuilder<T>
{
    private final DynamicOps<T> ops;
    private final List<T> values = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    ListBuilder(DynamicOps<T> ops)
    {
        this.ops = ops;
    }

    public ListBuilder<T> add(DataResult<T> value)
    {
        value.resultOrPartial().ifPresent(values::add);
        value.error().ifPresent(errors::add);
        return this;
    }

    public DataResult<T> build(T prefix)
    {
        var list = ops.mergeToList(prefix, values);
        if (errors.isEmpty()) return list;
        return list.flatMap(built -> DataResult.error(() -> String.join("; ", errors), built));
    }
}
