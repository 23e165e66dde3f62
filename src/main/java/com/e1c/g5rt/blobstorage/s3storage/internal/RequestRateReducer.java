/*
 * Throttles and retries S3 requests as an IS3RequestWatcher. onRequestExecuting blocks on an
 * optional rate limiter before each request, and onRequestError decides whether a failed request
 * should be repeated. A retry is allowed only while the attempt number is below the limit and the
 * failure is a transport or server-side error, and it is preceded by a sleep of attempt times 100
 * ms.
 */
package com.e1c.g5rt.blobstorage.s3storage.internal;

import com.e1c.g5rt.blobstorage.s3storage.IS3RequestWatcher;
import com.e1c.g5rt.exceptions.common.G5InterruptedException;
import com.google.common.util.concurrent.RateLimiter;

import io.minio.errors.ErrorResponseException;
import io.minio.errors.InternalException;
import io.minio.errors.InvalidResponseException;
import io.minio.errors.ServerException;

import java.io.IOException;

public class RequestRateReducer
    implements
        IS3RequestWatcher
{
    private final RateLimiter limiter;
    private int attemptsNumber = 10;

    public RequestRateReducer(int requestPerSecond)
    {
        // A non-positive rate disables throttling, so onRequestExecuting never blocks.
        limiter = requestPerSecond > 0 ? RateLimiter.create(requestPerSecond) : null;
    }

    public RequestRateReducer(int requestPerSecond, int attemptsNumber)
    {
        this(requestPerSecond);
        // A negative limit becomes 0, which makes the first failure final.
        this.attemptsNumber = Math.max(attemptsNumber, 0);
    }

    @Override
    public void onRequestExecuting()
    {
        if (limiter != null)
        {
            limiter.acquire();
        }
    }

    @Override
    public boolean onRequestError(int attempt,
        String s3ErrorCode,
        Exception error)
    {
        // With the default limit of 10 and attempts counted from 0, failures 0 to 9 are retried
        // after sleeps of 0 to 900 ms, and the eleventh failure is returned as final.
        if (attempt >= attemptsNumber)
        {
            return false;
        }

        if (error instanceof IOException || error instanceof ServerException
            || error instanceof InvalidResponseException || error instanceof InternalException
            || canIgnoreS3Error(s3ErrorCode, error))
        {
            try
            {
                Thread.sleep(attempt * 100L);
                return true;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                e.addSuppressed(error);
                throw new G5InterruptedException(e);
            }
        }

        return false;
    }
    
    private boolean canIgnoreS3Error(String s3ErrorCode,
        Exception error)
    {
        // HTTP 501 is excluded, so only 500 and codes from 502 upward are retried.
        return "ServiceUnavailable".equalsIgnoreCase(s3ErrorCode)
            || "SlowDown".equalsIgnoreCase(s3ErrorCode)
            || "InternalError".equalsIgnoreCase(s3ErrorCode)
            || (error instanceof ErrorResponseException
                && (((ErrorResponseException)error).response().code() == 500
                    || ((ErrorResponseException)error).response().code() > 501));
    }
}
