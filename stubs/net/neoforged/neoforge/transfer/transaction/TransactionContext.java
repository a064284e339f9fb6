// Stand-in for NeoForge's TransactionContext (host): the open transaction that changes are made in.
package net.neoforged.neoforge.transfer.transaction;

public interface TransactionContext
{
}
