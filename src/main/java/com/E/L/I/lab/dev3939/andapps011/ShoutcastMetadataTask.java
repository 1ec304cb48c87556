package com.E.L.I.lab.dev3939.andapps011;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the page 7.html at the root of the
 * stream's host and port. The listener is told in either case; a failed read gives
 * ShoutcastMetadata.empty().
 */
public class ShoutcastMetadataTask extends MetadataTask<String, ShoutcastMetadata> {
    private final OnShoutcastMetadataListener listener;

    public ShoutcastMetadataTask(OnShoutcastMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastMetadata doInBackground(String... uri) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uri[0]);
            URL url = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // A Shoutcast server answers 7.html only to a browser; any other client gets the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ShoutcastMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            in.close();
            return ShoutcastMetadata.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return ShoutcastMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ShoutcastMetadata metadata) {
        if (listener != null) {
            listener.onShoutcastMetadata(metadata);
        }
    }
}
