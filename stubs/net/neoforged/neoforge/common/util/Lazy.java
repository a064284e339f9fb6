// Stand-in for NeoForge's Lazy (host): a supplier that computes its value on first use, then keeps it.
package net.neoforged.neoforge.common.util;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

public interface Lazy<T> extends Supplier<T>
{
    static <T> Lazy<T> of(Supplier<T> supplier)
    {
        return Suppliers.memoize(supplier::get)::get;
    }
}
