// Stand-in for the runtime's annotation: marks a value that may be null.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER})
public @interface Nullable
{
}
