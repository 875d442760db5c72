/*
 * Asks a remote HTTP service whether a newer client exists, on the thread that runs it. It first
 * polls every 300 ms until settings hold a registration id. It then sends that id with the
 * platform and build values as a GET query and passes the response body, or null, to
 * reportUpgradeUrl. A non-OK status reports 0, and security or I/O failures report 2. Any other
 * exception shows an error form. A 40-second ResumeTask timer guards the request until a status
 * code arrives.
 */
package com.dalnotia.peerbox.net;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.visual.ErrorForm;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the update service for a newer client version.
 */

final class UpgradeChecker implements Runnable {

    private final MobilBoom app;
    
    UpgradeChecker(MobilBoom app){
        this.app = app;
    }        

    /**
     * Returns the app held by the given checker, so code that holds only an UpgradeChecker can
     * reach it.
     */
    static MobilBoom appOf(UpgradeChecker checker) {
        return checker.app;
    }

    public void run(){

        // A missing platform property is sent as the text "null" rather than leaving the parameter
        // out.
        String platform = System.getProperty("microedition.platform");
        
        if (platform == null){
            platform = "null";
        }
        
        //#debug
        DebugLog.log("Starting new version availability check");

        HttpConnection httpConnection = null;

        String imei = null;
        // The wait has no limit: run blocks until a registration id has been stored, so it depends
        // on registration succeeding first.
        while (imei == null) {
        	imei = SettingsManager.getInstance().getRegistrationId();
        	if (imei == null) {
        		//#debug
                DebugLog.log("Waiting for imei "+imei);

                try {
                    Thread.sleep(300);
                } catch (Exception e) {
                }
        	}
        }

        // The platform and id are appended to the query as they are, with no encoding step.
        String url = "http://" + "api.service.example" + "/Main/GetUpgradeURL.ashx" +
                        "?ClientVersion=" + 97 +
                        "&Imei=" + imei +
                        "&DeviceType=" + 1 +
                        "&AppID=" + 1 +
                        "&PhoneModel=" + platform +
                        "&FileSystemSupport=" + 1 +
                        "&Permissions=" + SettingsManager.stateVersion +
                        "&AffiliateID=" + SettingsManager.buildNumber;            


        //#debug
        DebugLog.log("url: " + url);

        CustomTimer timer = new CustomTimer();
        timer.setListener(new ResumeTask(this));

        try{
            // The timer starts inside the try so that the finally block can stop it if opening or
            // sending throws.
            timer.startOnce (40000L);

            httpConnection = (HttpConnection)Connector.open(url);
            httpConnection.setRequestMethod(HttpConnection.GET);
            int respCode = httpConnection.getResponseCode();

            if (respCode != HttpConnection.HTTP_OK) {
                //#debug
                DebugLog.log("Invalid responce code : " + httpConnection.getResponseCode());
                // On both status paths the timer is stopped and set to null, so the finally block
                // does not stop it a second time.
                timer.stopTimer();
                timer = null;
                app.reportUpgradeResult(0);
                return;
            }           

            timer.stopTimer();
            timer = null;
            
            // The body is turned into text with the platform default charset; when readPacket
            // returns null, the app receives null.
            byte[] byteData = ServerRequests.readPacket(httpConnection.openInputStream(), (int)httpConnection.getLength(), true);

            String data = null;

            if(byteData != null)
                data = new String(byteData);
            
            //#debug
            DebugLog.log("<201>");

            app.reportUpgradeUrl(data);
        } catch (SecurityException e) {
            //#debug
            DebugLog.log(e.toString());
            app.reportUpgradeResult(2);
        } catch (IOException e){
            //#debug
            DebugLog.log(e.toString());
            app.reportUpgradeResult(2);
        } catch(Exception e){
            //#debug
            DebugLog.log("Exception in Http get " + e.toString());
            e.printStackTrace();
            // Any exception other than security or I/O is shown as an error form through the app
            // singleton rather than reported as a numeric result.
            ErrorForm errorForm = new ErrorForm(MobilBoom.getInstance(), "Critical error in update function");
            MobilBoom.getInstance().show(errorForm);
        }finally{
            // timer is still non-null here only if an exception came before a status code was
            // read.
            if (timer != null){
                timer.stopTimer();
            }

            try{
                if (httpConnection != null)
                    httpConnection.close();
            }catch(Exception e){
                //#debug
                DebugLog.log("Upgrade app error : " + e.toString());
            }
        }
    }    
}
