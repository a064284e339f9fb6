/*
 * Records two sets of packed positions, one for pipes and one for handlers, saved under
 * "pipe_locations" and "handler_locations".
 */
package tv.melsatra.pipegraph.graph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongArraySet;

import java.util.function.Function;

import net.neoforged.neoforge.common.util.NeoForgeExtraCodecs;

public record PipeJournal(LongArraySet pipePositions, LongArraySet handlerPositions) {
    /**
     * Returns a journal with two empty, mutable sets.
     */
    public static PipeJournal create() {
        return new PipeJournal(new LongArraySet(), new LongArraySet());
    }

    /**
     * Each decoded set is wrapped in a new LongArraySet, and encoding passes the stored set on
     * unchanged.
     */
    public static final Codec<PipeJournal> CODEC = RecordCodecBuilder.create(builder -> builder.group(
            NeoForgeExtraCodecs.setOf(Codec.LONG).fieldOf("pipe_locations").xmap(LongArraySet::new, Function.identity()).forGetter(PipeJournal::pipePositions),
            NeoForgeExtraCodecs.setOf(Codec.LONG).fieldOf("handler_locations").xmap(LongArraySet::new, Function.identity()).forGetter(PipeJournal::handlerPositions)
    ).apply(builder, PipeJournal::new));
}
