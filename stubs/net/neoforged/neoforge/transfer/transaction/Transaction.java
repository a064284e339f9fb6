// Stand-in for NeoForge's Transaction (host): closed without a commit, it reverts every journal changed
// in it, nested transactions included; a commit hands its snapshots to the parent, or keeps the changes
// when it is the root.
package net.neoforged.neoforge.transfer.transaction;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public final class Transaction implements TransactionContext, AutoCloseable
{
    private final @Nullable Transaction parent;
    final Map<SnapshotJournal<?>, Object> snapshots = new IdentityHashMap<>();
    private boolean committed;

    private Transaction(@Nullable Transaction parent)
    {
        this.parent = parent;
    }

    /**
     * A null parent opens a root transaction.
     */
    public static Transaction open(@Nullable TransactionContext parent)
    {
        return new Transaction((Transaction) parent);
    }

    public void commit()
    {
        committed = true;
        if (parent != null) snapshots.forEach(parent.snapshots::putIfAbsent);
        snapshots.clear();
    }

    @Override
    public void close()
    {
        if (!committed) snapshots.forEach(SnapshotJournal::revert);
        snapshots.clear();
    }
}
