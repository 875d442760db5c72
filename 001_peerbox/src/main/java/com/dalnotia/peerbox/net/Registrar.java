/*
 * Registers the device with a remote HTTP service on the thread that runs it, then reports the
 * outcome to the app. It builds a GET query from the platform name, an optional device identifier
 * read from a system property, fixed client values and the build number. A code decoded from an OK
 * response goes to reportRegistrationCode; every failure goes to reportRegistrationResult instead.
 * A one-shot 40-second timer wrapping StatusResetTask guards the request and is stopped once a
 * response code arrives.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Perform actual registration task
 */
final class Registrar implements Runnable {
    
    private final MobilBoom app;
    
    Registrar(MobilBoom app){
        this.app = app;
    }

    /**
     * Returns the app held by the given registrar, so code that holds only a Registrar can reach
     * it.
     */
    static MobilBoom appOf(Registrar registrar) {
        return registrar.app;
    }
    
	public void run(){
	    
	    String imei = null;
	    String model = null;
	    HttpConnection httpConnection = null;
	    
	    model = ServerRequests.getPlatform();

	    // The platform string decides which vendor-specific system property supplies the device
	    // identifier.
	    if( model.toLowerCase().indexOf("sonyericsson") != -1 ){            
	        imei = System.getProperty("com.sonyericsson.imei");
	    }else{
	        imei = System.getProperty("com.nokia.imei");
	    }	

	    //#debug
	    DebugLog.log("Current platform: " + model);

	    if (imei != null){                
	        // Only text after the first "imei", in any letter case, is kept and trimmed; for
	        // example "IMEI 123" becomes "123".
	        if (imei != null && imei.toLowerCase().indexOf("imei") != -1){
	            imei = imei.substring(imei.toLowerCase().indexOf("imei") + 4, imei.length()).trim();                
	        } 

	        // The identifier becomes a complete query parameter so it can be appended as-is; when
	        // no property is set, no imei parameter is sent.
	        imei = "&imei=" + ServerRequests.urlEncode(imei);
	    }else{
	        imei = "";
	    }  
        
	    if (model == null){
	        model = "null";
	    }

	    String url = "http://" + "api.service.example" + "/Main/RegisterCustomer.ashx" + "?";                        
	    url += "ClientVersion=" + 97 +
	    "&DeviceType=" + 1 +
	    "&AppID=" + 1 +
	    "&PhoneModel=" + ServerRequests.urlEncodeChars(model) +
	    "&AffiliateID=" + SettingsManager.buildNumber +  
	    imei;                                                     
	    
	    //#debug
	    DebugLog.log("Registration url " + url);       
	    
	    try {
	        // The timer is armed before the connection opens, so a request that hangs for 40
	        // seconds triggers StatusResetTask; both response-code branches stop it.
	        CustomTimer timer = new CustomTimer();
	        timer.setListener(new StatusResetTask(this));
            timer.startOnce(40000L);

            httpConnection = (HttpConnection)Connector.open(url);
	        httpConnection.setRequestMethod(HttpConnection.GET);
	        
	        if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
	            timer.stopTimer();
	            
                byte[] byteData = ServerRequests.readPacket(httpConnection.openInputStream(), (int)httpConnection.getLength(), false);
                
                // A null read or decode result is thrown as an exception, so it is reported as
                // result 0 by the general catch below.
                if (byteData == null){
                    throw new Exception("Can't extract user code from the packet");
                }
                
                Object packet = PacketParser.decode(byteData);
                
                if (packet != null){                    
                    String code = packet.toString();
                    app.reportRegistrationCode(code);                    
                }else{
                    throw new Exception("Can't extract user code from the packet");
                }              
	        } else {
	            timer.stopTimer();	            
	            // A non-OK HTTP status reports 0, the same as any other exception, while a
	            // SecurityException reports 1.
	            app.reportRegistrationResult(0);
	        }   	
	    } catch (SecurityException e) {
	        //#debug
            DebugLog.log(e.toString());
	        app.reportRegistrationResult(1);
	    } catch (Exception e) {
	        //#debug
            DebugLog.log(e.toString());
	        app.reportRegistrationResult(0);
	    } finally {
	        // Closing in finally releases the connection on success and on every failure path;
	        // close errors are dropped.
	        try{
                if (httpConnection != null)
                    httpConnection.close();
            }catch(Exception e){}
	    }	    
	}
}
