/*
 * Builds codecs that store a map as a list of two-element [key, value] lists. tupleOf wraps
 * MapEntryCodec in a list codec, keeps partial results, and sends error messages to the given
 * consumer. It then fills a map from the supplied constructor. Encoding turns the map's entry set
 * into a list. ChunkToPositionCodec applies this to long keys mapped to sets of longs, and logs
 * its errors.
 */
package tv.melsatra.pipegraph.graph;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArraySet;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.util.NeoForgeExtraCodecs;

import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.PipeGraphAPI;

final class CodecUtils {

    /**
     * Each value decodes into a LongArraySet and is encoded through Set.copyOf.
     */
    public static Codec<Long2ObjectOpenHashMap<@Nullable LongArraySet>> ChunkToPositionCodec = tupleOf(
            Codec.LONG,
            NeoForgeExtraCodecs.setOf(Codec.LONG).xmap(LongArraySet::new, Set::copyOf),
            Long2ObjectOpenHashMap::new,
            PipeGraphAPI.LOGGER::error
    );

    public static <TKey, TValue, TMap extends Map<TKey, TValue>> Codec<TMap> tupleOf(Codec<TKey> keyCodec, Codec<TValue> valueCodec, Supplier<TMap> mapConstructor, Consumer<String> error) {
        // With promotePartial, a list where some entries fail still yields the entries that
        // decoded; the error text goes to the consumer.
        return new MapEntryCodec<>(keyCodec, valueCodec)
                .listOf()
                .promotePartial(error)
                .xmap(entries -> {
                    var outMap = mapConstructor.get();
                    for (var entry : entries) {
                        // Entries are inserted in list order, so a repeated key keeps the value of
                        // its last entry.
                        outMap.put(entry.getKey(), entry.getValue());
                    }
                    return outMap;
                }, in -> in.entrySet().stream().toList());
    }

    private CodecUtils() {
    }

    public static class MapEntryCodec<TKey, TValue> implements Codec<Map.Entry<TKey, TValue>> {
        private final Codec<TKey> keyCodec;
        private final Codec<TValue> valueCodec;

        public MapEntryCodec(Codec<TKey> keyCodec, Codec<TValue> valueCodec) {
            this.keyCodec = keyCodec;
            this.valueCodec = valueCodec;
        }

        @Override
        public <T> DataResult<Pair<Map.Entry<TKey, TValue>, T>> decode(DynamicOps<T> ops, T input) {
            // The Optional is empty when the input is not a list.
            var inputList = ops.getList(input).result();
            if (inputList.isEmpty()) return DataResult.error(() -> "Input is not a list");
            var entries = new ArrayList<T>();

            inputList.get().accept(item -> entries.add(item));
            // Exactly two elements are required; for example, [key, value, extra] is rejected.
            if (entries.size() != 2) return DataResult.error(() -> "Input not a list of 2 elements");

            var decode = keyCodec.decode(ops, entries.getFirst());

            // The key is decoded first, and a key error stops the decode before the value is read;
            // the remainder returned is the one from the value decode.
            return decode.flatMap(key -> valueCodec.decode(ops, entries.get(1)).map(p -> Pair.of(Map.entry(key.getFirst(), p.getFirst()), p.getSecond())));
        }

        @Override
        public <T> DataResult<T> encode(Map.Entry<TKey, TValue> input, DynamicOps<T> ops, T prefix) {
            var listBuilder = ops.listBuilder();
            // Key and value are added as DataResults, so an encoding error in either one carries
            // into the built list.
            listBuilder.add(keyCodec.encodeStart(ops, input.getKey()));
            listBuilder.add(valueCodec.encodeStart(ops, input.getValue()));
            return listBuilder.build(prefix);
        }
    }
}
