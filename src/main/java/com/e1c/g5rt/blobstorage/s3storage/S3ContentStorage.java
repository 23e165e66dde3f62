/*
 * Stores blob content as objects in one S3 bucket through the MinIO client. Each content id
 * becomes an object key by getObjectName, and getContentId turns a key back into an id. Every
 * request goes through the one S3Client, which gets either the caller's request watcher or a
 * RequestRateReducer built from requestPerSecond. Checked client errors are logged at debug and
 * rethrown as RuntimeException, except where a method returns a status or null instead. The async
 * methods run the blocking ones on a shared thread pool and report the outcome to an optional
 * callback as well as through the Future.
 */
package com.e1c.g5rt.blobstorage.s3storage;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.ContentStorage;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.blobstorage.api.TemporaryContentFile;
import com.e1c.g5rt.blobstorage.s3storage.internal.FileNameEncoder;
import com.e1c.g5rt.blobstorage.s3storage.internal.RequestRateReducer;
import com.e1c.g5rt.blobstorage.s3storage.internal.S3AsyncOperationThreadPool;
import com.e1c.g5rt.blobstorage.s3storage.internal.S3Client;
import com.e1c.g5rt.utils.common.G5Exceptions;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.base.Stopwatch;

import io.minio.BucketExistsArgs;
import io.minio.GetObjectArgs;
import io.minio.GetPresignedObjectUrlArgs;
import io.minio.ListObjectsArgs;
import io.minio.PutObjectArgs;
import io.minio.RemoveObjectArgs;
import io.minio.RemoveObjectsArgs;
import io.minio.Result;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;
import io.minio.UploadObjectArgs;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.MinioException;
import io.minio.http.Method;
import io.minio.messages.DeleteError;
import io.minio.messages.DeleteObject;
import io.minio.messages.Item;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import java8.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Duration;

public final class S3ContentStorage extends ContentStorage
{
	private static final Logger LOGGER = LoggerFactory.getLogger(S3ContentStorage.class);

	/**
	 * A link made by getUrl stays valid for 5 seconds after it is made.
	 */
	private static final int PRESIGNED_URL_EXPIRY_SEC = 5;
	/**
	 * The part size is 10 MiB; see getPartSize for when the client picks its own.
	 */
	private static final long MIN_PART_SIZE = 10 * 1024 * 1024;
	/**
	 * Each batch delete request carries at most this many keys, and deleteAll also lists this many
	 * keys per page.
	 */
	private static final int DELETE_PAGE_SIZE = 100;

	private final String endpoint;
	private final String region;
	private final String bucket;
	private final String accessKeyId;
	/**
	 * Left out of toString, which goes into every log message.
	 */
	private final String secretKeyId;
	/**
	 * When null or empty, keys are spread over two directory levels; otherwise every key sits
	 * directly under this name and a slash.
	 */
	private final String groupName;
	/**
	 * Read only to build the default RequestRateReducer, and only when no watcher was given to the
	 * builder.
	 */
	private final int requestPerSecond;

	private final S3Client s3Client;

	private S3ContentStorage(Builder builder)
	{
		super(builder);
		this.endpoint = builder.endpoint;
		this.region = builder.region;
		this.bucket = builder.bucket;
		this.accessKeyId = builder.accessKeyId;
		this.secretKeyId = builder.secretKeyId;
		this.groupName = builder.groupName;
		this.requestPerSecond = builder.requestPerSecond;
		// Every field is assigned before this line because the client receives this instance while
		// it is still being built.
		this.s3Client = new S3Client(this, builder.requestWatcher != null
				? builder.requestWatcher
				: new RequestRateReducer(this.requestPerSecond));
	}

	public String getEndpoint()
	{
		return this.endpoint;
	}

	public String getRegion()
	{
		return this.region;
	}

	public String getBucket()
	{
		return this.bucket;
	}

	public String getAccessKeyId()
	{
		return this.accessKeyId;
	}

	public String getSecretKeyId()
	{
		return this.secretKeyId;
	}

	public String getGroupName()
	{
		return this.groupName;
	}

	public int getRequestPerSecond()
	{
		return this.requestPerSecond;
	}

	/**
	 * Any checked client error counts as not available and is logged only at debug. Unchecked
	 * exceptions still propagate.
	 */
	public boolean isAvailable()
	{
		try
		{
			return this.s3Client.bucketExists(BucketExistsArgs
					.builder()
					.bucket(this.bucket)
					.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " is not available", e);
			}
			return false;
		}
	}

	/**
	 * The part size comes from the file length, so a file over the 10000-part limit lets the
	 * client choose the size.
	 */
	public void upload(File transientBlockFile, ContentId contentId, String contentType)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			this.s3Client.uploadObject(UploadObjectArgs
					.builder()
					.bucket(this.bucket)
					.filename(transientBlockFile.getAbsolutePath(), this.getPartSize(transientBlockFile.length()))
					.contentType(contentType)
					.object(objectName)
					.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " put object " + objectName + " request error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * A stream that ends before contentLength bytes becomes InsufficientBlobContentException by
	 * either of two routes, so callers can tell it from other failures.
	 */
	@Override
	public void upload(InputStream stream, ContentId contentId, String contentType, long contentLength)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			this.s3Client.putObject(PutObjectArgs
					.builder()
					.bucket(this.bucket)
					.stream(stream, contentLength, this.getPartSize(contentLength))
					.contentType(contentType)
					.object(objectName)
					.build());
		}
		catch (InsufficientDataException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " put object " + objectName + " request error", e);
			}
			throw new InsufficientBlobContentException(e.getMessage(), e);
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " put object " + objectName + " request error", e);
			}
			// The client's part reader ends a short stream with this IOException.
			if (e instanceof IOException && "unexpected EOF".equals(e.getMessage()))
			{
				throw new InsufficientBlobContentException(e.getMessage(), e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * The caller owns the returned stream and must close it, as copyAsync does with
	 * try-with-resources.
	 */
	public InputStream openInputStream(ContentId contentId)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			return this.s3Client.getObject(GetObjectArgs
					.builder()
					.bucket(this.bucket)
					.object(objectName)
					.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " get object " + objectName + " request error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Both bounds are inclusive: from 0 to 99 asks for 100 bytes from offset 0.
	 */
	public InputStream openInputStreamRange(ContentId contentId, long from, long to)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			return this.s3Client.getObject(GetObjectArgs
					.builder()
					.bucket(this.bucket)
					.object(objectName)
					.offset(from)
					.length(to - from + 1)
					.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " get object " + objectName + " part request error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike the batch delete, any failure here is thrown rather than collected.
	 */
	public void delete(ContentId contentId)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			this.s3Client.removeObject(RemoveObjectArgs
					.builder()
					.bucket(this.bucket)
					.object(objectName)
					.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " remove object request error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the ids in pages of DELETE_PAGE_SIZE: 250 ids give requests of 100, 100 and 50 keys.
	 * Returns only the failed ids with their cause, and treats NoSuchKey as success. An empty
	 * collection sends nothing and returns an empty map.
	 */
	public Map<ContentId, Exception> delete(Collection<ContentId> contentIds)
	{
		Map<ContentId, Exception> errors = new HashMap<>();
		Iterator<ContentId> it = contentIds.iterator();
		while (it.hasNext())
		{
			List<DeleteObject> deleteObjects = new LinkedList<>();
			while (deleteObjects.size() < DELETE_PAGE_SIZE && it.hasNext())
			{
				ContentId contentId = it.next();
				String objectName = this.getObjectName(contentId);
				deleteObjects.add(new DeleteObject(objectName));
			}

			Iterable<Result<DeleteError>> results = this.s3Client.removeObjects(RemoveObjectsArgs
					.builder()
					.bucket(this.bucket)
					.objects(deleteObjects)
					.build());

			// Each result stands for one key that was not deleted.
			for (Result<DeleteError> error : results)
			{
				try
				{
					if (error.get().code().equals("NoSuchKey"))
					{
						continue;
					}

					// getContentId reverses getObjectName to get the failed key back as an id.
					ContentId contentId = this.getContentId(error.get().objectName());
					errors.put(contentId, new RuntimeException(error.get().toString()));
				}
				catch (ErrorResponseException e)
				{
					if (e.errorResponse().code().equals("NoSuchKey"))
					{
						continue;
					}

					ContentId contentId = this.getContentId(e.errorResponse().objectName());
					errors.put(contentId, e);
				}
				catch (IOException | MinioException | GeneralSecurityException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		return errors;
	}

	/**
	 * Makes a presigned GET link for the object. With a fileName, the link asks the server to
	 * answer with an attachment disposition whose filename* value comes from FileNameEncoder. A
	 * null fileName leaves the response headers alone.
	 */
	public String getUrl(ContentId contentId, @Nullable String fileName)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			GetPresignedObjectUrlArgs.Builder builder = GetPresignedObjectUrlArgs
					.builder()
					.bucket(this.bucket)
					.object(objectName)
					.method(Method.GET)
					.expiry(PRESIGNED_URL_EXPIRY_SEC, TimeUnit.SECONDS);

			if (fileName != null)
			{
				Map<String, String> queryParams = new HashMap<>();
				queryParams.put("response-content-disposition",
						"attachment; filename*=" + FileNameEncoder.encodeUTF8Filename(fileName));
				builder = builder.extraQueryParams(queryParams);
			}

			return this.s3Client.getPresignedObjectUrl(builder.build());
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " object " + objectName + " presigned url generate error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns the stored object size, or null when the server answers NoSuchKey. Any other error
	 * is thrown.
	 */
	public @Nullable Long tryGetContentLength(ContentId contentId)
	{
		String objectName = this.getObjectName(contentId);
		try
		{
			StatObjectResponse stat = this.s3Client.statObject(StatObjectArgs
					.builder()
					.bucket(this.bucket)
					.object(objectName)
					.build());
			return stat.size();
		}
		catch (ErrorResponseException e)
		{
			// A missing object is an expected answer here, so it is not logged.
			if (e.errorResponse().code().equals("NoSuchKey"))
			{
				return null;
			}
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " stat object " + objectName + " request error", e);
			}
			throw new RuntimeException(e);
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Storage " + this + " stat object " + objectName + " request error", e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Lists the objects one page at a time and deletes each page in a single request, until a page
	 * comes back short or 10 requests have failed. Returns false if any delete failed or any
	 * checked error stopped the run; the error is logged at warn.
	 */
	public boolean deleteAll()
	{
		try
		{
			boolean result = true;
			String lastObjectName = null;
			int errorRequestCount = 0;
			// Only pages whose delete reports errors count toward the limit, so pages that succeed
			// never end the loop.
			while (errorRequestCount < 10)
			{
				ListObjectsArgs.Builder listRequest = ListObjectsArgs
						.builder()
						.bucket(this.bucket)
						.maxKeys(DELETE_PAGE_SIZE);
				// Ungrouped keys have the form ab/cd/name and need a recursive listing. Grouped
				// keys sit directly under the prefix, so a flat listing of group/ finds them all.
				if (G5Strings.isNullOrEmpty(this.groupName))
				{
					listRequest.recursive(true);
				}
				else
				{
					listRequest.prefix(this.groupName + '/');
				}

				// Resuming after the last key seen means pages already handled, failed ones
				// included, are not listed again.
				if (lastObjectName != null)
				{
					listRequest.startAfter(lastObjectName);
				}
				Iterable<Result<Item>> objects = this.s3Client.listObjects(listRequest.build());

				List<DeleteObject> deleteObjects = new LinkedList<>();
				// item.get() can throw a checked client error, which ends the whole run through
				// the outer catch.
				for (Result<Item> item : objects)
				{
					// The client already decodes the URL-encoded names of the listing, so they are
					// used as delete keys as they are.
					lastObjectName = item.get().objectName();
					deleteObjects.add(new DeleteObject(lastObjectName));
				}

				// Records only whether the page had a failure, not which keys failed.
				boolean hasError = false;
				Iterable<Result<DeleteError>> results = this.s3Client.removeObjects(RemoveObjectsArgs
						.builder()
						.bucket(this.bucket)
						.objects(deleteObjects)
						.build());
				// The first result is enough to mark the page as failed.
				for (Result<DeleteError> ignored : results)
				{
					hasError = true;
					break;
				}
				if (hasError)
				{
					result = false;
					errorRequestCount++;
				}

				// A short page means the listing is done: 230 objects give pages of 100, 100 and
				// 30, so three rounds. With exactly 100 objects, a second round lists nothing and
				// sends an empty delete before stopping.
				if (deleteObjects.size() < DELETE_PAGE_SIZE)
				{
					break;
				}
			}
			return result;
		}
		catch (IOException | MinioException | NoSuchAlgorithmException | InvalidKeyException e)
		{
			if (LOGGER.isWarnEnabled())
			{
				LOGGER.warn("Storage " + this + " cleanup error", e);
			}
			return false;
		}
	}

	/**
	 * Returns at once; TemporaryContentFile.beginLoad fetches the content on the shared S3 pool.
	 */
	public IContentFile downloadAsync(ContentId contentId, Path tempDir)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Start loading object {} from storage {}", contentId.getBlockFileName(), this);
		}
		return TemporaryContentFile.beginLoad(this, contentId, tempDir,
				S3AsyncOperationThreadPool.S3_DEFAULT_THREAD_POOL);
	}

	/**
	 * Runs upload on the shared pool. The Future yields how long the upload took, or fails with
	 * the same throwable that onComplete receives. The stream is not closed here, so the caller
	 * keeps ownership.
	 */
	public Future<Duration> uploadAsync(InputStream stream, ContentId contentId, String contentType, long contentLength,
										@Nullable Consumer<Throwable> onComplete)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Start uploading object {} to storage {}", contentId.getBlockFileName(), this);
		}
		return S3AsyncOperationThreadPool.S3_DEFAULT_THREAD_POOL.submit(() -> {
			try
			{
				Stopwatch stopwatch = Stopwatch.createStarted();

				this.upload(stream, contentId, contentType, contentLength);

				stopwatch.stop();
				if (onComplete != null)
				{
					// The callback runs on the pool thread before the Future completes, with null
					// meaning success.
					onComplete.accept(null);
				}
				// The time covers only the upload itself, not the wait in the pool queue.
				return Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS));
			}
			catch (Throwable e)
			{
				if (onComplete != null)
				{
					onComplete.accept(e);
				}
				throw e;
			}
		});
	}

	/**
	 * Reads the object from this storage and streams it into targetStorage under targetContentId,
	 * on the shared pool, with the same callback and Future rules as uploadAsync.
	 */
	public Future<Duration> copyAsync(ContentId contentId, IContentStorage targetStorage, ContentId targetContentId,
									  String contentType, long contentLength,
									  @Nullable Consumer<Throwable> onComplete)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Start copy object {} to storage {}", contentId.getBlockFileName(), this);
		}
		return S3AsyncOperationThreadPool.S3_DEFAULT_THREAD_POOL.submit(() -> {
			// Started before the source stream is opened, so the duration includes the GET
			// request.
			Stopwatch stopwatch = Stopwatch.createStarted();
			try (InputStream stream = this.openInputStream(contentId))
			{
				targetStorage.upload(stream, targetContentId, contentType, contentLength);
				stopwatch.stop();
				if (onComplete != null)
				{
					onComplete.accept(null);
				}
				return Duration.ofNanos(stopwatch.elapsed(TimeUnit.NANOSECONDS));
			}
			catch (Exception e)
			{
				if (onComplete != null)
				{
					onComplete.accept(e);
				}
				throw (RuntimeException) G5Exceptions.throwAsUnchecked(e);
			}
		});
	}

	/**
	 * Ungrouped: "abcdef" becomes "ab/cd/abcdef", so the block file name must have at least four
	 * characters. Grouped with "g": "g/abcdef".
	 */
	private String getObjectName(ContentId contentId)
	{
		String blockFileName = contentId.getBlockFileName();
		return G5Strings.isNullOrEmpty(this.groupName)
				?
				blockFileName.substring(0, 2) + '/' + blockFileName.substring(2, 4) + '/' + blockFileName
				:
				this.groupName + '/' + blockFileName;
	}

	private ContentId getContentId(String objectName)
	{
		// Drops the 6-character "ab/cd/" shard prefix, or the group name plus its slash:
		// "g/abcdef" gives "abcdef".
		String blockFileName = objectName.substring(G5Strings.isNullOrEmpty(this.groupName) ? 6 : this.groupName.length() + 1);
		return ContentId.fromBlockFileName(blockFileName);
	}

	/**
	 * The cutoff is 10000 × 10 MiB. A 5 GiB upload uses 10 MiB parts (512 of them), while 200 GB
	 * returns 0.
	 */
	private long getPartSize(long contentLength)
	{
		// Content larger than 10000 parts of the minimal size: let the client choose the part size
		return 104857600000L < contentLength ? 0 : MIN_PART_SIZE;
	}

	@Override
	public String toString()
	{
		// Used in every log message in this class.
		return "S3{" +
				"endpoint='" + this.endpoint + '\'' +
				", region='" + this.region + '\'' +
				", bucket='" + this.bucket + '\'' +
				", accessKeyId='" + this.accessKeyId + '\'' +
				", groupName='" + this.groupName + '\'' +
				'}';
	}

	public static Builder builder()
	{
		return new Builder();
	}

	/**
	 * Setters only store values, and build checks none of them. Unset strings stay null and
	 * requestPerSecond stays 0.
	 */
	public static final class Builder extends ContentStorage.Builder<S3ContentStorage, Builder>
	{
		private String endpoint;
		private String region;
		private String bucket;
		private String accessKeyId;
		private String secretKeyId;
		private String groupName;
		private int requestPerSecond;
		/**
		 * When still null at build time, the storage builds a RequestRateReducer instead.
		 */
		private IS3RequestWatcher requestWatcher;

		public Builder endpoint(String endpoint)
		{
			this.endpoint = endpoint;
			return this.thisInstance();
		}

		public Builder region(String region)
		{
			this.region = region;
			return this.thisInstance();
		}

		public Builder bucket(String bucket)
		{
			this.bucket = bucket;
			return this.thisInstance();
		}

		public Builder accessKeyId(String accessKeyId)
		{
			this.accessKeyId = accessKeyId;
			return this.thisInstance();
		}

		public Builder secretKeyId(String secretKeyId)
		{
			this.secretKeyId = secretKeyId;
			return this.thisInstance();
		}

		public Builder groupName(String groupName)
		{
			this.groupName = groupName;
			return this.thisInstance();
		}

		public Builder requestPerSecond(int requestPerSecond)
		{
			// Negative rates are stored as 0, so -5 becomes 0.
			this.requestPerSecond = requestPerSecond < 0 ? 0 : requestPerSecond;
			return this.thisInstance();
		}

		public Builder requestWatcher(IS3RequestWatcher requestWatcher)
		{
			// Null is rejected; to keep the default watcher, don't call this setter.
			G5Preconditions.checkArgumentNotNull(requestWatcher);
			this.requestWatcher = requestWatcher;
			return this.thisInstance();
		}

		@Override
		protected Builder thisInstance()
		{
			return this;
		}

		@Override
		public S3ContentStorage build()
		{
			return new S3ContentStorage(this);
		}
	}
}
