/*
 * Specializes the buffered pipe graph for energy handlers: demand is how much a handler would
 * accept from a maximal int insert, there is no minimum buffer, and each tick stored energy is
 * pushed into receivers in random order.
 */
package tv.melsatra.pipegraph.examples;

import com.google.common.primitives.Ints;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import tv.melsatra.pipegraph.graph.PipeNetwork;
import tv.melsatra.pipegraph.graph.PipeRoute;
import tv.melsatra.pipegraph.utils.TransactionUtils;

public final class EnergyPipeGraph extends BufferedPipeGraph<EnergyHandler, EnergyPipeGraph> {

    /**
     * Reads the pipe route fields plus the saved buffers, then builds the graph through the
     * three-argument constructor.
     */
    public static final Codec<EnergyPipeGraph> CODEC = RecordCodecBuilder.create(builder -> pipeGroup(builder, Capabilities.Energy.BLOCK).and(BufferedPipeGraph.bufferCodecRecord()).apply(builder, EnergyPipeGraph::new));
    public static final AttachmentType.Builder<PipeNetwork<EnergyPipeGraph, EnergyHandler>> NetworkBuilder = PipeNetwork.builder(CODEC, EnergyPipeGraph::new);

    public EnergyPipeGraph(UUID uuid) {
        super(uuid, new PipeRoute<>(Capabilities.Energy.BLOCK));
    }

    public EnergyPipeGraph(UUID uuid, PipeRoute<EnergyHandler> pipeRoute, Set<BufferGroup<EnergyHandler>> serializedBuffers) {
        super(uuid, pipeRoute, serializedBuffers);
    }

    @Override
    public long getDemand(EnergyHandler handler, TransactionContext transaction) {
        // Offers Integer.MAX_VALUE and returns what the handler takes; the caller's transaction
        // decides whether that insert sticks.
        return handler.insert(Integer.MAX_VALUE, transaction);
    }

    @Override
    protected long getMinimumBuffer() {
        return 0;
    }

    /**
     * Scratch list reused on each call and cleared at the end.
     */
    private final ArrayList<Object2ObjectMap.Entry<EnergyHandler, ObjectArraySet<BufferGroup<?>>>> _distributionList = new ArrayList<>();

    @Override
    public long distribute(Object2ObjectOpenHashMap<EnergyHandler, ObjectArraySet<BufferGroup<?>>> receiverGroup) {
        if (receiverGroup.isEmpty()) return 0L;
        _distributionList.addAll(receiverGroup.object2ObjectEntrySet());
        // Shuffling changes which receiver is served first each tick.
        Collections.shuffle(_distributionList);

        long distributed = 0L;
        for (var entry : _distributionList) {
            var cap = entry.getKey();
            var buffers = entry.getValue();
            long sum = 0;
            // Sums the energy of every buffer that reaches this receiver, stopping once the int
            // range is passed; two buffers of 1,500,000,000 pass it, and the sum saturates to
            // 2,147,483,647.
            for (var bufferGroup : buffers) {
                sum = longSumPositive(sum, bufferGroup.getTotalStored());
                if (sum >= Integer.MAX_VALUE) break;
            }

            var stored = Ints.saturatedCast(sum);
            if (stored == 0) continue;

            // The insert is committed on the root context, so it really moves energy; the absorbed
            // amount is then taken from the buffers in order, with what each consume call returns
            // subtracted from the remainder.
            try (var transaction = Transaction.open(TransactionUtils.ROOT)) {
                var amountAbsorbed = cap.insert(stored, transaction);
                transaction.commit();
                distributed += amountAbsorbed;
                for (var buffer : buffers) {
                    amountAbsorbed -= buffer.consume(amountAbsorbed);
                }
            }
        }

        _distributionList.clear();
        return distributed;
    }
}
