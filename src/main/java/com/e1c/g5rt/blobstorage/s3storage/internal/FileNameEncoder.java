package com.e1c.g5rt.blobstorage.s3storage.internal;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a file name as an RFC 5987 ext-value for the filename* parameter of
 * Content-Disposition.
 */
public final class FileNameEncoder
{
    /**
     * The attr-chars besides ASCII letters and digits. All other bytes are percent-encoded.
     */
    private static final String ATTR_CHARS = "!#$&+-.^_`|~";

    private FileNameEncoder()
    {}

    /**
     * For example, "отчёт 1.txt" gives "UTF-8''%D0%BE%D1%82%D1%87%D1%91%D1%82%201.txt".
     */
    public static String encodeUTF8Filename(String fileName)
    {
        StringBuilder result = new StringBuilder("UTF-8''");
        for (byte b : fileName.getBytes(StandardCharsets.UTF_8))
        {
            char c = (char)(b & 0xFF);
            if (c < 0x80 && (Character.isLetterOrDigit(c) || ATTR_CHARS.indexOf(c) >= 0))
            {
                result.append(c);
            }
            else
            {
                result.append(String.format("%%%02X", b & 0xFF));
            }
        }
        return result.toString();
    }
}
