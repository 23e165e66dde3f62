/*
 * Extends MinioClient so that each HTTP call goes through a retry loop steered by an
 * IS3RequestWatcher. Before each try the watcher is told that a request is starting, which lets it
 * throttle. When the call fails with a response, IO, server, internal or invalid-response error,
 * the watcher decides whether to loop again or let the exception out. The client is configured
 * from the storage's endpoint, optional region and keys.
 */
package com.e1c.g5rt.blobstorage.s3storage.internal;

import com.e1c.g5rt.blobstorage.s3storage.IS3RequestWatcher;
import com.e1c.g5rt.blobstorage.s3storage.S3ContentStorage;
import com.e1c.g5rt.utils.common.G5Strings;
import com.google.common.collect.Multimap;

import io.minio.MinioClient;
import io.minio.errors.ErrorResponseException;
import io.minio.errors.InsufficientDataException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;
import io.minio.errors.XmlParserException;
import io.minio.http.Method;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import okhttp3.Headers;
import okhttp3.Response;

/** Класс реализует небольшую прослойку для отслеживания ошибок работы s3api. */
public final class S3Client
    extends
        MinioClient
{
    private final IS3RequestWatcher requestWatcher;

    public S3Client(S3ContentStorage storage,
        IS3RequestWatcher requestWatcher)
    {
        super(createMinioClient(storage));
        this.requestWatcher = requestWatcher;
    }

    @Override
    protected Response execute(Method method,
        String bucketName,
        String objectName,
        String region,
        Headers headers,
        Multimap<String, String> queryParamMap,
        Object body,
        int length)
        throws ErrorResponseException,
            InsufficientDataException,
            InternalException,
            InvalidKeyException,
            InvalidResponseException,
            IOException,
            NoSuchAlgorithmException,
            ServerException,
            XmlParserException
    {
        // Passed to the watcher as the number of earlier failed tries, so the first failure
        // reports 0.
        int attempt = 0;
        while (true)
        {
            // Called on retries too, so each repeat consumes a rate permit.
            requestWatcher.onRequestExecuting();

            try
            {
                return super.execute(method,
                    bucketName,
                    objectName,
                    region,
                    headers,
                    queryParamMap,
                    body,
                    length);
            }
            catch (ErrorResponseException e)
            {
                // The S3 error code from the response lets the watcher match codes such as
                // SlowDown.
                if (!requestWatcher.onRequestError(attempt, e.errorResponse().code(), e))
                {
                    throw e;
                }
            }
            catch (IOException | ServerException | InternalException | InvalidResponseException e)
            {
                // These failures carry no S3 error code, so null is passed.
                if (!requestWatcher.onRequestError(attempt, null, e))
                {
                    throw e;
                }
            }

            // Reached only when a retry was approved; other exception types propagate at once
            // without consulting the watcher.
            attempt++;
        }
    }

    /**
     * Builds the client whose settings this subclass receives through the super call.
     */
    private static MinioClient createMinioClient(S3ContentStorage storage)
    {
        MinioClient.Builder minioClientBuilder = MinioClient.builder();
        minioClientBuilder.endpoint(storage.getEndpoint());
        //Проверка для того, чтобы некорректная строка без региона не приводила к ошибке
        if (!G5Strings.isNullOrBlank(storage.getRegion()))
        {
            minioClientBuilder.region(storage.getRegion());
        }
        minioClientBuilder.credentials(storage.getAccessKeyId(), storage.getSecretKeyId());

        return minioClientBuilder.build();
    }
}
