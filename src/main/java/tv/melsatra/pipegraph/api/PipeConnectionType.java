/*
 * Per-side IO mode of a pipe connection, saved by its lowercase name. composite merges the modes
 * of two ends, and reverse swaps in for out. next and prev step through the cycle None, Transfer,
 * Insert, Extract and back to None.
 */
package tv.melsatra.pipegraph.api;

import it.unimi.dsi.fastutil.objects.Reference2ReferenceMap;
import it.unimi.dsi.fastutil.objects.Reference2ReferenceOpenHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.StringRepresentable;
import net.neoforged.neoforge.common.util.Lazy;
import net.neoforged.neoforge.network.codec.NeoForgeStreamCodecs;

public enum PipeConnectionType implements StringRepresentable
{
    None("none"),
    Transfer("transfer"),
    Insert("insert"),
    Extract("extract"),
    ;

    /**
     * Built lazily on first use, this is the lookup behind next(), and it wraps from Extract back
     * to None.
     */
    private static final Lazy<Reference2ReferenceMap<PipeConnectionType, PipeConnectionType>> _nextMap = Lazy.of(() -> {
        final var map = new Reference2ReferenceOpenHashMap<PipeConnectionType, PipeConnectionType>();
        map.put(None, Transfer);
        map.put(Transfer, Insert);
        map.put(Insert, Extract);
        map.put(Extract, None);
        return map;
    });

    /**
     * Exact inverse of _nextMap, so prev(next(x)) equals x for every constant.
     */
    private static final Lazy<Reference2ReferenceMap<PipeConnectionType, PipeConnectionType>> _prevMap = Lazy.of(() -> {
        final var map = new Reference2ReferenceOpenHashMap<PipeConnectionType, PipeConnectionType>();
        map.put(None, Extract);
        map.put(Transfer, None);
        map.put(Insert, Transfer);
        map.put(Extract, Insert);
        return map;
    });

    public static final StringRepresentableCodec<PipeConnectionType> CODEC = StringRepresentable.fromEnum(PipeConnectionType::values);

    public static final StreamCodec<FriendlyByteBuf, PipeConnectionType> STREAM_CODEC = NeoForgeStreamCodecs.enumCodec(PipeConnectionType.class);

    private final String _name;

    PipeConnectionType(String type)
    {
        _name = type;
    }

    @Override
    public String getSerializedName()
    {
        return _name;
    }

    /**
     * Transfer acts as identity, so Transfer.composite(Insert) and Insert.composite(Transfer) both
     * give Insert. Equal modes keep themselves. Any other pair, such as Insert with Extract, gives
     * None, and None with anything gives None.
     */
    public PipeConnectionType composite(PipeConnectionType otherType)
    {
        return this == Transfer ? otherType :
                otherType == Transfer || otherType == this
                        ? this
                        : None;
    }

    public PipeConnectionType reverse()
    {
        return switch (this)
        {
            case None -> None;
            case Transfer -> Transfer;
            case Insert -> Extract;
            case Extract -> Insert;
        };
    }

    public PipeConnectionType cycle(boolean forward)
    {
        return forward ? next() : prev();
    }

    // Cycles through the next state.
    public PipeConnectionType next()
    {
        return _nextMap.get().get(this);
    }

    // Cycles through the previous state.
    public PipeConnectionType prev()
    {
        return _prevMap.get().get(this);
    }

    /**
     * Transfer counts as both in and out, while None counts as neither.
     */
    public boolean isIn()
    {
        return this == Transfer || this == Insert;
    }

    public boolean isOut()
    {
        return this == Transfer || this == Extract;
    }
}
