// Stand-in for Minecraft's Profiler (host): profiling is off, so the sections are not recorded.
package net.minecraft.util.profiling;

import java.util.function.Supplier;

public final class Profiler
{
    private static final ProfilerFiller OFF = new ProfilerFiller()
    {
        @Override
        public void push(String name)
        {
        }

        @Override
        public void push(Supplier<String> name)
        {
        }

        @Override
        public void pop()
        {
        }
    };

    public static ProfilerFiller get()
    {
        return OFF;
    }

    private Profiler()
    {
    }
}
