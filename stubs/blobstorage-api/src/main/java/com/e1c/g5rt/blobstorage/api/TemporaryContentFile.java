// Stand-in for the runtime's class that loads a blob into a new file in a temporary directory.
package com.e1c.g5rt.blobstorage.api;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public final class TemporaryContentFile implements IContentFile
{
	private final Future<Path> load;

	private TemporaryContentFile(Future<Path> load)
	{
		this.load = load;
	}

	/**
	 * Returns at once; the object is loaded on the executor.
	 */
	public static TemporaryContentFile beginLoad(IContentStorage storage, ContentId contentId, Path tempDir,
			ExecutorService executor)
	{
		return new TemporaryContentFile(executor.submit(() -> {
			Path file = Files.createTempFile(tempDir, contentId.getBlockFileName(), null);
			try (InputStream stream = storage.openInputStream(contentId))
			{
				Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING);
			}
			return file;
		}));
	}

	@Override
	public Path getPath()
	{
		try
		{
			return this.load.get();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
		catch (ExecutionException e)
		{
			throw e.getCause() instanceof RuntimeException
					? (RuntimeException)e.getCause()
					: new IllegalStateException(e.getCause());
		}
	}
}
