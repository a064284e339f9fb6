// Stand-in for DataFixerUpper's JsonOps: the DynamicOps over Gson's JSON tree.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class JsonOps implements DynamicOps<JsonElement>
{
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps()
    {
    }

    @Override
    public JsonElement empty()
    {
        return JsonNull.INSTANCE;
    }

    @Override
    public JsonElement createLong(long value)
    {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<Long> getLongValue(JsonElement input)
    {
        // This stub rejects a JSON boolean, while DataFixerUpper's JsonOps reads true as 1 and
        // false as 0.
        if (input instanceof JsonPrimitive primitive && primitive.isNumber()) return DataResult.success(primitive.getAsLong());
        return DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public JsonElement createString(String value)
    {
        return new JsonPrimitive(value);
    }

    @Override
    public DataResult<String> getStringValue(JsonElement input)
    {
        if (input instanceof JsonPrimitive primitive && primitive.isString()) return DataResult.success(primitive.getAsString());
        return DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Consumer<Consumer<JsonElement>>> getList(JsonElement input)
    {
        if (input instanceof JsonArray array) return DataResult.success(array::forEach);
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<JsonElement> mergeToList(JsonElement prefix, List<JsonElement> values)
    {
        var array = new JsonArray();
        if (prefix instanceof JsonArray old) array.addAll(old);
        else if (!prefix.isJsonNull()) return DataResult.error(() -> "Cannot add a list to " + prefix);
        values.forEach(array::add);
        return DataResult.success(array);
    }

    @Override
    public DataResult<Map<String, JsonElement>> getMap(JsonElement input)
    {
        if (input instanceof JsonObject object) return DataResult.success(new LinkedHashMap<>(object.asMap()));
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public DataResult<JsonElement> mergeToMap(JsonElement prefix, Map<String, JsonElement> values)
    {
        var object = new JsonObject();
        if (prefix instanceof JsonObject old) old.entrySet().forEach(entry -> object.add(entry.getKey(), entry.getValue()));
        else if (!prefix.isJsonNull()) return DataResult.error(() -> "Cannot add a map to " + prefix);
        values.forEach(object::add);
        return DataResult.success(object);
    }
}
