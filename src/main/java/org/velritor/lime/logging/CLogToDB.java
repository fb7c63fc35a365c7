package org.velritor.lime.logging;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends one log message as a GET request on its own thread; every error is swallowed.
 */
public class CLogToDB extends Thread {

    String m_szURL = System.getProperty("logtodb.url", "https://www.game-logs.example/script/common/IAP_log.php");


    int m_nPlayerID;
    String m_szMessage;



    public CLogToDB (  int in_nPlayerID, String in_szMessage)
    {
        m_szMessage   =  in_szMessage;
        m_nPlayerID        =  in_nPlayerID;

    }

    @Override
    public void run() {

        HttpURLConnection con = null;
        try
        {
            // Only the message is URL-encoded; the player ID is an int and the version is the
            // fixed value 3.
            String parameters = "playerid="+m_nPlayerID+"&message="+URLEncoder.encode(String.valueOf(m_szMessage), "UTF-8")+ "&version="+3;

            String requestURL = m_szURL+"?"+parameters;

            URL url = new URL(requestURL);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" );
            con.setRequestProperty( "charset", "utf-8");
            con.setRequestMethod( "GET" );
            // Connect and read each give up after 4 seconds.
            con.setConnectTimeout(4000);
            con.setReadTimeout(4000);

            int nResponseCode = con.getResponseCode();


            if ( nResponseCode == 200)
            {
                try (InputStream in = con.getInputStream())
                {
                    byte[] byteBuffer = new byte[16*1024];
                    while(in.read(byteBuffer) != -1) ;//Nothing, just reading.
                }
            }

        }
        catch (Exception e)
        {
        }
        finally
        {
            // The connection is let go whether or not the request went through.
            if (con != null)
                con.disconnect();
        }

    }
}
