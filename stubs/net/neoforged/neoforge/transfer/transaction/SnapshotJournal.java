// Stand-in for NeoForge's SnapshotJournal (host): state that a transaction can roll back.
package net.neoforged.neoforge.transfer.transaction;

public abstract class SnapshotJournal<T>
{
    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /**
     * Called before the journaled state changes in the transaction; the first call in each
     * transaction takes the snapshot that a rollback returns to.
     */
    public void updateSnapshots(TransactionContext transaction)
    {
        ((Transaction) transaction).snapshots.computeIfAbsent(this, journal -> createSnapshot());
    }

    @SuppressWarnings("unchecked")
    void revert(Object snapshot)
    {
        revertToSnapshot((T) snapshot);
    }
}
