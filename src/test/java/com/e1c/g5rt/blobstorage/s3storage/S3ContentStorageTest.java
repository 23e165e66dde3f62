/*
 * Starts one S3Proxy server for the whole class on a free local port, over a jclouds in-memory
 * store, and has each test build an S3ContentStorage against it through builder. Tests check
 * results both through the storage and straight in blobStore, which sees the exact object names
 * the storage writes. The buckets are shared by all tests, so writing tests use distinct group or
 * object names, and only the deleteAll test writes to "cleanup", the bucket it empties whole. The
 * rate reducer test sends no request at all.
 */
package com.e1c.g5rt.blobstorage.s3storage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.blobstorage.api.ContentId;
import com.e1c.g5rt.blobstorage.api.InsufficientBlobContentException;
import com.e1c.g5rt.blobstorage.s3storage.internal.RequestRateReducer;

import io.minio.errors.ErrorResponseException;
import io.minio.messages.ErrorResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStore;
import org.jclouds.blobstore.BlobStoreContext;
import org.jclouds.blobstore.options.ListContainerOptions;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Duration;

/**
 * Runs the storage against S3Proxy, an in-process S3 server over a transient blob store.
 */
class S3ContentStorageTest
{
	/**
	 * Fourteen bytes of UTF-8 text; every upload here sends it, and the range test expects its
	 * bytes 2 to 5, "llo,".
	 */
	private static final byte[] CONTENT = "hello, storage".getBytes(StandardCharsets.UTF_8);

	private static S3Proxy s3Proxy;
	private static BlobStore blobStore;
	private static String endpoint;

	@BeforeAll
	static void startS3Proxy() throws Exception
	{
		// The transient provider keeps blobs in memory for the life of the JVM. The buckets exist
		// before any storage is built; no bucket named "missing" is created, which the
		// availability test relies on.
		blobStore = ContextBuilder.newBuilder("transient").build(BlobStoreContext.class).getBlobStore();
		for (String bucket : new String[] {"bucket", "other", "cleanup"})
		{
			blobStore.createContainerInLocation(null, bucket);
		}
		// Port 0 lets the system choose a free port, which is only known after start, so endpoint
		// is built from getPort afterwards. These keys must match the ones builder passes for the
		// signatures to check out.
		s3Proxy = S3Proxy.builder()
				.blobStore(blobStore)
				.endpoint(URI.create("http://127.0.0.1:0"))
				.awsAuthentication(AuthenticationType.AWS_V2_OR_V4, "access", "secret")
				.build();
		s3Proxy.start();
		endpoint = "http://127.0.0.1:" + s3Proxy.getPort();
	}

	@AfterAll
	static void stopS3Proxy() throws Exception
	{
		s3Proxy.stop();
	}

	/**
	 * Sets only the proxy endpoint, bucket and keys; each test adds group, region, rate or watcher
	 * itself.
	 */
	private static S3ContentStorage.Builder builder(String bucket)
	{
		return S3ContentStorage.builder().endpoint(endpoint).bucket(bucket).accessKeyId("access").secretKeyId("secret");
	}

	private static ContentId id(String name)
	{
		return ContentId.fromBlockFileName(name);
	}

	/**
	 * Announces the exact length, 14; an upload announcing more is tested separately.
	 */
	private static void put(S3ContentStorage storage, String name)
	{
		storage.upload(new ByteArrayInputStream(CONTENT), id(name), "text/plain", CONTENT.length);
	}

	private static byte[] read(S3ContentStorage storage, String name) throws IOException
	{
		try (InputStream stream = storage.openInputStream(id(name)))
		{
			return stream.readAllBytes();
		}
	}

	@Test
	void builderMakesStorageWithoutSecretInToString()
	{
		S3ContentStorage storage = builder("bucket").region("us-east-1").groupName("built").requestPerSecond(50).build();
		assertTrue(storage.isAvailable());
		// The secret key is literally "secret", so this shows toString leaves it out; a null
		// watcher is rejected when set, before build.
		assertFalse(storage.toString().contains("secret"));
		assertThrows(IllegalArgumentException.class, () -> builder("bucket").requestWatcher(null));
	}

	@Test
	void isAvailableOnlyForExistingBucket()
	{
		assertTrue(builder("bucket").build().isAvailable());
		// The bucket was never created, so the check answers false instead of throwing.
		assertFalse(builder("missing").build().isAvailable());
	}

	@Test
	void uploadedStreamReadsBackUnderItsObjectName() throws IOException
	{
		S3ContentStorage storage = builder("bucket").build();
		put(storage, "abcd0001");
		assertArrayEquals(CONTENT, read(storage, "abcd0001"));
		// Without a group, abcd0001 is stored as ab/cd/abcd0001, its first two pairs of characters
		// becoming folders; with group "group", the name sits right under group/.
		assertTrue(blobStore.blobExists("bucket", "ab/cd/abcd0001"));

		put(builder("bucket").groupName("group").build(), "name");
		assertTrue(blobStore.blobExists("bucket", "group/name"));

		// 100 bytes are announced but the stream holds 14, so the upload fails with
		// InsufficientBlobContentException, whose cause is an IOException.
		InsufficientBlobContentException e = assertThrows(InsufficientBlobContentException.class,
				() -> storage.upload(new ByteArrayInputStream(CONTENT), id("abcd0002"), "text/plain", 100));
		assertInstanceOf(IOException.class, e.getCause());
	}

	@Test
	void uploadedFileHasItsLength(@TempDir Path dir) throws IOException
	{
		S3ContentStorage storage = builder("bucket").groupName("files").build();
		File file = Files.write(dir.resolve("blob"), CONTENT).toFile();
		storage.upload(file, id("file"), "text/plain");
		assertEquals(CONTENT.length, storage.tryGetContentLength(id("file")));
		// A missing object gives a null length, not an exception.
		assertNull(storage.tryGetContentLength(id("missing")));
	}

	@Test
	void rangeIncludesBothBounds() throws IOException
	{
		S3ContentStorage storage = builder("bucket").groupName("range").build();
		put(storage, "range");
		// Both bounds are inclusive: bytes 2 to 5 of "hello, storage" are l, l, o and the comma,
		// four bytes.
		try (InputStream stream = storage.openInputStreamRange(id("range"), 2, 5))
		{
			assertEquals("llo,", new String(stream.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	void deleteRemovesOneOrManyAndIgnoresMissing()
	{
		S3ContentStorage storage = builder("bucket").groupName("delete").build();
		put(storage, "single");
		storage.delete(id("single"));
		assertNull(storage.tryGetContentLength(id("single")));

		List<ContentId> ids = new ArrayList<>();
		// Ids with i divisible by 3 (50 of the 150, such as many0 and many3) are never uploaded,
		// so the batch delete meets 50 missing keys and 100 present ones.
		for (int i = 0; i < 150; i++)
		{
			if (i % 3 != 0)
			{
				put(storage, "many" + i);
			}
			ids.add(id("many" + i));
		}
		// An empty result means no id failed, missing ones included; the empty delete/ listing
		// then shows single and all 100 objects are gone.
		assertTrue(storage.delete(ids).isEmpty());
		assertTrue(blobStore.list("bucket", ListContainerOptions.Builder.prefix("delete/")).isEmpty());
	}

	@Test
	void deleteAllEmptiesGroupOrWholeBucket()
	{
		S3ContentStorage group = builder("cleanup").groupName("group").build();
		S3ContentStorage otherGroup = builder("cleanup").groupName("group2").build();
		// A listed name is decoded once: "+" and "%41" stay as they are.
		put(group, "a+b%41");
		put(otherGroup, "two");
		// With a group, deleteAll clears only that prefix, so group2's object survives.
		assertTrue(group.deleteAll());
		assertNull(group.tryGetContentLength(id("a+b%41")));
		assertNotNull(otherGroup.tryGetContentLength(id("two")));

		S3ContentStorage bucket = builder("cleanup").build();
		// 120 objects ab0000 to ab0119 with no group; since group2's "two" is still there from
		// above, a count of 0 shows that a storage without group empties the whole bucket.
		for (int i = 0; i < 120; i++)
		{
			put(bucket, String.format("ab%04d", i));
		}
		assertTrue(bucket.deleteAll());
		assertEquals(0, blobStore.countBlobs("cleanup"));
	}

	@Test
	void presignedUrlDownloadsWithFileName() throws IOException
	{
		S3ContentStorage storage = builder("bucket").groupName("url").build();
		put(storage, "url");
		// A null file name gives a plain presigned link, which downloads with no credentials added
		// by the test.
		HttpURLConnection plain = (HttpURLConnection)new URL(storage.getUrl(id("url"), null)).openConnection();
		assertArrayEquals(CONTENT, plain.getInputStream().readAllBytes());

		// The name travels inside the presigned link, and the proxy returns it as an attachment
		// Content-Disposition with the RFC 5987 filename*.
		HttpURLConnection named = (HttpURLConnection)new URL(storage.getUrl(id("url"), "отчёт 1.txt")).openConnection();
		assertEquals(200, named.getResponseCode());
		assertEquals("attachment; filename*=UTF-8''%D0%BE%D1%82%D1%87%D1%91%D1%82%201.txt",
				named.getHeaderField("Content-Disposition"));
	}

	@Test
	void downloadAsyncLoadsIntoTempDir(@TempDir Path dir) throws IOException
	{
		S3ContentStorage storage = builder("bucket").groupName("download").build();
		put(storage, "download");
		// The file is created directly in dir; getPath waits for the load before the content is
		// read.
		Path file = storage.downloadAsync(id("download"), dir).getPath();
		assertEquals(dir, file.getParent());
		assertArrayEquals(CONTENT, Files.readAllBytes(file));
	}

	@Test
	void uploadAsyncReportsSuccessAndFailure() throws Exception
	{
		S3ContentStorage storage = builder("bucket").groupName("async").build();
		// Starts as a non-null Throwable, so the later assertNull proves the callback ran with
		// null for success rather than never running.
		AtomicReference<Throwable> completed = new AtomicReference<>(new Throwable());
		Future<Duration> done = storage.uploadAsync(new ByteArrayInputStream(CONTENT), id("async"), "text/plain",
				CONTENT.length, completed::set);
		assertNotNull(done.get());
		assertNull(completed.get());
		assertArrayEquals(CONTENT, read(storage, "async"));

		// Announcing 100 of 14 bytes fails the upload: get wraps the
		// InsufficientBlobContentException in an ExecutionException, and the callback receives
		// that same exception.
		Future<Duration> failed = storage.uploadAsync(new ByteArrayInputStream(CONTENT), id("short"), "text/plain",
				100, completed::set);
		ExecutionException e = assertThrows(ExecutionException.class, failed::get);
		assertInstanceOf(InsufficientBlobContentException.class, e.getCause());
		assertEquals(e.getCause(), completed.get());
	}

	@Test
	void copyAsyncWritesIntoAnotherStorage() throws Exception
	{
		S3ContentStorage source = builder("bucket").groupName("copy").build();
		S3ContentStorage target = builder("other").groupName("copied").build();
		put(source, "copy");
		// Copies across buckets and groups under a new id; a null callback is accepted.
		source.copyAsync(id("copy"), target, id("target"), "text/plain", CONTENT.length, null).get();
		assertArrayEquals(CONTENT, read(target, "target"));
	}

	@Test
	void customWatcherSeesEveryRequestAndDecidesRetries()
	{
		AtomicInteger executing = new AtomicInteger();
		List<String> errors = new ArrayList<>();
		// Each attempt calls onRequestExecuting; each failure calls onRequestError with the count
		// of errors seen so far, and true asks for a retry.
		S3ContentStorage storage = builder("bucket").region("us-east-1").groupName("watched")
				.requestWatcher(new IS3RequestWatcher()
				{
					@Override
					public void onRequestExecuting()
					{
						executing.incrementAndGet();
					}

					@Override
					public boolean onRequestError(int knownErrorCount, String errorCode, Exception cause)
					{
						errors.add(knownErrorCount + " " + errorCode);
						// Counts 0 and 1 give true and count 2 gives false, so the missing key is
						// tried three times, making three errors and three executions, before a
						// RuntimeException surfaces.
						return knownErrorCount < 2;
					}
				})
				.build();
		assertThrows(RuntimeException.class, () -> storage.openInputStream(id("missing")));
		assertEquals(List.of("0 NoSuchKey", "1 NoSuchKey", "2 NoSuchKey"), errors);
		assertEquals(3, executing.get());
	}

	@Test
	void rateReducerRetriesTransientErrorsUntilItsLimit()
	{
		RequestRateReducer reducer = new RequestRateReducer(0, 2);
		// An error without code, such as a reset connection, is retried at count 1 but not at
		// count 2 for this reducer.
		assertTrue(reducer.onRequestError(1, null, new IOException("reset")));
		assertFalse(reducer.onRequestError(2, null, new IOException("reset")));
		// These three codes are retried even with status 400.
		for (String code : new String[] {"ServiceUnavailable", "SlowDown", "InternalError"})
		{
			assertTrue(reducer.onRequestError(0, code, answer(code, 400)), code);
		}
		// For other codes the status decides: 500 and 503 are retried, 501 and 404 are not.
		assertTrue(reducer.onRequestError(0, "Other", answer("Other", 500)));
		assertTrue(reducer.onRequestError(0, "Other", answer("Other", 503)));
		assertFalse(reducer.onRequestError(0, "NotImplemented", answer("NotImplemented", 501)));
		assertFalse(reducer.onRequestError(0, "NoSuchKey", answer("NoSuchKey", 404)));
	}

	/**
	 * Builds an ErrorResponseException with the code and a response carrying the status, without
	 * sending anything; the URL only has to be valid for okhttp's builder.
	 */
	private static ErrorResponseException answer(String code, int status)
	{
		Response response = new Response.Builder()
				.request(new Request.Builder().url(endpoint).build())
				.protocol(Protocol.HTTP_1_1)
				.code(status)
				.message(code)
				.build();
		return new ErrorResponseException(new ErrorResponse(code, code, null, null, null, null, null), response, null);
	}
}
