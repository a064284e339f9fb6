// Stand-in for Minecraft's ProfilerFiller (host): marks where named sections of work begin and end.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public interface ProfilerFiller
{
    void push(String name);

    void push(Supplier<String> name);

    void pop();
}
