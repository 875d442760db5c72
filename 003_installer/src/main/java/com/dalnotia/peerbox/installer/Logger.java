/*
 * Writes timestamped log lines to standard output, a file, both, or nowhere, through one shared
 * instance. setLogTarget picks the mode and, for the file modes, first opens installer.log on the
 * last file-system root, leaving the mode unchanged if that fails. Each addLog call writes and
 * flushes at once, and closeLog releases the stream and the connection.
 */
package com.dalnotia.peerbox.installer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public class Logger {

	private static String FILE_PREFIX = "file:///";
	
	private static String _logFile = "installer.log";
	
	private String _rootDir = null;
	
	private static Logger _instance = null;
	
	private FileConnection _fConnection = null;
	private OutputStream _oStream = null;
	
	private int _logMode;
	//should be a bit mask, but w/e will be used for now...
	public static int NO_LOGS = -1;
	public static int STDOUT_ONLY = 0;
	public static int FILE_ONLY = 1;
	public static int STDOUT_AND_FILE = 2;
	
	public static boolean _fsAvailable = true;
	
	private Logger() {
		// Starts silent, so addLog does nothing until another mode is set.
		setLogTarget(NO_LOGS);
	}
	private boolean initFileSystem(){
		
		//Use the last listed root of the file system
		Enumeration enumeration = FileSystemRegistry.listRoots();
		
		while (enumeration.hasMoreElements()) {
			_rootDir = (enumeration.nextElement().toString());
		}
		try{
			_fConnection = (FileConnection)Connector.open(FILE_PREFIX + _rootDir + _logFile, 
					Connector.READ_WRITE);
			
			if(!_fConnection.exists()){
				_fConnection.create();
			}
			_oStream = _fConnection.openOutputStream();
		}catch(Exception e){
			// On failure both handles are cleared, and false tells setLogTarget to keep the old
			// mode.
			_fConnection = null;
			_oStream = null;
			addLog("Got exception :" + e.toString());
			return false;
		}
		
		return true;
	}

	public static Logger getInstance(){
		if(_instance == null){
				_instance = new Logger();
		}
		
		return _instance;
	}
	
	public void setLogTarget(int mode){
		
		if(mode < NO_LOGS || mode > STDOUT_AND_FILE)
			return;
		// Either file mode needs an open connection; for example FILE_ONLY with no file yet tries
		// initFileSystem and keeps the previous mode if that fails.
		if(mode > STDOUT_ONLY && _fConnection == null){
			if(!initFileSystem()){
				addLog("Can't change log mode");
				return;
			}
		}
		
		_logMode = mode;
	}
	
	public void addLog(String msg){
		
		if(_logMode == NO_LOGS) return;
		
		msg = (new Date().toString() + " : " + msg + "\n");
		
		if(_logMode == STDOUT_ONLY || _logMode == STDOUT_AND_FILE)
			System.out.print(msg);
		
		if(_logMode == FILE_ONLY || _logMode == STDOUT_AND_FILE){
			try{
				_oStream.write(msg.getBytes());
				
				
				// Flushed per message so lines reach the file even if the MIDlet ends without
				// closeLog.
				_oStream.flush();
				
			}catch(IOException ioe){
				System.out.println(ioe.toString());
			}
		}
	}
	
	public void closeLog(){
		try{
			if(_oStream != null){
				_oStream.close();
			}
			if(_fConnection != null){
				_fConnection.close();
			}
			
			_fConnection = null;
			_oStream = null;
			
		}catch(IOException ie){
			addLog(ie.toString());
		}
	}
}
