// Stand-in for the runtime's exception helpers.
package com.e1c.g5rt.utils.common;

public final class G5Exceptions
{
	private G5Exceptions()
	{
	}

	/**
	 * Rethrows the throwable as it is, checked or not. It never returns: the return type lets a
	 * caller write {@code throw (RuntimeException) G5Exceptions.throwAsUnchecked(e)}.
	 */
	public static RuntimeException throwAsUnchecked(Throwable throwable)
	{
		G5Exceptions.<RuntimeException>throwAs(throwable);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwAs(Throwable throwable) throws T
	{
		throw (T)throwable;
	}
}
