/*
 * Builds a storage from the command-line arguments, prints whether it is available, uploads the
 * given file, prints its stored length and a link, loads it back into a new temporary directory
 * and finally deletes it.
 */
package example;

import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.s3storage.S3ContentStorage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Uploads a file, links to it, loads it back and deletes it. Arguments: endpoint, bucket, access
 * key, secret key, file path.
 */
public final class S3StorageExample
{
	public static void main(String[] args) throws Exception
	{
		S3ContentStorage storage = S3ContentStorage.builder()
				.endpoint(args[0])
				.bucket(args[1])
				.accessKeyId(args[2])
				.secretKeyId(args[3])
				.groupName("example")
				.build();
		System.out.println("available: " + storage.isAvailable());

		File file = new File(args[4]);
		// The id is the bare file name, so two files with equal names map to one object.
		ContentId contentId = ContentId.fromBlockFileName(file.getName());
		storage.upload(file, contentId, "application/octet-stream");
		System.out.println("stored length: " + storage.tryGetContentLength(contentId));
		System.out.println("link: " + storage.getUrl(contentId, file.getName()));

		Path loaded = storage.downloadAsync(contentId, Files.createTempDirectory("s3-example")).getPath();
		System.out.println("loaded: " + loaded + ", " + Files.size(loaded) + " bytes");

		storage.delete(contentId);
	}
}
