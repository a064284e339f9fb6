/**
 * Types in this package are non-null unless annotated otherwise.
 */
@NullMarked
package tv.melsatra.pipegraph.examples;

import org.jspecify.annotations.NullMarked;
