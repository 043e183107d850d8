/*
 * Opens checked GET connections and streams a response body to a file. openConnection rejects
 * non-2xx statuses before it returns. downloadToFile takes the returned connection, reports the
 * length and byte-count progress through a ProgressListener, and always disconnects it.
 * isUnacceptableContentType can test the connection's media type in between.
 */
package com.mivorio.dev601399.app1014738;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP requests and downloads.
 */
final class HttpUtil
{
    /** Told of a download's size and its progress; onProgress returns true to cancel it. */
    interface ProgressListener
    {
        /** How many bytes pass between two progress reports. */
        int getProgressInterval();

        void onContentLength(long contentLength);

        boolean onProgress(long progressBytes);
    }

    private HttpUtil()
    {
    }

    /**
     * Opens a GET request that follows redirects. A status other than 2xx throws
     * FileNotFoundException.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null)
            connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request and waits for the status, so the timeouts and headers
        // above must be set before this call.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300)
        {
            // Disconnecting here releases a connection that the caller never receives.
            connection.disconnect();
            throw new FileNotFoundException(url + ": HTTP " + status);
        }
        return connection;
    }

    /** True when the response's media type, without its parameters, is one of the types. */
    static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> types)
    {
        String contentType = connection.getContentType();
        if (contentType == null)
            return false;
        // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg" before the comparison; a response
        // with no content type matches nothing.
        String mediaType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        for (String type : types)
            if (type.equalsIgnoreCase(mediaType))
                return true;
        return false;
    }

    /**
     * Writes the response to the file, reporting progress every interval and at the end. When the
     * listener cancels, the partial file is deleted.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException
    {
        // getContentLength gives -1 when the length is unknown, and that value is passed on as it
        // is.
        listener.onContentLength(connection.getContentLength());
        long total = 0;
        long reported = 0;
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            while (!cancelled && (count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
                total += count;
                // Example: with an interval of 65536 and full 8192-byte reads, reports go out at
                // 65536, 131072 and so on; reported holds the last total sent.
                if (total - reported >= listener.getProgressInterval())
                {
                    reported = total;
                    cancelled = listener.onProgress(total);
                }
            }
            // Sends a final report for the bytes read since the last interval, unless the last
            // report already covered them; a cancel returned here still deletes the file.
            if (!cancelled && reported != total)
                cancelled = listener.onProgress(total);
        }
        finally
        {
            // Try-with-resources has closed both streams before this runs, so the file is deleted
            // only after its stream is closed.
            connection.disconnect();
        }
        if (cancelled)
            file.delete();
    }
}
