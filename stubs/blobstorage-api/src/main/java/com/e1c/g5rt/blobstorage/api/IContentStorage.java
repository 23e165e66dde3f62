// Stand-in for the runtime's content storage interface: the members that its callers call.
package com.e1c.g5rt.blobstorage.api;

import java.io.InputStream;

public interface IContentStorage
{
	void upload(InputStream stream, ContentId contentId, String contentType, long contentLength);

	InputStream openInputStream(ContentId contentId);
}
