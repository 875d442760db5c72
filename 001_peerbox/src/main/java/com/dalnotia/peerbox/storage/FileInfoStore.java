/*
 * Keeps the shared-file lists and a few device settings in one MIDP record store named FILES_INFO,
 * under fixed record ids: 1 holds the main list, 2 the secondary list, 3 the video IMEI, 4 the
 * platform, 5 the nick and 6 the adult disclaimer. A single lazily created instance serves all
 * callers. Each public method opens the store, reads or writes one record and then closes it, so
 * the store field is only meaningful during a call.
 */
package com.dalnotia.peerbox.storage;

import com.dalnotia.peerbox.util.DebugLog;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Singleton
 *
 */
public final class FileInfoStore {

    /**
     * Handle set by openStore and reset to null by closeStore after a successful close; public
     * methods must call openStore before touching it.
     */
    private RecordStore store;
    private static FileInfoStore instance = null;

    /**
     * RecordStore structure:
     *
     * id 1 - list of shared files
     *
     * id 2 - secondary list of shared files
     * id 3 - video IMEI, id 4 - platform, id 5 - nick, id 6 - adult disclaimer
     */
    private FileInfoStore() {
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static FileInfoStore getInstance() {
        if (instance == null) {
            instance = new FileInfoStore();
        }
        return instance;
    }

    private void openStore() {
        try {

            // Passing true creates the record store when it does not exist yet.
            store = RecordStore.openRecordStore("FILES_INFO", true);
            int size = store.getNumRecords();

            // Pads the store with empty records until it holds six, so the fixed ids 1 to 6 exist
            // before any setRecord. Record ids start at 1 and increase by one, so a fresh store
            // gets ids 1 to 6, and a store that already has 2 records gets 4 more.
            while (size < 6) {
                store.addRecord(null, 0, 0);
                size++;
            }
        } catch (RecordStoreException ex) {
            // The failure is only logged, so the caller's next store access fails inside the
            // caller's own exception handling.
            DebugLog.log("Can't open record store FILES_INFO. Exception: " + ex);
        }
    }

    private void closeStore() {
        try {
            store.closeRecordStore();
            store = null;
        } catch (RecordStoreException ex) {
            DebugLog.log("Can't closed record store ServerList. Exception: " + ex);
        }
    }

    /**
     * Overwrites record 1 with the whole array. It returns true once the store is closed, and
     * false with a log entry on any exception, including a null array.
     */
    public final boolean save(byte[] info) {
        try {
            openStore();

            if (store.getNumRecords() == 0) {
                int recordId = store.addRecord(info, 0, info.length);
                DebugLog.log("Added record with ID : " + recordId);
            }
            else {
                // zamieniam liste plikow widocznych dla partenrow
                store.setRecord(1, info, 0, info.length);
            }
            closeStore();
            return true;
        }
        catch (Exception ex) {
            DebugLog.log("Exception during saving in RMS. Exception: " + ex.toString());
            return false;
        }

    }

    public final byte[] load() {
        byte[] result = null;
        try {
            openStore();
            if (store.getNumRecords() == 0) {
                return null;
            }

            // Reads record 1 and closes the store before the contents are examined. A padded
            // record with no data comes back as null.
            result = store.getRecord(1);
            closeStore();
            // 120, 218: zlib header bytes
            if (result == null || result[0] != 'x' || result[1] != 218) {
                return result;
            }
        }
        catch (Exception e) {
            // Any failure, such as an unopened store, makes the method return null.
            DebugLog.log("Record store save exception " + e.toString());
            result = null;
        }
        return result;
    }

    /**
     * Zapisuje krotka liste plikow
     */
    public final void saveSecondary(byte[] info) {
        try {
            openStore();

            // STWORZ PUSTY NA ZAS REKORD:
            byte[] tempRecord = new byte[1];
            // Makes sure record 2 exists by adding one-byte placeholder records as needed before
            // it is overwritten.
            while (store.getNumRecords() < 2) {
                int recordId = store.addRecord(tempRecord, 0, tempRecord.length);
                DebugLog.log("Added record with ID : " + recordId);
            }

            // A null list writes nothing beyond that padding.
            if (info == null) {
                return;
            }

            // zapisz existing rekord; tu juz realna wartosc
            store.setRecord(2, info, 0, info.length);

            closeStore();
        }
        catch (Exception ex) {
            DebugLog.log("Exception during saving in RMS. Exception: " + ex.toString());
        }
    }

    /**
     * Wczytaj secondary list of files
     */
    public final byte[] loadSecondary() {
        // Works like load, but on record 2, and returns null when the store has fewer than two
        // records.
        byte[] result = null;
        try {
            openStore();
            if (store.getNumRecords() < 2) {
                return null;
            }

            result = store.getRecord(2);
            closeStore();
            // 120, 218: zlib header bytes
            if (result == null || result[0] != 'x' || result[1] != 218) {
                return result;
            }
        }
        catch (Exception e) {
            DebugLog.log("Record store save exception " + e.toString());
            result = null;
        }
        return result;
    }

    /*
     * Set platform
     * param platform
     */
    public final void setPlatform(int platform) {
        openStore();
        try {
            // Stores the number as decimal text, so 7 becomes "7". The string length equals the
            // byte count because digits and a minus sign are each one byte.
            store.setRecord(4, (platform + "").getBytes(), 0, (platform + "").length());
        }
        catch (Exception e) {
            DebugLog.log("Critical error in saving Platform to RMS");
        }
        finally {
            closeStore();
        }
    }

    public final String getPlatform() {
        openStore();
        try {
            // Fewer than six records means the settings layout was never set up, so null is
            // returned.
            if (store.getNumRecords() < 6) {
                return null;
            }
            // Decoded with the platform default encoding, the same encoding setPlatform used to
            // write it.
            return new String(store.getRecord(4));
        }
        catch (Exception e) {
            DebugLog.log("Error in retriving PLATFORM from RMS");
            return null;
        }
    }

    public final void setNick(String nick) {
        openStore();
        try {
            // The nick is encoded as UTF-8, and getNick decodes it as UTF-8, so characters outside
            // ASCII survive the round trip.
            store.setRecord(5, nick.getBytes("UTF-8"), 0, nick.getBytes("UTF-8").length);
        }
        catch (Exception e) {
            DebugLog.log("Critical error in saving Nick to RMS");
        }
        finally {
            closeStore();
        }
    }

    public final String getNick() {
        openStore();
        try {
            if (store.getNumRecords() < 6) {
                return null;
            }
            return new String(store.getRecord(5), "UTF-8");
        }
        catch (Exception e) {
            DebugLog.log("Error in retriving NICK from RMS");
            return null;
        }
    }

    /*
     * Sets video IMEI
     * param imei
     */
    public final void setVideoImei(String imei) {
        openStore();
        try {
            // The IMEI is written with the platform default encoding, which getVideoImei uses to
            // read it back.
            store.setRecord(3, imei.getBytes(), 0, imei.getBytes().length);
        }
        catch (Exception e) {
            DebugLog.log("Critical error in saving VIMEI to RMS");
        }
        finally {
            closeStore();
        }
    }

    /*
     * Gets video IMEI
     */

    public final String getVideoImei() {
        openStore();
        try {
            if (!(store.getNumRecords() >= 6)) {
                return null;
            }
            byte[] vimei = store.getRecord(3);
            // A record that was padded and never written has no data and reads as null, so the
            // method returns null.
            if (vimei == null) {
                return null;
            }

            String vimeis;
            // Text that decodes to an empty string also counts as not set and gives null, so
            // callers only see null or a non-empty value.
            if (!(vimeis = new String(vimei)).equals("")) {
                return vimeis;
            }

            return null;
        }
        catch (Exception e) {
            DebugLog.log("Error in retriving Video IMEI from RMS: " + e.toString());
            return null;
        }
        finally {
            closeStore();
        }
    }

    public final void setAdultDisclaimer(String disclaimer) {
        openStore();
        try {
            // The disclaimer is overwritten in record 6 with the platform default encoding.
            store.setRecord(6, disclaimer.getBytes(), 0, disclaimer.getBytes().length);
        }
        catch (Exception e) {
            DebugLog.log("Critical error in saving adult disclaimer to RMS");
        }
        finally {
            closeStore();
        }
    }

    /*
     * Gets adult disclaimer
     */
    public final String getAdultDisclaimer() {
        openStore();
        try {
            if (!(store.getNumRecords() >= 6)) {
                return null;
            }

            byte[] disclaimer = store.getRecord(6);
            String disclaimers;
            // As with the IMEI, an empty stored disclaimer is reported as null rather than as an
            // empty string.
            if (!(disclaimers = new String(disclaimer)).equals("")) {
                return disclaimers;

            }
            return null;
        }
        catch (Exception e) {
            // Exceptions, for example from decoding a record with no data, are logged and turned
            // into null.
            DebugLog.log("Error in retriving adult disclaimer from RMS");
            return null;
        }
        finally {
            closeStore();
        }
    }

}
