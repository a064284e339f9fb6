@NullMarked
package tv.melsatra.pipegraph.graph;

import org.jspecify.annotations.NullMarked;
