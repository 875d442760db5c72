/*
 * Keeps the installer's settings as one text block of "name=value" entries, each ended by DIVIZOR,
 * held in record 1 of an RMS record store. The constructor first runs initRMS so that record 1
 * exists and holds an empty UTF string, and only then loads it. Each public setter reloads the
 * block from the store, edits one entry in the settings field and writes the whole block back.
 * Each getter also reloads first, so values always come from the store rather than from the cached
 * field.
 */
package com.dalnotia.peerbox.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class BasicSettings {
    
    private static final String SETTINGS_RECORD_STORE_NAME = "Settings_Peerbox";    
    /**
     * Ends every entry, including the last one; setValueOfProp and getValueOfProp search for it
     * after the '=' to find where a value stops.
     */
    public static final String DIVIZOR = "\n";
    /**
     * Record ID of the settings text; RMS gives the first record added to a new store ID 1, which
     * is the record initRMS creates first.
     */
    private static final int SETTINGS_PLACE = 1;
    /**
     * initRMS pads the store up to this many records, but only record SETTINGS_PLACE is read or
     * written here.
     */
    private static final int NUM_OF_RECORDS = 4;

    private static BasicSettings instance = null;
    
    /**
     * Cached text, overwritten by loadSettings at the start of every public accessor.
     */
    private String settings; // 1 record in RMS
    
    private BasicSettings() 
    {
        initRMS();
        settings = loadSettings();
    }
    
    /**
     * Builds the single instance on the first call, which prepares the store and loads the
     * settings before returning.
     */
    public static BasicSettings getInstance()
    {
        if (null == instance)
        {
            instance = new BasicSettings();
        }
        return instance;
    }

    public void setLaunchState(int launchState)
    {
        // Load, edit, save in that order, so the write carries the latest stored text plus only
        // this one change.
        settings = loadSettings();
        setValueOfProp("Launch State", launchState + "");
        saveSettings(settings);
    }

    /**
     * Returns 0 when the store holds no settings or the key is absent; a stored value that is not
     * an integer makes Integer.parseInt throw NumberFormatException out of this method.
     */
    public int getLaunchState()
    {
        settings = loadSettings();
        String res;
        int res2 = 0;
        if (!settings.equals(""))
        {
            res = getValueOfProp("Launch State");
            if (res != null)
                res2 = Integer.parseInt(res);
        }
        return res2;
    }

    
    /**
     * The value is stored as given; isBetaTesting parses it as an int, so only digit strings read
     * back without an exception.
     */
    public void setBetaTesting(String isBetaTesting)
    {
        settings = loadSettings();
        setValueOfProp("Beta-testing", isBetaTesting);
        saveSettings(settings);
    }
    
    public  int isBetaTesting()
    {
        settings = loadSettings();
        String res;
        int res2 = 0;
        if (!settings.equals(""))
        {
            res = getValueOfProp("Beta-testing");
            if (res != null)
                res2 = Integer.parseInt(res);
        }
        return res2;
    }
    
    public void setRegistrationID(String id)
    {
        settings = loadSettings();
        setValueOfProp("RegistrationID", id);
        saveSettings(settings);
    }
    
    public void setFileSystemSupport(String fsSupport)
    {
        settings = loadSettings();
        setValueOfProp("FileSystemSupport", fsSupport);
        saveSettings(settings);
    }

    public int getFileSystemSupport()
    {
        settings = loadSettings();
        String res;
        int res2 = 0;
        if (!settings.equals(""))
        {
            res = getValueOfProp("FileSystemSupport");
            if (res != null)
                res2 = Integer.parseInt(res);
        }
        return res2;
    }

    /**
     * Returns null both for an empty block and for a missing key.
     */
    public String getRegistrationID()
    {
        settings = loadSettings();
        if (!settings.equals(""))
        {
            return (getValueOfProp("RegistrationID"));
        }
        return null;
    }
    
    private void setValueOfProp(String propName, String propValue)
    {
        // Replaces the text between '=' and the next DIVIZOR. Example: "Launch State=1\n" set to 3
        // gives i=0, '=' at 12, j=13, and the result "Launch State=3\n".
        int i = settings.indexOf(propName);
        if (i != -1)
        {
            int j = settings.indexOf("=", i) + 1;
            settings = settings.substring(0, j) + propValue + settings.substring(settings.indexOf(DIVIZOR, j));
        }
        else
        {
            // A new key goes at the end, followed by DIVIZOR, so the block keeps ending with the
            // separator.
            settings += propName + "=" + propValue + DIVIZOR;
        }
    }
    
    private String getValueOfProp(String propName)
    {
        String result = null;
        int i = settings.indexOf(propName);
        if (i != -1)
        {
            i = settings.indexOf("=", i);
            // Takes everything from after '=' up to the next DIVIZOR; for "FileSystemSupport=1\n"
            // the result is "1".
            result = settings.substring(i + 1, settings.indexOf(DIVIZOR, i));
        }
        return result;
    }
    
    /**
     * Writes settings with writeUTF, so the record holds a 2-byte length followed by the text. A
     * null or empty argument writes nothing and only opens and closes the store.
     */
    public void saveSettings(String settings)
    {
        RecordStore recStor = null;
        try {
            recStor = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);

            ByteArrayOutputStream bas = null;
            DataOutputStream dos = null;
            if ((settings != null) && (settings.length() > 0))
            {
                bas = new ByteArrayOutputStream();
                dos = new DataOutputStream(bas);
                dos.writeUTF(settings);
                // Adds the record if the store is empty, otherwise overwrites record 1 in place.
                if (recStor.getNumRecords() == 0)
                {
                    recStor.addRecord(bas.toByteArray(), 0, bas.toByteArray().length);
                }
                else
                {
                    recStor.setRecord(SETTINGS_PLACE, bas.toByteArray(), 0, bas.toByteArray().length);
                }
            }
            try
            {
              recStor.closeRecordStore();
            }
            catch (Exception ignor){}
        } catch (Exception e) {
            e.printStackTrace();
            try
            {
              recStor.closeRecordStore();
            }
            catch (Exception ignor){}
        }
    }
    
    /**
     * Returns "" when the store has no records or any step throws; the error path also adds an
     * entry to the installer log.
     */
    public String loadSettings()
    {
          RecordStore recStor = null;
          String result = "";

        try
        {

          recStor = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);
          if (recStor.getNumRecords() > 0)
          {
            ByteArrayInputStream bas = null;
            DataInputStream dis = null;
            byte[] bytes = recStor.getRecord(SETTINGS_PLACE);
            bas = new ByteArrayInputStream(bytes);
            dis = new DataInputStream(bas);
            // Reads the record in the writeUTF format that saveSettings and initRMS both use.
            result = dis.readUTF();
          }
          try
          {
            recStor.closeRecordStore();
          }
          catch (Exception ignor){}
        }
        catch (Exception e)
        {
          e.printStackTrace();
          Installer.getInstance().getLogger().addLog(" #-SettingsManager_loadSettingsExc");
          try
          {
            recStor.closeRecordStore();
          }
          catch (Exception ignor){}
        }
        return result;  
    }
    
    /**
     * On a new store this adds four one-byte records, IDs 1 to 4, and rewrites record 1 as an
     * empty UTF string, so loadSettings then reads "". If the store already holds four or more
     * records the loop does not run.
     */
    private void initRMS()
    {
        RecordStore recStor = null;

        try {
            recStor = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bas);

            int numRecords = recStor.getNumRecords();
            for (int i = numRecords + 1; i <= NUM_OF_RECORDS; i++)
            {
                recStor.addRecord(new byte[1], 0, 1);
                if (i == SETTINGS_PLACE)
                {
                    bas = new ByteArrayOutputStream();
                    dos = new DataOutputStream(bas);
                    dos.writeUTF("");
                    recStor.setRecord(SETTINGS_PLACE, bas.toByteArray(), 0, bas.toByteArray().length);
                }
            }
            try
            {
                bas.close();
                dos.close();
            }
            catch(Exception ignore){}

            try
            {
              recStor.closeRecordStore();
            }
            catch (Exception ignor){}

        } catch (Exception e) {
            e.printStackTrace();
            try
            {
                recStor.closeRecordStore();
            }
            catch (Exception ignor){}

        }        
    }
}
