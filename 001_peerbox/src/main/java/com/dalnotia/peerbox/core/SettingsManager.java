/*
 * Keeps the application's settings as one text of "key=value\n" lines in record 1 of a record
 * store, and caches a few device-dependent values. A lazily created singleton opens and seeds the
 * store in its constructor, then loads the text into memory. Setters edit that text through
 * putSetting and write it back with saveSettings; most of them reload it first, while some getters
 * read only the in-memory copy. The static recordStore is shared by loading, saving, reopening and
 * closing, and load and save reopen it if it is not open. Peer lists from a response are parsed
 * into PeerInfo entries and handed to the server pool.
 */
package com.dalnotia.peerbox.core;

import com.dalnotia.peerbox.domain.StringPair;
import com.dalnotia.peerbox.protocol.ServerPool;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.EncodedNames;
import com.dalnotia.peerbox.util.PeerInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsManager {
   public static int loadCount;
   public static int pendingCount;
   private static String cachedOutputDirectory;
   public static boolean verboseLogging;
   /**
    * Set from the stored "Language" entry at construction and updated by setLanguage.
    */
   public String language;
   public static int stateVersion;
   public static int buildNumber;
   private static long appHash;
   /**
    * Shared by every method that touches storage; it stays null until initSettings or a load/save
    * opens it.
    */
   public static RecordStore recordStore;
   public static boolean outputDirectoryResolved;
   private static boolean finished;
   private static SettingsManager instance;
   private boolean audioCaptureSupported;
   public static boolean initialised;
   /**
    * -1 until getPlatformType resolves it; after that it holds 0, 1 or 2.
    */
   private static int platformType;
   /**
    * In-memory copy of record 1, replaced by each loadSettings call and edited in place by
    * putSetting.
    */
   private String settingsText;
   private ServerPool protocolClient;
   public static boolean enabled;
   private static boolean online;
   /**
    * -1 means not yet read from storage; getBonusSongs and setBonusSongs fill it.
    */
   private static int bonusSongs;
   private String outputDirectory;
   private StringPair[] peers;

   private SettingsManager() {
      this.audioCaptureSupported = true;
      // The store must be opened here before loadSettings runs; while recordStore is still null,
      // loadSettings would fail and return "".
      initSettings();
      // An absent "supports.audio.capture" property disables capture. Platform
      // type 2 always disables capture.
      String captureProperty = System.getProperty("supports.audio.capture");
      this.audioCaptureSupported = captureProperty != null && captureProperty.toLowerCase().indexOf("true") != -1 && getPlatformType() != 2;
      DebugLog.log(new StringBuffer().append("Supports audio caprure : ").append(this.audioCaptureSupported).toString());
      // Loaded after getPlatformType, which may already have probed and persisted the platform
      // through FileInfoStore.
      this.settingsText = loadSettings();
      this.language = this.getLanguage();
   }

   public static String getCachedOutputDirectory() {
      SettingsManager manager;
      // The first call resolves the directory through the singleton; the flag set after it makes
      // later calls return the cached string without resolving again.
      if(!outputDirectoryResolved) {
         manager = getInstance();
         cachedOutputDirectory = manager.resolveOutputDirectory();
      }

      outputDirectoryResolved = true;
      return cachedOutputDirectory;
   }

   public static void goOffline() {
      DebugLog.log("Switching to offline mode");
      online = false;
   }

   public static void goOnline() {
      DebugLog.log("Switching to online mode");
      online = true;
   }

   public static boolean isConnectionAllowed() {
      boolean allowed;
      // Connections are refused only when the application is in offline mode and goOnline has not
      // been called since the last goOffline.
      if(MobilBoom.getInstance().isOfflineMode() && !online) {
         allowed = false;
      } else {
         allowed = true;
      }

      return allowed;
   }

   public final String getOutputDirectory() {
      // Fetched from FileInfoStore on first use unless setOutputDirectory supplied a value
      // earlier.
      if(this.outputDirectory == null) {
         this.outputDirectory = FileInfoStore.getInstance().getVideoImei();
      }

      return this.outputDirectory;
   }

   public final void setOutputDirectory(String outputDirectory) {
      this.outputDirectory = outputDirectory;
   }

   public static SettingsManager getInstance() {
      if(instance == null) {
         instance = new SettingsManager();
      }

      return instance;
   }

   public final void setLanguage(String language) {
      // Reloading first makes the edit apply to the stored text, not to a copy that may be stale.
      this.settingsText = loadSettings();
      this.putSetting("Language", language);
      this.language = language;
      this.saveSettings(this.settingsText);
   }

   public final String getLanguage() {
      String value = "English";
      // An empty settings text or a missing key both give "English".
      if(!this.settingsText.equals("")) {
         value = this.getSetting("Language");
      }

      if(value == null) {
         value = "English";
      }

      return value;
   }

   public final void setLaunchState(String state) {
      DebugLog.log(new StringBuffer().append("Setting launch state to ").append(state).toString());
      // No reload here: the edit applies to the current in-memory text, so a stale copy would
      // overwrite newer stored entries.
      this.putSetting("Loanch State", state);
      this.saveSettings(this.settingsText);
   }

   public final int getLaunchState() {
      // Reloads before reading, so a value saved by setLaunchState is visible; a stored value that
      // is not numeric makes Integer.parseInt throw.
      this.settingsText = loadSettings();
      int state = 0;
      if(!this.settingsText.equals("")) {
         String value;
         if((value = this.getSetting("Loanch State")) != null) {
            state = Integer.parseInt(value);
         }
      }

      return state;
   }

   public final void setBetaTesting(String value) {
      // Reloads first, then saves, like setLanguage.
      this.settingsText = loadSettings();
      this.putSetting("Beta-testing", value);
      this.saveSettings(this.settingsText);
   }

   public final int getBetaTesting() {
      // Reads the in-memory text only, so it reflects the last load, not necessarily the store.
      int betaTesting = 0;
      if(!this.settingsText.equals("")) {
         String value;
         if((value = this.getSetting("Beta-testing")) != null) {
            betaTesting = Integer.parseInt(value);
         }
      }

      return betaTesting;
   }

   public final void setBonusSongs(String value) {
      this.settingsText = loadSettings();
      this.putSetting("BonusSongs", value);
      this.saveSettings(this.settingsText);
      // Parsed after saving, so a non-numeric value is still written to storage before parseInt
      // throws.
      bonusSongs = Integer.parseInt(value);
   }

   public final String getBonusSongs() {
      // A cached count skips storage entirely; for example, a stored "BonusSongs=3" line gives "3"
      // and caches 3, and a missing entry caches 0 and returns "0".
      if(bonusSongs != -1) {
         return new StringBuffer().append("").append(bonusSongs).toString();
      } else {
         this.settingsText = loadSettings();
         String value = null;
         if(!this.settingsText.equals("")) {
            value = this.getSetting("BonusSongs");
         }

         if(value != null && !value.equals("")) {
            bonusSongs = Integer.parseInt(value);
            return value;
         } else {
            bonusSongs = 0;
            return "0";
         }
      }
   }

   public final void setRegistrationId(String registrationId) {
      this.settingsText = loadSettings();
      this.putSetting("RegistrationID", registrationId);
      this.saveSettings(this.settingsText);
   }

   public final String getRegistrationId() {
      String registrationId = null;
      // Returns null when the text is empty or has no "RegistrationID" entry.
      if(!this.settingsText.equals("")) {
         registrationId = this.getSetting("RegistrationID");
      }

      DebugLog.log(new StringBuffer().append("Working with IMIE : ").append(registrationId).toString());
      return registrationId;
   }

   // Settings are kept as "key=value\n" lines in a single string.
   private void putSetting(String key, String value) {
      int position;
      // Replaces only the text between the first '=' after the key and the next newline. Example:
      // in "Language=English\nBeta-testing=1\n", setting Language to "French" finds '=' at 8,
      // keeps "Language=", and resumes at the newline at 16, giving
      // "Language=French\nBeta-testing=1\n".
      if((position = this.settingsText.indexOf(key)) != -1) {
         position = this.settingsText.indexOf("=", position) + 1;
         this.settingsText = new StringBuffer().append(this.settingsText.substring(0, position)).append(value).append(this.settingsText.substring(this.settingsText.indexOf("\n", position))).toString();
      } else {
         // New keys go at the end with a trailing newline, so every entry stays newline-terminated
         // for getSetting and the replace branch.
         this.settingsText = new StringBuffer().append(this.settingsText).append(key).append("=").append(value).append("\n").toString();
      }

   }

   private String getSetting(String key) {
      int position;
      String value;
      if((position = this.settingsText.indexOf(key)) != -1) {
         position = this.settingsText.indexOf("=", position);
         // The value is the text from just after the first '=' following the key up to the next
         // newline.
         value = this.settingsText.substring(position + 1, this.settingsText.indexOf("\n", position));
      } else {
         value = null;
      }

      return value;
   }

   private void saveSettings(String settings) {
      try {
         try {
            // Probes whether the store is open; only the not-open exception triggers the first
            // open.
            recordStore.getNumRecords();
         } catch (RecordStoreNotOpenException notOpen) {
            DebugLog.log("<<<<<<<<<<<<<<---------------- Open RMS (Save Settings)------------>>>>>>>>>>>>>");
            recordStore = RecordStore.openRecordStore("Settings_Peerbox", true);
         }

         recordStore = RecordStore.openRecordStore("Settings_Peerbox", true);
         // A null or empty text leaves record 1 untouched.
         if(settings != null && settings.length() > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            // writeUTF limits the encoded text to 65535 bytes; longer settings throw here, and the
            // outer catch then closes the store.
            output.writeUTF(settings);
            // The text always lives in record 1: it is added if the store is empty and overwritten
            // otherwise.
            if(recordStore.getNumRecords() == 0) {
               recordStore.addRecord(bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else {
               recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
         }

         try {
            // Closing and reopening after each write; a failure is only logged inside
            // reopenRecordStore.
            reopenRecordStore();
         } catch (Exception ignored) {
            ;
         }
      } catch (Exception e) {
         e.printStackTrace();

         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   private static String loadSettings() {
      String settings = "";

      try {
         try {
            // A store closed by closeRecordStore or a failed reopen is reopened here before
            // reading.
            recordStore.getNumRecords();
         } catch (RecordStoreNotOpenException notOpen) {
            DebugLog.log("<<<<<<<<<<<<<<---------------- Open RMS (Load Settings)------------>>>>>>>>>>>>>");
            recordStore = RecordStore.openRecordStore("Settings_Peerbox", true);
         }

         DebugLog.log(new StringBuffer().append("num records = ").append(recordStore.getNumRecords()).toString());
         if(recordStore.getNumRecords() > 0) {
            byte[] record = recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream input = new DataInputStream(bytes);
            // readUTF matches the writeUTF format used by saveSettings and initSettings.
            settings = input.readUTF();
         }
      } catch (Exception e) {
         e.printStackTrace();
         DebugLog.log(" #-SettingsManager_loadSettingsExc");
      }

      return settings;
   }

   // Ensures the store holds five records; records 1 to 3 get their initial contents.
   private static void initSettings() {
      try {
         DebugLog.log("Before opening record store");
         DebugLog.log("<<<<<<<<<<<<<<---------------- Open RMS (Init Settings)------------>>>>>>>>>>>>>");
         recordStore = RecordStore.openRecordStore("Settings_Peerbox", true);
         DebugLog.log("After opening record store");
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);

         int recordId;
         // Counting starts after the existing records, so present records are never overwritten. A
         // store with two records only gets records 3 to 5, and on a fresh store the loop counter
         // matches the record IDs 1 to 5 assigned in order.
         for(recordId = recordStore.getNumRecords() + 1; recordId <= 5; ++recordId) {
            // Each record is first added as a single zero byte; records 4 and 5 keep only that
            // byte.
            recordStore.addRecord(new byte[1], 0, 1);
            if(recordId == 1) {
               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               // Record 1 starts as an empty UTF string, so loadSettings returns "" until
               // something is saved.
               output.writeUTF("");
               recordStore.setRecord(1, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else if(recordId == 2) {
               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);

               // Record 2 holds one writeUTF entry per EncodedNames name, each ending in a
               // newline.
               for(int index = 0; index < EncodedNames.size(); ++index) {
                  output.writeUTF(new StringBuffer().append(EncodedNames.getName(index)).append("\n").toString());
               }

               recordStore.setRecord(2, bytes.toByteArray(), 0, bytes.toByteArray().length);
            } else if(recordId == 3) {
               bytes = new ByteArrayOutputStream();
               output = new DataOutputStream(bytes);
               output.writeUTF("203.0.113.10:6831\n");
               recordStore.setRecord(3, bytes.toByteArray(), 0, bytes.toByteArray().length);
            }
         }

         try {
            bytes.close();
            output.close();
         } catch (Exception ignored) {
            ;
         }
      } catch (Exception e) {
         e.printStackTrace();

         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

   }

   public final int getPlatformType() {
      // A stored value from FileInfoStore wins; detection runs only when nothing was stored.
      if(platformType == -1) {
         String stored;
         if((stored = FileInfoStore.getInstance().getPlatform()) != null) {
            platformType = Integer.parseInt(stored);
         }

         if(platformType == -1) {
            detectPlatform();
         }
      }

      return platformType;
   }

   private static void detectPlatform() {
      // Checks the platform string for a few vendor and model substrings. One set of tokens gives
      // type 1, one listed model gives 2, the other listed models give 0, and unlisted models of
      // that vendor are decided by probing a folder. Every result is persisted with setPlatform so
      // later runs skip detection.
      String platform = System.getProperty("microedition.platform");
      if(platform.toLowerCase().indexOf("6280") == -1 && platform.toLowerCase().indexOf("nokia") == -1) {
         FileConnection connection;
         if(platform.toLowerCase().indexOf("sonyericsson") != -1) {
            if(platform.toLowerCase().indexOf("k800i") != -1) {
               FileInfoStore.getInstance().setPlatform(2);
               platformType = 2;
            } else if(platform.toLowerCase().indexOf("k750") == -1 && platform.toLowerCase().indexOf("w800") == -1 && platform.toLowerCase().indexOf("d750") == -1 && platform.toLowerCase().indexOf("w810") == -1) {
               try {
                  // Mode 1 is Connector.READ; an existing directory gives type 0, while a
                  // non-directory or an IOException gives type 2.
                  connection = (FileConnection)Connector.open("file://localhost/e:/MSSEMC/Media%20files/other/", 1);
                  if(connection.isDirectory()) {
                     FileInfoStore.getInstance().setPlatform(0);
                     platformType = 0;
                  } else {
                     FileInfoStore.getInstance().setPlatform(2);
                     platformType = 2;
                  }
               } catch (IOException e) {
                  FileInfoStore.getInstance().setPlatform(2);
                  platformType = 2;
               }
            } else {
               FileInfoStore.getInstance().setPlatform(0);
               platformType = 0;
            }
         } else {
            // Platforms matching none of the vendor tokens fall back to type 2, which also
            // disables audio capture in the constructor.
            FileInfoStore.getInstance().setPlatform(2);
            platformType = 2;
         }
      } else {
         FileInfoStore.getInstance().setPlatform(1);
         platformType = 1;
      }

   }

   private String resolveOutputDirectory() {
      FileConnection connection;
      String directory;
      // Type 0 uses a fixed media folder without checking it; type 2 and any other value use a
      // fixed "other" folder.
      if(this.getPlatformType() == 0) {
         directory = "file://localhost/e:/MSSEMC/Media%20files/other/";
         DebugLog.log(new StringBuffer().append("Output directory : ").append(directory).toString());
      } else if(this.getPlatformType() == 1) {
         connection = null;

         try {
            connection = (FileConnection)Connector.open("file://localhost/e:/Peerbox");
            DebugLog.log(new StringBuffer().append("Directory : ").append("file://localhost/e:/Peerbox").append(" doesn't exist , creating").toString());
            // The folder is created only when it is not already a directory; if opening or
            // creating fails, the root of the card is used instead.
            if(!connection.isDirectory()) {
               DebugLog.log("Peerbox directory does not exist, creating");
               connection.mkdir();
            }

            directory = "file://localhost/e:/Peerbox/";
         } catch (IOException e) {
            DebugLog.log(new StringBuffer().append("Can't create directory : ").append("file://localhost/e:/Peerbox").append(" ").append(e.toString()).toString());
            directory = "file://localhost/e:/";
         }
      } else {
         directory = "file://localhost/e:/other/";
      }

      return directory;
   }

   public final String getClientIdentifier() {
      // Computed once per run from the current month, so a month change during a run does not
      // alter it.
      if(appHash == -1L) {
         appHash = this.computeAppHash();
      }

      // Produces "PeerBox <hash> <registration id> 100 97 "; a null registration id is appended as
      // the text "null".
      return new StringBuffer().append("PeerBox ").append(appHash).append(" ").append(this.getRegistrationId()).append(" 100 ").append(97).append(" ").toString();
   }

   // Hash of "PeerBox " followed by the current month's abbreviation.
   private long computeAppHash() {
      String[] months = new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
      // Calendar field 2 is Calendar.MONTH, which counts from 0, so it indexes the array directly;
      // in March it gives "PeerBox Mar".
      String text = new StringBuffer().append("PeerBox ").append(months[Calendar.getInstance().get(2)]).toString();
      DebugLog.log(new StringBuffer().append("Encoding string ").append(text).toString());
      long hash = hashString(text);
      return hash;
   }

   // ELF-style string hash.
   private static long hashString(String text) {
      long hash = 0L;

      for(int index = 0; index < text.length(); ++index) {
         // Each character shifts the hash left four bits and is added; for "AB" this gives 65,
         // then 65*16+66 = 1106, with no high bits set.
         hash = (hash << 4) + (long)text.charAt(index);
         long high;
         // When bits 28 to 31 are set, they are folded back into bits 4 to 7 and then cleared,
         // keeping the running value within 28 bits.
         if((high = hash & 0xf0000000L) != 0L) {
            hash ^= high >> 24;
            hash &= ~high;
         }
      }

      // The final mask keeps the result non-negative within 31 bits.
      return hash & 2147483647L;
   }

   private static void reopenRecordStore() {
      try {
         DebugLog.log("<<<<<<<<<<<<<<---------------- Reopen RMS ------------>>>>>>>>>>>>>");
         // If reopening fails the store may be left closed; the next loadSettings or saveSettings
         // notices and opens it again.
         recordStore.closeRecordStore();
         recordStore = RecordStore.openRecordStore("Settings_Peerbox", true);
      } catch (Exception e) {
         DebugLog.log(new StringBuffer().append("Error reopen RMS settings ").append(e.toString()).toString());
      }

   }

   public static void closeRecordStore() {
      try {
         DebugLog.log("<<<<<<<<<<<<<<---------------- Close RMS (Final)------------>>>>>>>>>>>>>");
         recordStore.closeRecordStore();
      } catch (Exception e) {
         DebugLog.log(new StringBuffer().append("Error closing RMS settings ").append(e.toString()).toString());
      }

   }

   public static void markFinished() {
      finished = true;
   }

   public static boolean isFinished() {
      return finished;
   }

   public final boolean isAudioCaptureSupported() {
      return this.audioCaptureSupported;
   }

   // Splits the response into CRLF-terminated lines, one peer per line.
   public final void parsePeers(StringPair response) {
      String text = response.getSecond();
      Vector servers = new Vector();
      int lineStart = 0;

      // Stops one short of the end so index + 1 stays in range; text after the last CRLF is not
      // parsed, so "a\r\nb" yields only the line "a".
      for(int index = 0; index < text.length() - 1; ++index) {
         if(text.charAt(index) == '\r' && text.charAt(index + 1) == '\n') {
            parsePeerLine(servers, text.substring(lineStart, index));
            lineStart = index + 2;
         }
      }

      // Replaces the server pool's list with the parsed peers and keeps a reference for
      // getProtocolClient.
      this.protocolClient = ServerPool.getInstance();
      this.protocolClient.setServers(servers);
   }

   private static void parsePeerLine(Vector servers, String line) {
      // Expects six space-separated fields: ip, port, two further fields, name, and an id that
      // takes the rest of the line. A line with fewer spaces makes substring throw on an index of
      // -1.
      int start = line.indexOf(" ");
      int end = line.indexOf(" ", start + 1);
      String ip = line.substring(0, start);
      String port = line.substring(start + 1, end);
      start = end + 1;
      end = line.indexOf(" ", start + 1);
      String thirdField = line.substring(start, end);
      start = end + 1;
      end = line.indexOf(" ", start + 1);
      String fourthField = line.substring(start, end);
      start = end + 1;
      end = line.indexOf(" ", start + 1);
      String name = line.substring(start, end);
      String id = line.substring(end + 1, line.length());
      DebugLog.log(new StringBuffer().append("IP: ").append(ip).append("  PORT: ").append(port).append("  NAME: ").append(name).append("  ID: ").append(id).toString());
      // PeerInfo takes the fourth field before the third; the id is trimmed before parsing, so
      // trailing spaces are tolerated.
      servers.addElement(new PeerInfo(ip, port, name, fourthField, thirdField, Integer.parseInt(id.trim())));
   }

   public final ServerPool getProtocolClient() {
      return this.protocolClient;
   }

   public final void setPeers(StringPair[] peers) {
      this.peers = peers;
   }

   public final StringPair[] getPeers() {
      return this.peers;
   }

   static {
      loadCount = 0;
      pendingCount = 0;
      cachedOutputDirectory = null;
      verboseLogging = false;
      stateVersion = 1;
      buildNumber = 111;
      // The -1 values for appHash, platformType and bonusSongs mark them as not yet computed for
      // their lazy getters.
      appHash = -1L;
      recordStore = null;
      outputDirectoryResolved = false;
      finished = false;
      instance = null;
      initialised = false;
      platformType = -1;
      enabled = true;
      online = false;
      bonusSongs = -1;
   }
}
