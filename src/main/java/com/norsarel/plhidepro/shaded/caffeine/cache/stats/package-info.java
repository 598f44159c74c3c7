/**
 * Makes fields, parameters and return values in the stats package non-null by default for the
 * Checker Framework, and has Error Prone flag any call whose return value is ignored.
 */
@CheckReturnValue
@DefaultQualifier.List({@DefaultQualifier(value = NonNull.class, locations = TypeUseLocation.FIELD),
        @DefaultQualifier(value = NonNull.class, locations = TypeUseLocation.PARAMETER),
        @DefaultQualifier(value = NonNull.class, locations = TypeUseLocation.RETURN)})
package com.norsarel.plhidepro.shaded.caffeine.cache.stats;

import com.google.errorprone.annotations.CheckReturnValue;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.framework.qual.DefaultQualifier;
import org.checkerframework.framework.qual.TypeUseLocation;
