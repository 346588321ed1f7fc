/*
 * Performs one HTTP request on a background thread and exposes the result through static fields
 * that the caller polls. fetch stores the URL, sets state to 1 and starts run. run sends a GET, or
 * a POST carrying requestBody when that is set, and reads the whole reply into response. It
 * finishes with state 2, or 3 on any exception, so callers wait for state 2 before calling
 * getResponse.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{
    static String url;
    /**
     * 0 before any request, 1 running, 2 done, 3 failed; volatile so a polling thread sees the
     * worker's writes.
     */
    static volatile int state = 0;
    static byte[] response;
    static byte[] requestBody = null;

    final boolean fetch(String url)
    {
        this.url = url;
        state = 1;

        Thread t = new Thread(this);
        t.start();
        return true;
    }

    public final void run()
    {
        InputStream is = null;
        HttpConnection conn = null;
        ByteArrayOutputStream baos = null;
        OutputStream os = null;

        byte[] buf = new byte[256];

        try
        {
            int bytesRead;

            if (requestBody == null)
            {
                // The third argument asks Connector for timeout exceptions, which end in state 3
                // like any other failure.
                conn = (HttpConnection)Connector.open(url, Connector.READ, true);
                conn.setRequestMethod("GET");
            }
            else
            {
                conn = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/octet-stream");

                os = conn.openOutputStream();
                os.write(requestBody);
                os.close();
                os = null;
            }

            conn.getLength();
            is = conn.openInputStream();
            baos = new ByteArrayOutputStream();

            while ((bytesRead = is.read(buf)) >= 0)
            {
                baos.write(buf, 0, bytesRead);
            }

            is.close();
            is = null;
            conn.close();
            conn = null;

            response = baos.toByteArray();

            baos.close();
            baos = null;
            state = 2;
            return;
        }
        catch (Exception e)
        {
            state = 3;
        }

        // Reached only after a failure; closes whatever was still open, ignoring errors.
        try
        {
            if (baos != null)
                baos.close();
        }
        catch (Exception e) {}

        try
        {
            if (is != null)
                is.close();
        }
        catch (Exception e) {}

        try
        {
            if (os != null)
                os.close();
        }
        catch (Exception e) {}

        try
        {
            if (conn != null)
                conn.close();
        }
        catch (Exception e) {}
    }

    static byte[] getResponse()
    {
        return response;
    }

    static int getState()
    {
        return state;
    }
}
