/*
 * Callbacks handed to the storage's S3 client: one before a request runs, one when a request
 * fails.
 */
package com.e1c.g5rt.blobstorage.s3storage;

public interface IS3RequestWatcher
{
	void onRequestExecuting();

	boolean onRequestError(int knownErrorCount, String errorCode, Exception cause);
}
