/*
 * Holds a network user's profile. The profile is filled field by field through its setters or all
 * at once by copyFrom. It can open a ProfileDetailsScreen and fetch fresh data from the server.
 * load reports to the listener, default command and view stored by the last showDetails call. It
 * starts a MobilBoom action and a profile request: the action raises pending and fires the default
 * command, and the response callback ignores data once pending is set. A decoded profile is copied
 * in with copyFrom, and the caller's lock object is notified.
 */
package com.dalnotia.peerbox.util.InternalContainers;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.visual.Details.ProfileDetailsScreen;
import com.dalnotia.peerbox.visual.UserProfile.MyProfileForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;

/**
 *network item: user
 */
public final  class ProfileInfo implements Downloadable{
	
	/**
	 * if true prevets load() operations from wrintg data
	 */
	private boolean pending;
	
	private int status;
	private int level;
	private String interests;
	private int age;
	private String city;
	private String country;
	
	private String interestCodes;
	private String interestNames;
	
	private Image avatar;
	
	private int friendCount;
	private int postCount;
	private String name;
	
	private boolean loaded = false;
	private boolean online;
	private boolean verified;
	private String userKey;
	private boolean hidden = false;


	private boolean visible = true;
	private ProfileDetailsScreen detailsView;
	private CommandListener commandListener;
	private Command defaultCommand;
	private String headline;

	public String getUserStatusText() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	/**
	 * Always 0, so ids do not tell profiles apart; load identifies the user by userKey.
	 */
	public long getId() {
		return 0;
	}
	public void setStatus(int type) {
		// 0xffffffff is the int -1, so a status of -1 is stored as 2; setAge does the same for
		// age.
		if (type == 0xffffffff) {
			type = 2;
		}
		status = type;
	}
	
	public int getStatus() {
		return status;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	
	public int getLevel() {
		return level;
	}
	
	public void setInterests(String interests) {
		this.interests = interests;
	}
	
	/**
	 * Returns "" for an unset value; getCity, getCountry, getInterestCodes and getUserKey follow
	 * the same rule.
	 */
	public String getInterests() {
		if (interests==null) return "";
		else return interests;
	}
	
	public void setAge(int age) {
		if (age == 0xffffffff) {
			age = 2;
		}
		this.age = age;
	}
	
	public int getAge() {
		return age;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getCity() {
		if (city==null) return "";
		else return city;
	}
	
	public void setCountry(String country) {
		this.country = country;
	}
	
	public String getCountry() {
		if (country==null) return "";
		else return country;
	}
	
	public void setInterestCodes(String codes) {
		interestCodes = codes;
		// Names are rebuilt at once from the new codes, which needs MyProfileForm.getInstance() at
		// call time.
		interestNames = buildInterestNames();
	}
	
	public String getInterestCodes() {
		if (interestCodes==null) return "";
		else return interestCodes;
	}
	
	public void setAvatar(Image img) {
		avatar = img;
	}
	
	public Image getAvatar() {
		return avatar;
	}
	
	public void setFriendCount(int count) {
		friendCount = count;
	}
	
	public int getFriendCount() {
		return friendCount;
	}
	
	/**
	 * shows details view
	 */
	public void showDetails(CommandListener listener,Command[]cmd) {
		detailsView = new ProfileDetailsScreen(this);
		if (cmd!= null) {
			for (int i=0; i<cmd.length; i++) {
				if (cmd[i]!=null) detailsView.addCommand(cmd[i]);
			}	
			// The first entry becomes the command that load fires, even if it is null; an empty
			// array sets null, and a null array keeps the command from an earlier call.
			defaultCommand = (cmd.length > 0)?cmd[0]:null;
		}
		this.commandListener = listener;
		detailsView.setCommandListener(listener);
		detailsView.showWhenReady();
		
	}
	
	public void setPostCount(int count) {
		postCount = count;
	}
	
	public int getPostCount() {
		return postCount;
	}
	
	public boolean isLoaded() {
		return loaded;
	}
	
	public void setLoaded(boolean b) {
		loaded = b;
	}
	
	public boolean isOnline() {
		return online;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	public boolean isVerified() {
		return verified;
	}
	
	public void setVerified(boolean verified) {
		this.verified = verified;
	}
	
	public String getUserKey() {
		if (userKey==null) return "";
		else return userKey;
	}
	
	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void load(final Object lock) {
		 // Cleared before the action and the request start, so each load call can accept a
		 // response again.
		 pending =false;
		 Action action = new Action() {
			public void run() {
				pending = true;
				if (commandListener!= null) {
					commandListener.commandAction(defaultCommand, detailsView);
				}
			}
		 };
		 
		MobilBoom.getInstance().runAction(action);
		ByteCallback cb = new ByteCallback() {
			public void onData(byte[] data) {
				// Once the action has run, a late response is discarded; this return sits before
				// the try, so the lock is not notified on this path.
				if (pending) return;
				try {
				Object result = PacketParser.decode(data);
				if (result == null) {
					DebugLog.log("Critital error in requesting profile");
				} else if (result instanceof ErrorResponse) {
					DebugLog.log("Error message: "+((ErrorResponse)result).getMessage()+" Code: " +((ErrorResponse)result).getCode());
				} else {
					ItemBatch batch = (ItemBatch)result;
					// Takes only the first entry of the batch; an empty batch or a non-ProfileInfo
					// entry throws here, and the lock is still notified.
					ProfileInfo user = (ProfileInfo) batch.entries[0];
					copyFrom(user);
				}
				} finally {
					// notifyAll needs the lock's monitor; the finally wakes waiters after a copy,
					// a null result, an error response or an exception alike.
					synchronized(lock) {
						lock.notifyAll();
					}
				}
			}
		};
		
		String myImei = FileInfoStore.getInstance().getVideoImei();
		// Passes the raw userKey field, so an unset key is sent as null instead of the "" that
		// getUserKey returns.
		ServerRequests.getUserProfile(cb, myImei, userKey);
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	public void refreshView(boolean useTimeout) {
		// Lays out again the view made by the last showDetails call; before any such call nothing
		// happens.
		if (detailsView!=null) detailsView.layoutDetails();
	}
	
	/**
	 * raw copy attributes from other friend
	 * @param friend
	 */
	public void copyFrom(ProfileInfo friend) {
		// Copies the values and shares the avatar Image; pending, hidden, visible, about and the
		// view, listener and command fields keep this object's own values, and loaded always
		// becomes true.
		name = friend.name;
		status = friend.status;
		level = friend.level;
		interests = friend.interests;
		headline = friend.headline;
		age = friend.age;
		city = friend.city;
		country = friend.country;
		interestCodes = friend.interestCodes;
		interestNames = friend.interestNames;
		avatar = friend.avatar;
		friendCount = friend.friendCount;
		postCount = friend.postCount;
		online = friend.online;
		verified = friend.verified;
		userKey = friend.userKey;
		loaded = true;
	}
	
	/**
	 * from code string
	 * @return 
	 */
	private String buildInterestNames() {
		// Splits the codes at commas and appends each code's name plus a space, so "3,7" yields
		// name(3)+" "+name(7)+" ". A trailing comma adds nothing. An empty or non-numeric part, as
		// in "3,,7", makes parseInt throw, and the whole result becomes "".
		StringBuffer val = new StringBuffer();
		if (interestCodes==null) return "";
		String code;
		int start=0;
		int stop;
		try {
			for (int i = 0; i< interestCodes.length(); i++) {
				if ( interestCodes.charAt(i) !=',') continue;
				stop = i;
				code = interestCodes.substring(start, stop);
				code = interestCodes.substring(start, stop);
				int codeInt = Integer.parseInt(code);
				val.append(MyProfileForm.getInstance().getInterestName(codeInt));
				val.append(" ");
				start = i+1;
			} 
			if (start < interestCodes.length()) {
				code = interestCodes.substring(start);
				int codeInt = Integer.parseInt(code);
				val.append(MyProfileForm.getInstance().getInterestName(codeInt));
				val.append(" ");
			}
		} catch (Exception e) {
			DebugLog.log("Problem detected in parsing interests: "+interestCodes +
					" Exception: " + e.toString());
			return "";
		}
		return val.toString();
	}

	public String getInterestNames() {
		// Null until setInterestCodes or copyFrom sets it, unlike the other string getters.
		return interestNames;
	}
	
	public void setHeadline(String headline) {
		this.headline = headline;
	}
	
	public String getHeadline() {
		return headline;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}

	public void incrementFriendCount() {
		this.friendCount++;
	}
		
	private String about;

	public void setAbout(String about) {
		this.about = about;
	}
}
