/*
 * Checks that network data survives encoding. A whole network goes through its attachment codec to
 * JSON text and back. tupleOf drops damaged entries and reports them. EdgeData decodes connection
 * types as Transfer when they are left out, several stream codecs share one byte buffer, and an
 * edge prints in a fixed text form.
 */
package tv.melsatra.pipegraph.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tv.melsatra.pipegraph.TestWorld.at;
import static tv.melsatra.pipegraph.TestWorld.id;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.Unpooled;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLongPair;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

import org.junit.jupiter.api.Test;

import tv.melsatra.pipegraph.TestWorld;
import tv.melsatra.pipegraph.TestWorld.Fluid;
import tv.melsatra.pipegraph.api.EdgeData;
import tv.melsatra.pipegraph.api.PipeConnectionType;
import tv.melsatra.pipegraph.examples.BufferGroup;
import tv.melsatra.pipegraph.examples.ResourceBufferGroup;

class CodecTest
{
    @Test
    void aNetworkSavesAndLoadsWithAllItsParts()
    {
        var world = new TestWorld();
        // Pipe 0's Insert face gives a one-way edge, the receiver at x 2 gives an external
        // connection, and pipe 40 forms a second graph; the tick lets clean record them.
        world.pipeBlock(0).setSide(Direction.EAST, PipeConnectionType.Insert);
        world.add(0);
        world.place(1);
        world.receiver(at(2), 1_000);
        world.place(40);
        world.tick(0, 0);
        var graph = world.graph(0);
        graph.getBufferAt(id(0)).Stored = 300;
        // A pending journal entry and a conflicted edge are added by hand so that those fields
        // also carry data through the round trip.
        graph.getRouteContainer().Journal.pipePositions().add(id(1));
        graph.getRouteContainer().ConflictedEdges.add(LongLongPair.of(id(1), id(2)));
        var network = world.network();

        var codec = world.attachment.get().serializer().codec();
        var saved = codec.encodeStart(JsonOps.INSTANCE, network).result().orElseThrow();
        // Decoding from the reparsed string makes the loaded network come from the text alone, not
        // from the encoded tree.
        var loaded = codec.decode(JsonOps.INSTANCE, JsonParser.parseString(saved.toString())).result().orElseThrow().getFirst();
        codec.encodeStart(JsonOps.INSTANCE, loaded);
        loaded.load(world.level);

        assertEquals(network.PosToId(), loaded.PosToId());
        assertEquals(network.ChunkToPos(), loaded.ChunkToPos());
        assertEquals(network.IdToGraph().keySet(), loaded.IdToGraph().keySet());
        // For each graph, the test compares vertices, edges by their text, external connections,
        // the journal and the conflicted edges.
        for (var id : network.IdToGraph().keySet()) {
            var before = network.IdToGraph().get(id).getRouteContainer();
            var after = loaded.IdToGraph().get(id).getRouteContainer();
            assertEquals(before.RouteGraph.vertexSet(), after.RouteGraph.vertexSet());
            assertEquals(edges(before), edges(after));
            assertEquals(before.PosToValidExternalConnectionMap, after.PosToValidExternalConnectionMap);
            assertEquals(before.Journal, after.Journal);
            assertEquals(before.ConflictedEdges, after.ConflictedEdges);
        }
        // The east connection from pipe 1 to the receiver is still there after loading.
        assertEquals(Set.of(Direction.EAST), loaded.getPipeGraph(id(1)).getRouteContainer().PosToValidExternalConnectionMap.get(id(1)));
        assertEquals(300, loaded.getPipeGraph(id(0)).getBufferAt(id(0)).Stored);
    }

    private static Set<String> edges(PipeRoute<EnergyHandler> route)
    {
        // The text form shows both ends, both connection types and the weight, so matching strings
        // mean matching edges.
        return route.RouteGraph.edgeSet().stream().map(EdgeData::toString).collect(Collectors.toSet());
    }

    @Test
    void damagedEntriesAreDroppedAndReportedWhileTheRestLoads()
    {
        var errors = new ArrayList<String>();
        // The map codec fills a Long2ObjectOpenHashMap and passes each decoding error to the list.
        var codec = CodecUtils.tupleOf(Codec.LONG, UUIDUtil.CODEC, Long2ObjectOpenHashMap::new, errors::add);
        var id = UUID.randomUUID();
        // Only 1 and 8 are whole pairs; a missing value, a bare number, a string key, a bad UUID
        // and a three-element entry are each dropped.
        var json = JsonParser.parseString("[[1, \"%s\"], [2], 3, [\"4\", \"%s\"], [5, \"not a uuid\"], [6, \"%s\", 7], [8, \"%s\"]]".formatted(id, id, id, id));

        var map = codec.decode(JsonOps.INSTANCE, json).result().orElseThrow().getFirst();
        assertEquals(Map.of(1L, id, 8L, id), map);
        assertFalse(errors.isEmpty());

        // Without connection types both ends default to Transfer, but decoding fails without a
        // weight.
        var edge = EdgeData.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString("{\"src\": 1, \"dst\": 2, \"weight\": 5}")).result().orElseThrow().getFirst();
        assertEquals(PipeConnectionType.Transfer, edge.srcConnectionType());
        assertEquals(PipeConnectionType.Transfer, edge.dstConnectionType());
        assertEquals(5, edge.weight());
        assertTrue(EdgeData.CODEC.decode(JsonOps.INSTANCE, JsonParser.parseString("{\"src\": 1, \"dst\": 2}")).result().isEmpty());
    }

    @Test
    void streamCodecsReadBackWhatTheyWrite()
    {
        // All values go into one buffer and are read back in the same order, so each decode has to
        // consume exactly the bytes its encode wrote.
        var buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        var edge = new EdgeData(id(1), id(-2), PipeConnectionType.Insert, PipeConnectionType.Extract, 1_000);
        EdgeData.STREAM_CODEC.encode(buffer, edge);
        PipeConnectionType.STREAM_CODEC.encode(buffer, PipeConnectionType.None);
        BufferGroup.<EnergyHandler>streamCodec().encode(buffer, new BufferGroup<>(10, 20, 30));
        var resourceCodec = ResourceBufferGroup.streamCodec(Fluid.STREAM_CODEC);
        resourceCodec.encode(buffer, new ResourceBufferGroup<>(1, new Fluid(7), 2, 3));

        assertEquals(edge.toString(), EdgeData.STREAM_CODEC.decode(buffer).toString());
        assertEquals(PipeConnectionType.None, PipeConnectionType.STREAM_CODEC.decode(buffer));
        // The BufferGroup fields come back as 10, 20 and 30, with the anchor printed as the block
        // position packed as 30.
        assertEquals("AcceptanceBuffer=10, Stored=20, Anchor=[%s]".formatted(BlockPos.of(30).toShortString()), BufferGroup.streamCodec().decode(buffer).toString());
        assertResourceGroup(resourceCodec.decode(buffer));

        // The JSON codec for resource groups keeps the same four fields.
        var jsonCodec = ResourceBufferGroup.codec(Fluid.CODEC);
        var json = jsonCodec.encodeStart(JsonOps.INSTANCE, new ResourceBufferGroup<>(1, new Fluid(7), 2, 3)).result().orElseThrow();
        assertResourceGroup(jsonCodec.decode(JsonOps.INSTANCE, json).result().orElseThrow().getFirst());
    }

    private static void assertResourceGroup(ResourceBufferGroup<Fluid, ResourceHandler<Fluid>> group)
    {
        assertEquals(1, group.AcceptanceBuffer);
        assertEquals(new Fluid(7), group.Filter);
        assertEquals(2, group.Stored);
        assertEquals(3, group.Anchor);
    }

    @Test
    void anEdgeReadsAsItsComment()
    {
        var edge = new EdgeData(new BlockPos(1, 2, 3).asLong(), new BlockPos(1, 2, 4).asLong(), PipeConnectionType.Insert, PipeConnectionType.Transfer, 1_000);
        // The form is the source position and its type, the weight in the link, then the target
        // position and its type, with types in lower case.
        assertEquals("[1, 2, 3] (insert) --[1000]-- [1, 2, 4] (transfer)", edge.toString());
    }
}
