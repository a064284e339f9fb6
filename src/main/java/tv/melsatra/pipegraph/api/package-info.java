/**
 * Makes types in the api package non-null unless annotated Nullable.
 */
@NullMarked
package tv.melsatra.pipegraph.api;

import org.jspecify.annotations.NullMarked;
