// Stand-in for the runtime's exception: content ended before its announced length.
package com.e1c.g5rt.blobstorage.api;

public class InsufficientBlobContentException extends RuntimeException
{
	public InsufficientBlobContentException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
