/*
 * Sends GET requests to the handset portal and reports the results through a NetCallback. Each
 * public request method builds its query string, starts a new thread, and in that thread opens an
 * HttpConnection, registers it with the Installer through addSocket and always calls removeSocket
 * in a finally block. Replies to registration and upgrade are binary packets that getPacket checks
 * and decodes into a string. informYou looks only at the HTTP response code. Callers get results
 * only through callback methods on the worker thread, never through return values.
 */
package com.dalnotia.peerbox.installer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpWorker 
{
    private String url; 
    private HttpConnection conn; 
    private InputStream is; 
    
    /**
     * Byte offsets into a reply packet: APP_CODE and TYPE_CODE must match PEERBOX_CODE and
     * PEERBOX_TYPE, and PACKET_LENGTH is the offset of the length byte.
     */
    private static final int APP_CODE = 0;
    private static final int TYPE_CODE = 1;
    private static final int PACKET_LENGTH = 2;
    
    /**
     * Offset of the byte giving the message length; the message text itself starts at
     * MESSAGE_INDEX.
     */
    private static final int BUFFER_LENGTH = 6;
    private static final int MESSAGE_INDEX = 10;    
    
    /**
     * Compared against signed Java bytes, which is why the value is negative.
     */
    private static final int PEERBOX_CODE = -86;
    private static final int PEERBOX_TYPE = 12;

    /**
     * Buffer size used when the server reports no content length; a longer reply is cut off at
     * this many bytes.
     */
    private static final int MAXIMUM_PACKET_SIZE = 64;
    
    /**
     * Sent as AffiliateID in the registration and upgrade queries.
     */
    private static final int AFFILATE_ID = 176;
    
    /*
     * Class constructor
     */
    public HttpWorker ( String url)
    {
        this.url = url;
    }
    
    /**
     * Keeps ASCII letters and digits and writes every other char as "%" plus lowercase hex, with a
     * leading 0 for values up to 0x0f. Example: "a b\n" becomes "a%20b%0a". Null input returns
     * null.
     */
    public static String URLencode(String s) 
    {
        if ( s == null )
        {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        char c;

        try
        {
            for (int i = 0; i < s.length(); i++)
            {
                c = s.charAt(i);
                if ( ( c >= '0' && c <= '9' ) || ( c >= 'A' && c <= 'Z' ) || ( c >= 'a' && c <= 'z' ) )
                {
                    sb.append( ( char )c );
                }
                else
                {
                    sb.append("%");
                    if ( c <= 0x0f )
                    {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString((int) c));
                }
            }
        }
        catch (Exception e)
        {
        }
        return sb.toString();
    }

    
    /*
     * Registers the customer at the server and passes the received
     * user code to the callback
     */
    public static void registerCustomer ( final NetCallback nc, final String vendor, final String model, final String platform, final String codeNumber, final String phoneNumber )
    { 
        //start a new Thread to perform I/O
        Thread t = new Thread ( new Runnable ()
        {
            public void run()
            {                
                HttpConnection conn = null;
                InputStream is = null;

                String url = "http://www.handset-portal.example/Portal/handlers2/RegisterCustomer.ashx?";
                // platform, not model, is sent as PhoneModel.
                url +=  "ClientVersion=000&DeviceType=1&PhoneModel=" + HttpWorker.URLencode(platform) + "&AffiliateID=" + AFFILATE_ID;
                // The phone number is added only when both parts are non-null, sent as codeNumber
                // followed by phoneNumber, each encoded on its own.
                if ( phoneNumber == null || codeNumber == null )
                {
                    //nothing
                }
                else
                {
                    url += "&PhoneNumber=" + HttpWorker.URLencode(codeNumber) + HttpWorker.URLencode(phoneNumber) ;
                }

                Installer.getInstance().getLogger().addLog( "URL is " + url) ;
                try
                {
                    conn = ( HttpConnection ) Connector.open( url ) ;
                    Installer.getInstance().addSocket( conn ) ;
                    conn.setRequestMethod( "GET" ) ;
                    // A non-OK response reports registrationError and returns; the finally block
                    // still closes the connection and removes it from the Installer.
                    if ( conn.getResponseCode() != conn.HTTP_OK )
                    {
                        Installer.getInstance().getLogger().addLog("Can't receive data file! Invalid response code");
                        nc.registrationError() ;
                        return;
                    }

                    // A length of -1, meaning unknown, makes getPacket read up to
                    // MAXIMUM_PACKET_SIZE bytes.
                    String userCode = HttpWorker.getPacket(conn.openInputStream(), ( int )conn.getLength() );
                    // A packet with message length 0 is treated as a failure, so the catch block
                    // reports registrationError.
                    if (userCode == null) {
                        throw new Exception("Can't extract user code from the packet");
                    }
                    nc.registrationSuccessfull(userCode);


                }
                catch ( Exception e )
                {
                    Installer.getInstance().getLogger().addLog("Exception in Http get");
                    nc.registrationError() ;
                }
                finally
                {
                    try
                    {
                        if ( is != null )
                        {

                            is.close();
                            is = null;
                        }
                        if ( conn != null )
                        {

                            conn.close();
                        }
                    }
                    catch ( Exception e )
                    {
                    }
                    finally
                    {
                        Installer.getInstance().removeSocket(conn) ;

                    }

                }        
            }
        } );

        t.start() ;    
    } 
    public static void upgradeApp ( final NetCallback nc, final String model, final String imei,final int fileSystemSupport )
    { 
        //start a new Thread to perform I/O
        Thread t = new Thread ( new Runnable ()
        {
            public void run()
            {                
                HttpConnection conn = null;
                InputStream is = null;

                String url = "http://www.handset-portal.example/Portal/handlers2/GetAffiliatedVersion.ashx?";
                // The Imei parameter is always sent empty.
                url += "ClientVersion=0&Imei=&DeviceType=1&PhoneModel="+HttpWorker.URLencode(model)+"&FileSystemSupport="+fileSystemSupport+"&AffiliateID=" + AFFILATE_ID;
                Installer.getInstance().getLogger().addLog( "URL is " + url) ;

                try
                {
                    conn = ( HttpConnection ) Connector.open( url ) ;
                    Installer.getInstance().addSocket( conn ) ;
                    conn.setRequestMethod( "GET" ) ;
                    if ( conn.getResponseCode() != conn.HTTP_OK )
                    {
                        Installer.getInstance().getLogger().addLog( "Can't receive data file! Invalid response code") ;
                        nc.upgradeError() ;
                        throw new Exception("Invalid response code");

                    }

                    String applicationURL = HttpWorker.getPacket( conn.openDataInputStream(), ( int ) conn.getLength() ) ;
                    // A null result means the packet carried no message; it is reported to the
                    // Installer as no new version rather than as an error.
                    if ( applicationURL != null )
                    {
                        Installer.getInstance().getLogger().addLog("Got url : " + applicationURL) ;
                        nc.upgradeApp (applicationURL) ;  
                    }
                    else
                    {
                        Installer.getInstance().noNewVersionisAvailable(); 
                    }
                }
                catch ( Exception e )
                {
                    Installer.getInstance().getLogger().addLog("Exception in Http get") ;
                    nc.upgradeError(e) ;
                }
                finally
                {
                    try
                    {
                        if ( is != null )
                        {

                            is.close();
                            is = null;
                        }
                        if ( conn != null )
                        {

                            conn.close();
                        }
                    }
                    catch ( Exception e )
                    {
                    }
                    finally
                    {
                        // Unlike the other two request methods, removeSocket here runs only when a
                        // connection was opened.
                        if ( conn != null )
                        {
                            Installer.getInstance().removeSocket(conn) ;

                        }

                    }

                }        
            }
        } );

        t.start() ;    
    }
    public static void informYou ( final NetCallback nc,final String message, final String imei,final int answer )
    { 
        //start a new Thread to perform I/O
        Thread t = new Thread ( new Runnable ()
        {
            public void run()
            {                
                HttpConnection conn = null;
                InputStream is = null;

                String url = "http://www.handset-portal.example/Portal/Handlers2/InformYou.ashx?";
                url += "ClientVersion=000&Imei="+imei+"&DeviceType=1"+"&Answer="+answer;
                System.out.println("URL is " + url) ;

                try
                {
                    // The waiting form is shown before connecting, so the callbacks must replace
                    // it with the next screen.
                    WaitingForm form = new WaitingForm("Please wait");
                    Installer.getInstance().setCurrent(form);
                    conn = ( HttpConnection ) Connector.open( url ) ;
                    Installer.getInstance().addSocket( conn ) ;
                    conn.setRequestMethod( "GET" ) ;
                    // The answer is judged by the HTTP status alone; the body is never read.
                    if ( conn.getResponseCode() != conn.HTTP_OK )
                    {
                        Installer.getInstance().getLogger().addLog( "Can't receive data file! Invalid response code") ;
                        nc.informYouError("Got error :"+conn.getResponseCode()) ;
                        return;

                    }

                    nc.informYouResponse("Thank you.") ;
                }
                catch ( Exception e )
                {
                    Installer.getInstance().getLogger().addLog("Exception in Http get") ;
                    nc.informYouError(e.toString()) ;
                }
                finally
                {
                    try
                    {
                        if ( is != null )
                        {

                            is.close();
                            is = null;
                        }
                        if ( conn != null )
                        {

                            conn.close();
                        }
                    }
                    catch ( Exception e )
                    {
                    }
                    finally
                    {
                        Installer.getInstance().removeSocket(conn) ;

                    }

                }        
            }
        } );

        t.start() ;    
    }


   /**
    * Reads a reply packet and returns its message text, or null when the message length byte is 0.
    * A positive length reads exactly that many bytes, looping because read can return fewer than
    * asked; otherwise bytes are read one at a time until EOF or 64 bytes. Example: byte 0 = -86,
    * byte 1 = 12, byte 6 = 5 returns the 5 chars at offsets 10 to 14.
    */
   public static String getPacket(InputStream inputStream,int length) throws Exception
    {
        byte[] buffer;
        int counter = 0;
        int result = 0;

        if (length > 0)
        {
            Installer.getInstance().getLogger().addLog("Size of the packet recieved");
            buffer = new byte[length];

            while (counter != length && result != -1)
            {
                result = inputStream.read(buffer, counter, (length - counter));
                counter += result;
            }
  
        }
        else
        {
            Installer.getInstance().getLogger().addLog("Size of the packet is unknown !!!");
            buffer = new byte[MAXIMUM_PACKET_SIZE];

            DataInputStream dis = new DataInputStream(inputStream);
            int currByte = 0;
            while (counter < buffer.length && (currByte = dis.read()) != -1)
            {
                buffer[counter++] = (byte) currByte;
            }
            
        }

        // Rejects any reply whose first two bytes are not the expected code and type, putting the
        // raw bytes in the exception message.
        if (buffer[APP_CODE] != PEERBOX_CODE || buffer[TYPE_CODE] != PEERBOX_TYPE)
        {
            throw new Exception("Unknown packet : " + new String (buffer));
        }

        byte packetLength = buffer[PACKET_LENGTH];
        byte messageLength = buffer[BUFFER_LENGTH];

        if (messageLength != 0)
        {
            // Decodes with the platform default charset.
            return new String(buffer, MESSAGE_INDEX, messageLength);
        }
        else
        {
            return null;
        }
    }


}
