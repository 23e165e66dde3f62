// Stand-in for the runtime's annotation: parameters in the package are non-null by default.
package com.e1c.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PACKAGE)
public @interface ParametersAreNonnullByDefault
{
}
