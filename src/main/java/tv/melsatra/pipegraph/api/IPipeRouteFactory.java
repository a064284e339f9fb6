package tv.melsatra.pipegraph.api;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLongPair;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Set;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

import tv.melsatra.pipegraph.graph.PipeJournal;
import tv.melsatra.pipegraph.graph.PipeRoute;

/**
 * Factory interface to allow custom PipeRoutes
 * */
@FunctionalInterface
public interface IPipeRouteFactory<T>
{
    /**
     * @param positions All positions in a route, including pipes and IO faces
     * @param edges Edges of the route
     * @param facesMap Faces for each position
     * @param type Type of Capability
     * @param journal Underlying Journal for the Graph
     */
    PipeRoute<T> create(Set<Long> positions, Set<EdgeData> edges, Long2ObjectOpenHashMap<@Nullable ObjectArraySet<Direction>> facesMap, BlockCapability<T, @Nullable Direction> type, PipeJournal journal, ObjectArraySet<LongLongPair> conflicts);
}
