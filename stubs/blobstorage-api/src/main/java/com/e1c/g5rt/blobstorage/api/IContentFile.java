// Stand-in for the runtime's interface of a blob loaded into a local file.
package com.e1c.g5rt.blobstorage.api;

import java.nio.file.Path;

public interface IContentFile
{
	/**
	 * Waits for the load to end and returns the file, or rethrows the failure of the load.
	 */
	Path getPath();
}
