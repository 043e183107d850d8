/*
 * Runs on a background thread to fetch the statistics page beside a stream's url, parse it with
 * ShoutcastMetadata.parse, and report through the listener on the main thread. doInBackground
 * leaves the stream url and a failure code in fields. onPostExecute reads those fields to pick the
 * listener method. The code stays 0 when metadata was parsed.
 */
package com.mivorio.dev601399.app1014738;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream server's statistics page 7.html, found beside the stream's url. The
 * listener gets the statistics, or onPageLoaded with the stream's url and why the page could not
 * be read: PAGE_UNREACHABLE, PAGE_ERROR (an HTTP error status) or PAGE_UNREADABLE.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, ShoutcastMetadata>
{
    static final int PAGE_UNREACHABLE = -1;
    static final int PAGE_ERROR = -2;
    static final int PAGE_UNREADABLE = -3;

    public interface Listener
    {
        void onMetadataLoaded(ShoutcastMetadata metadata);

        void onPageLoaded(String uri, int code);
    }

    private final Listener listener;
    private String streamUri;
    private int code;

    public RemoteMetadataTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uris)
    {
        streamUri = uris[0];
        try
        {
            HttpURLConnection connection = HttpUtil.openConnection(new URL(new URL(streamUri), "7.html").toString(),
                    "text/html", "Mozilla/5.0", 15000, 15000);
            try (InputStream in = connection.getInputStream())
            {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1)
                    page.write(buffer, 0, count);
                ShoutcastMetadata metadata = ShoutcastMetadata.parse(page.toString(StandardCharsets.UTF_8.name()));
                if (metadata == null)
                    code = PAGE_UNREADABLE;
                return metadata;
            }
            finally
            {
                connection.disconnect();
            }
        }
        catch (java.io.FileNotFoundException e)
        {
            // HttpURLConnection signals a missing page with FileNotFoundException, which must be
            // caught before IOException because it is a subclass; a malformed url or a timeout
            // falls to the next branch.
            code = PAGE_ERROR;
        }
        catch (IOException e)
        {
            code = PAGE_UNREACHABLE;
        }
        return null;
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata)
    {
        if (metadata != null)
            listener.onMetadataLoaded(metadata);
        else
            listener.onPageLoaded(streamUri, code);
    }
}
