// Stand-in for the runtime's content id: a blob named by its block file name.
package com.e1c.g5rt.blobstorage.api;

public final class ContentId
{
	private final String blockFileName;

	private ContentId(String blockFileName)
	{
		this.blockFileName = blockFileName;
	}

	public static ContentId fromBlockFileName(String blockFileName)
	{
		return new ContentId(blockFileName);
	}

	public String getBlockFileName()
	{
		return this.blockFileName;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ContentId && this.blockFileName.equals(((ContentId)other).blockFileName);
	}

	@Override
	public int hashCode()
	{
		return this.blockFileName.hashCode();
	}
}
