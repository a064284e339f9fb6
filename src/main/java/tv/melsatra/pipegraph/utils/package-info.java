/**
 * Makes every type in the utils package non-null unless it is annotated Nullable.
 */
@NullMarked
package tv.melsatra.pipegraph.utils;

import org.jspecify.annotations.NullMarked;
