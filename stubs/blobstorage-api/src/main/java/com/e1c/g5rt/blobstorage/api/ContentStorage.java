// Stand-in for the runtime's base class of content storages and their builders.
package com.e1c.g5rt.blobstorage.api;

public abstract class ContentStorage implements IContentStorage
{
	protected ContentStorage(Builder<?, ?> builder)
	{
	}

	public abstract static class Builder<T extends ContentStorage, B extends Builder<T, B>>
	{
		protected abstract B thisInstance();

		public abstract T build();
	}
}
