package com.dalnotia.peerbox.installer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class BasicSettings {
	
	public final static String DIVIZOR = "\n";
	
	private static final String SETTINGS_RECORD_STORE_NAME = "Settings_Peerbox";
	
	private String settings;
	private static BasicSettings inst = null;

	private char[] temp = {'0','1'};

	private static final int SETTINGS_PLACE = 1, NUM_OF_RECORDS = 4;
	
	private BasicSettings() {
		initRMS();
		settings = loadSettings();
	}

	public static BasicSettings getInstance() {
		if (null == inst) {
			inst = new BasicSettings();
		}
		return inst;
	}
	
	public void setLaunchState(int state) {
		settings = loadSettings();
		setValueOfProp("Launch State", ""+state);
		saveSettings(settings);
	}
	
	public int getLaunchState() {
		settings = loadSettings();
		if(!settings.equals(""))
		{
			String v = getValueOfProp("Launch State");
			if(v != null)
				return Integer.parseInt(v);
			else
				return 0;
		}
		else
			return 0;
	}
	
	public void setBetaTesting(String value) {
		settings = loadSettings();
		setValueOfProp("Beta-testing", value);
		saveSettings(settings);
	}
	
	public int isBetaTesting() {
		settings = loadSettings();
		if(!settings.equals(""))
		{
			String v = getValueOfProp("Beta-testing");
			if(v != null)
				return Integer.parseInt(v);
			else
				return 0;
		}
		else 
			return 0;
		
	}
	
	public void setRegistrationID(String id) {
		settings = loadSettings();
		setValueOfProp("RegistrationID", id);
		saveSettings(settings);
	}
	
	public void setFileSystemSupport(String value) {
		settings = loadSettings();
		setValueOfProp("FileSystemSupport", value);
		saveSettings(settings);
	}
	
	public int getFileSystemSupport() {
		settings = loadSettings();
		if(!settings.equals(""))
		{
			String v = getValueOfProp("FileSystemSupport");
			if(v != null)
				return Integer.parseInt(v);
			else
				return 0;
		}
		return 0;
	}
	
	public String getRegistrationID(){
		settings = loadSettings();
		if(!settings.equals(""))
		{
			return getValueOfProp("RegistrationID");
		}
		return null;
	}
	
	private void setValueOfProp(String prop, String value) {
		int t = settings.indexOf(prop);
		if (t != -1) {
			t = settings.indexOf("=", t);
			int t2 = settings.indexOf(DIVIZOR, t);
			settings = settings.substring(0, t + "=".length()) + value
					+ settings.substring(t2);
		} else {
			settings += prop + "=" + value + DIVIZOR;
		}
	}

	private String getValueOfProp(String prop) {
		String ret = null;
		int t = settings.indexOf(prop);
		if (t != -1) {
			t = settings.indexOf("=", t);
			int t2 = settings.indexOf(DIVIZOR, t);
			ret = settings.substring(t + "=".length(), t2);
		}
		return ret;
	}
	
	// //////////////////////
	// RMS releated part //
	// ////////////////////

	public void saveSettings(String object) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);
			ByteArrayOutputStream baos = null;
			DataOutputStream dos = null;
			if (object != null && object.length() > 0) {
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeUTF(object);
				if (rs.getNumRecords() == 0) {
					rs.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
				} else {
					rs.setRecord(SETTINGS_PLACE, baos.toByteArray(), 0, baos.toByteArray().length);
				}
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ur) {
				}
			}
		}
	}

	public String loadSettings() {
		RecordStore rs = null;
		String result = "";
		try {
			rs = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);

			if (rs.getNumRecords() > 0) {
				ByteArrayInputStream bais = null;
				DataInputStream dis = null;
				byte bd[] = rs.getRecord(SETTINGS_PLACE);
				bais = new ByteArrayInputStream(bd);
				dis = new DataInputStream(bais);
				result = dis.readUTF();
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Installer.getInstance().getLogger().addLog(" #-SettingsManager_loadSettingsExc");
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ur) {
				}
			}
		}
		return result;
	}

	private void initRMS() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(SETTINGS_RECORD_STORE_NAME, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// Fill the store up to NUM_OF_RECORDS; the settings record starts as an empty string
			for (int i = rs.getNumRecords() + 1; i <= NUM_OF_RECORDS; i++) {
				rs.addRecord(new byte[1], 0, 1);
				if(i == SETTINGS_PLACE) {
					baos = new ByteArrayOutputStream();
					dos = new DataOutputStream(baos);
					dos.writeUTF("");
					rs.setRecord(SETTINGS_PLACE, baos.toByteArray(), 0, baos.toByteArray().length);
				}
			}
			try {
				baos.close();
				dos.close();
			} catch (Exception e) {
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (Exception ur) {
				}
			}
		}
	}

}
