// Stand-in for NeoForge's EnergyHandler (host): something that takes energy inside a transaction.
package net.neoforged.neoforge.transfer.energy;

import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public interface EnergyHandler
{
    /**
     * Returns how much of amount was taken. What is taken stays only if the transaction commits.
     */
    int insert(int amount, TransactionContext transaction);
}
