package com.Quasator.LaguJawa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream's server status: the server's 7.html page, whose body is one line of
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate and the
 * song title, comma-separated. A server that is down or answers anything else gives
 * LookupResult.empty().
 */
public class RemoteInfoTask extends TrackInfoTask<String>
{
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * 0 means no error. Otherwise it holds the HTTP code of a non-200 answer, -1 for a connection
     * or read failure, or -3 for a page without a status line.
     */
    private int errorCode;

    public RemoteInfoTask(TrackInfoTaskCallback callback)
    {
        super(callback);
    }

    @Override
    protected LookupResult doInBackground(String... urls)
    {
        trackUri = urls[0];
        String page;
        try
        {
            URL stream = new URL(trackUri);
            // The stream's protocol, host and port with the path replaced. A URL with no port
            // gives -1, which the URL constructor takes as the protocol's default.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            try
            {
                // the server sends the stream itself, not the page, to a client that is not a browser
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                {
                    errorCode = responseCode;
                    return LookupResult.empty();
                }
                page = read(connection.getInputStream());
            } finally
            {
                // Runs even when getResponseCode or the read throws.
                connection.disconnect();
            }
        } catch (IOException e)
        {
            errorCode = -1;
            return LookupResult.empty();
        }

        LookupResult result = parse(page);
        if (result == LookupResult.empty())
        {
            errorCode = -3;
        }
        return result;
    }

    @Override
    protected void onPostExecute(LookupResult result)
    {
        // The error goes to the callback before super delivers the empty result.
        if (errorCode != 0)
        {
            callback.onError(trackUri, errorCode);
        }
        super.onPostExecute(result);
    }

    private static LookupResult parse(String page)
    {
        // DOTALL lets the body span lines. The reluctant group stops at the first </body>.
        Matcher body = BODY.matcher(page);
        if (body.find())
        {
            // the song title may hold commas itself
            String[] values = body.group(1).trim().split(",", 7);
            // Fewer than seven fields, or a non-number among the first six, gives
            // LookupResult.empty().
            if (values.length == 7)
            {
                try
                {
                    return new LookupResult(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                            Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                            Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6].trim());
                } catch (NumberFormatException e)
                {
                    // not a status line
                }
            }
        }
        return LookupResult.empty();
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally
        {
            in.close();
        }
    }
}
