/**
 * Makes types in this root package non-null unless annotated Nullable.
 */
@NullMarked
package tv.melsatra.pipegraph;

import org.jspecify.annotations.NullMarked;
