package tv.melsatra.pipegraph.utils;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public final class TransactionUtils
{
    /**
     * Transaction.open takes no parent for a root transaction.
     */
    public static final @Nullable TransactionContext ROOT = null;

    private TransactionUtils()
    {
    }
}
