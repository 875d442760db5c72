/*
 * Draws the scrolling main menu of eleven icon rows and keeps the selected row and the visible
 * window of rows in step with the arrow keys. The FIRE key and the open command go through the
 * same index-based dispatch to the app's other screens. buildMenu rebuilds rows and soft-key
 * commands together, and which commands appear depends on whether SettingsManager allows a
 * connection. Upload, download and the message box wait for connection setup on worker threads. A
 * timer flips the message-box icon while that row is on screen and unread messages exist.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.CustomTimer;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.Task;
import com.dalnotia.peerbox.visual.Channels.BrowseForm;
import com.dalnotia.peerbox.visual.Channels.ChannelListScreen;
import com.dalnotia.peerbox.visual.Channels.ChannelLoader;
import com.dalnotia.peerbox.visual.Channels.HotPicksForm;
import com.dalnotia.peerbox.visual.UserProfile.SupportRequestForm;
import com.dalnotia.peerbox.view.TitledCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Main screen of the application
 */
public final class MainScreen extends Canvas
   implements CommandListener {
   
   /**
    * Static and shared with MenuItem, which compares its own background against this value to tell
    * whether a row is selected; the constructor overwrites both colours, so these initial values
    * only hold until the first MainScreen is built.
    */
   public static int accentColor = 0x5FCF3C;
   public static int backgroundColor = 0xEBF9E6;
   
   protected int fontFace = Font.FACE_SYSTEM;
   protected int fontSize = Font.SIZE_MEDIUM;
   
   private Image searchIcon;
   private Image downloadIcon;
   private Image bonusIcon;
   private Image titleBackground;
   private Image topBackground;
   private Image bottomBackground;
   private Image catalogIcon;
   private Image newIcon; //icon for in box
   private Image newIconAlt; //icon for in box when there are new messages
   private Image inboxIcon; //icon for in box when there are no new messages
   public Image bonusBadge;
   public Image ringtoneIcon;
   
   private Command openCommand;
   private Command statusCommand;
   private Command exitCommand;
   private Command inviteCommand;
   private Command aboutCommand;
   private Command helpCommand;
   private Command backCommand;
   private Command supportCommand;
   private Command goOnlineCommand;
   private Command feedbackCommand;
   private Command listCommand;
   private Command identifyCommand;
   
   /**
    * Form opened by the list command; it is created before layoutMenu so that clearMenu, reached
    * from there, can call its buildForm.
    */
   private SearchForm listScreen;
   
   /**
    * Height and width are cached on the first paint, with 0 meaning not read yet; MenuItem reads
    * width and itemHeight directly from this object.
    */
   private int height = 0;
   int width = 0;
   /**
    * top and bottom are the indexes of the first and last rows in the visible window, both
    * inclusive, so bottom - top + 1 equals visibleItems once the window is set up.
    */
   private int bottom = 0;
   private int top = 0;
   int itemHeight = 0;
   private Vector menuItems;
   private int visibleItems = 2;
   private int scrollToItem = visibleItems;
   /**
    * Index of the highlighted row; it is the case number both dispatch switches use, and the key
    * handling keeps it between top and bottom.
    */
   private int nowSelected = 0;
   
   /**
    * Set by the cancel action or the back command, and polled by waitForConnection on a worker
    * thread to abandon the wait.
    */
   private boolean cancelled = false;
   
   /**
    * Constructs a new MainScreen.
    */
   public MainScreen() {
      // Picks the light blue colour scheme for the whole app by overwriting the two static colours
      // before any row or screen uses them.
      Font.getFont(fontFace, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight();
      
      accentColor = 0x8BF7; //light blue

      backgroundColor = 0xE3F2FE;
      
      getHeight();
      
      Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize).getHeight();

      // All images load in one try block, so the first failure leaves that image and every later
      // one in the block null, and only logs the error.
      try {
          searchIcon = ImageCache.getInstance().loadImage("/search_main.png");
          downloadIcon = ImageCache.getInstance().loadImage("/download_main.png");
          bonusIcon = ImageCache.getInstance().loadImage("/bonus.png");
          
          // Screens wider than 200 px get the wider title background.
          if (this.getWidth() > 200) {
              titleBackground = Image.createImage("/title_bg_240.png"); 
          } else {
              titleBackground = Image.createImage("/title_bg.png"); 
          }
          
          topBackground = ImageCache.getInstance().loadImage("/bg_top.png");
          bottomBackground = ImageCache.getInstance().loadImage("/bg_bottom.png");
          
          catalogIcon = Image.createImage("/catalog_main.png");
          bonusBadge = ImageCache.getInstance().loadImage("/bonus.png");
          ImageCache.getInstance().loadImage("/channels.png");
          newIcon = Image.createImage("/main_new.png");
          newIconAlt = Image.createImage("/main_new2.png");
          inboxIcon = Image.createImage("/main_inbox.png");
          
          ringtoneIcon = ImageCache.getInstance().loadImage("/ringtone_com.png");
      }
      catch (Exception e) {
         DebugLog.log("Error in load images: " + e.toString());
      }
      
      // Must exist before layoutMenu runs, because layoutMenu leads to buildMenu and clearMenu,
      // which rebuilds this form.
      listScreen = new SearchForm();
      
      // layoutMenu sets the row geometry and creates the menu vector before building rows and
      // commands; the command listener is attached only after the commands exist.
      layoutMenu();
      setCommandListener(this);
   }
   
   /**
    * The three backgrounds are handed to other screens such as TitledCanvas and InviteScreen so
    * they match this screen.
    */
   public final Image getTopBackground() {
	   return this.topBackground;
   }
   
   public final Image getBottomBackground() {
	   return this.bottomBackground;
   }
   
   public final Image getTitleBackground() {
	   return this.titleBackground;
   }
   
   public final void showListScreen() {
      (MobilBoom.getInstance()).show(listScreen);
   }
   
   /**
    * Rebuilds rows and commands from scratch. clearMenu first empties the vector and removes
    * earlier commands, so a repeat call does not duplicate them. The order in which rows are added
    * fixes their index, and keyPressed and commandAction switch on that index, so adding or moving
    * a row means changing both switches.
    */
   public final void buildMenu() {
	   this.clearMenu();

	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("myprfl"), ImageCache.getInstance().loadImage("/profile.png")));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("mssch"), searchIcon));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("msdl"), downloadIcon));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("brws"), ImageCache.getInstance().loadImage("/browse.png")));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("lstup"), ImageCache.getInstance().loadImage("/last_uploads.png")));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("htpks"), ImageCache.getInstance().loadImage("/hot_pics.png")));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("mscat"), catalogIcon));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("msmr"), bonusIcon));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("uplod"), ImageCache.getInstance().loadImage("/upload.png")));
	   menuItems.addElement(new MenuItem(this, LocalizedStrings.getInstance().getString("rfrn"), ringtoneIcon));
	   
	   // The mailbox row is kept in a field so the timer can swap its icon; added last, it is only
	   // on screen once the window has scrolled to the end.
	   mailboxItem = new MenuItem(this, LocalizedStrings.getInstance().getString("msgbx"), inboxIcon);
	   menuItems.addElement(mailboxItem);
	   
	   openCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
	   statusCommand = new Command(LocalizedStrings.getInstance().getString("msst"), Command.SCREEN, 5);
	   inviteCommand = new Command(LocalizedStrings.getInstance().getString("invfcmd"), Command.SCREEN, 6);
	   exitCommand = new Command(LocalizedStrings.getInstance().getString("exit"), Command.EXIT, 10);
	   aboutCommand = new Command(LocalizedStrings.getInstance().getString("abcdm"), Command.SCREEN, 6);
	   
	   supportCommand = new Command(LocalizedStrings.getInstance().getString("sppr"), Command.SCREEN, 6);
	   
	   feedbackCommand = new Command(LocalizedStrings.getInstance().getString("fdbk"), Command.SCREEN, 7);
	   
	   goOnlineCommand = new Command(LocalizedStrings.getInstance().getString("gonln"), Command.SCREEN, 6);
	   // the eD2k (P2P) search form
	   listCommand = new Command(LocalizedStrings.getInstance().getString("p2psr"), Command.SCREEN, 6);
	   identifyCommand = new Command(LocalizedStrings.getInstance().getString("mfrmi"), Command.SCREEN, 6);
	   
	   new Command("test", Command.SCREEN, 6);
	   
       helpCommand = new Command(LocalizedStrings.getInstance().getString("itmhlp"), Command.SCREEN, 6);
	   
	   ((MenuItem)menuItems.firstElement()).toggleSelected();
	   
	   this.addCommand(openCommand);
	   this.addCommand(statusCommand);
	   // Invite and feedback appear only when a connection is allowed, and go online only when it
	   // is not; showFeedbackCommands and refreshOnlineCommand switch between these two sets later
	   // without a full rebuild.
	   if( SettingsManager.getInstance().isConnectionAllowed()) {
		   this.addCommand(inviteCommand);
	   }
	   this.addCommand(exitCommand);
	   this.addCommand(aboutCommand);
	   
	   if (SettingsManager.getInstance().isConnectionAllowed()) {
		   this.addCommand(feedbackCommand);
	   }
	   
	   
	   if (!SettingsManager.getInstance().isConnectionAllowed()) {
		   this.addCommand(goOnlineCommand);
	   }
	   
	   this.addCommand(helpCommand);
	   this.addCommand(supportCommand);
	   this.addCommand(listCommand);
	   this.addCommand(identifyCommand);
	   
	   this.repaint();
   }
   
   /**
    * The null check on openCommand skips command removal on the first build, when no commands
    * exist yet. It also resets the window to rows 0 to visibleItems - 1, rebuilds the list form
    * and calls AboutScreen.reset.
    */
   private void clearMenu() {
	   menuItems.removeAllElements();
	   
	   if (openCommand != null) {
		   this.removeCommand(openCommand);
		   this.removeCommand(statusCommand);
		   this.removeCommand(inviteCommand);
		   this.removeCommand(exitCommand);
		   this.removeCommand(aboutCommand);
		   this.removeCommand(helpCommand);
		   this.removeCommand(supportCommand);
		   this.removeCommand(feedbackCommand);
		   this.removeCommand(goOnlineCommand);
		   this.removeCommand(listCommand);
		   this.removeCommand(identifyCommand);
		   
		   if (!SettingsManager.getInstance().isConnectionAllowed()) {
			   this.removeCommand(goOnlineCommand);
		   }
		   
		   openCommand = null;
		   statusCommand = null;
		   inviteCommand = null;
		   exitCommand = null;
		   aboutCommand = null;
		   helpCommand = null;
		   supportCommand = null;
		   feedbackCommand = null;
		   goOnlineCommand = null;
		   goOnlineCommand = null;
	   }
	   
	   
	   // Window goes back to the top: with three visible rows, top is 0 and bottom is 2.
	   bottom = 0;
	   bottom = visibleItems - 1;
	   top = 0;
	   nowSelected = 0;
	   
	   if (listScreen != null) {
		   listScreen.buildForm();
	   }
	   
	   AboutScreen.reset();
   }
   
   /**
    * A null command is ignored, as MIDP specifies; MicroEmulator would throw.
    */
   public void removeCommand(Command c) {
	   if (c != null) {
		   super.removeCommand(c);
	   }
   }
   
   /**
    * Refresh the go online command.
    */
   public final void refreshOnlineCommand() {
	   // Drops the current go online command, installs a fresh one and removes invite and
	   // feedback, which leaves the offline command set.
	   if (goOnlineCommand != null) {
		   this.removeCommand(goOnlineCommand);
	   }
	   
	   goOnlineCommand = new Command(LocalizedStrings.getInstance().getString("gonln"), 
			   Command.SCREEN, 6);
	   this.removeCommand(feedbackCommand);
	   this.removeCommand(inviteCommand);
	   this.addCommand(goOnlineCommand);
   }
   
   /**
    * Reverse of refreshOnlineCommand: go online is removed and nulled so commandAction no longer
    * matches it, and invite and feedback come back. It re-adds the objects buildMenu created, so
    * buildMenu must have run first.
    */
   public final void showFeedbackCommands() {
	   this.removeCommand(goOnlineCommand);
	   goOnlineCommand = null;
	   this.addCommand(feedbackCommand);
	   this.addCommand(inviteCommand);
   }
   
   /**
    * Taller screens show three rows at 23% of the height each, shorter ones two rows at 33%: a 320
    * px screen gets 320 * 23 / 100 = 73 px rows, a 160 px screen gets 160 * 33 / 100 = 52 px rows.
    */
   private void layoutMenu() {

      if (getHeight() > 160) {
            visibleItems = 3;
            itemHeight = getHeight() * 23 / 100;
      } else {
            visibleItems = 2;
            itemHeight = getHeight() * 33 / 100;
      }

      // Window starts on the first visibleItems rows, with row 0 selected.
      scrollToItem = visibleItems;
      bottom = visibleItems - 1;
      top = 0;
      nowSelected = 0;

      // The vector must exist before buildMenu, whose clearMenu call empties it.
      if (menuItems == null) {
         menuItems = new Vector();
      }
      
      buildMenu();
   }
   
   /**
    * Same formula as layoutMenu, but it only returns the value and leaves itemHeight unchanged.
    */
   public final int computeItemHeight() {
       int result;
       
       if (getHeight() > 160) {
           result = getHeight() * 23 / 100;
       } else {
           result = getHeight() * 33 / 100;
       }
       
       return result;
   }

   // TODO - see if we really need this function    
   protected final void showNotify() {
	// The platform calls this each time the screen is shown, so the mailbox blink restarts here
	// after hideNotify stopped it.
	DebugLog.log("Main screen is about to become visible");
	  // Only starts the blinking if no timer is already running; startMailboxTimer itself still
	  // checks the connection.
	  if (this.mailboxTimer == null) {
		  // start mail symbol change timer
		  this.startMailboxTimer();
	  }
   }
   
   /**
    * Updates the view of the MainScreen.
    */
   public final void paint(Graphics g) {
      // Width and height are read once, so the rows, the counter and the arrows keep using the
      // first size seen.
      if (height == 0) {
         height = getHeight();
      }
      
      if (width == 0) {
    	  width = getWidth();
      }
      
      //Paint the background
      g.setColor(backgroundColor);
      g.fillRect(0, 0, width, height);
      
      String title = "Peerbox";
      
      // Top background goes at the origin; the bottom background is placed so its lower edge meets
      // the bottom of the screen.
      g.drawImage((MobilBoom.getInstance()).getMainScreen().getTopBackground(), 
	  			0, 0, 0);
      
      g.drawImage((MobilBoom.getInstance()).getMainScreen().getBottomBackground(), 
		  			0, height - bottomBackground.getHeight(), 0);
      
      
      // Draw the header
      
      // Determine title location
      Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      g.setFont(titleFont);
      int headerHeight = g.getFont().getHeight();
      int titleStringWidth = g.getFont().charsWidth(title.toCharArray(), 0, title.length());
      // Centres the title horizontally: on a 240 px screen, a title 60 px wide starts at x = 90.
      int x = (width - titleStringWidth) / 2;
      
      int backColor = MainScreen.accentColor;
      
      int headerY = 2;
      
      // Write title string
      g.setColor(backColor);
      // center the title vertically within the title background
      headerY += (((MobilBoom.getInstance()).getMainScreen().getTitleBackground().getHeight() - headerHeight) / 2);
      
      
      // The title background is centred horizontally and drawn at y = 3. With a 30 px background
      // and a 16 px font, headerY becomes 2 + (30 - 16) / 2 = 9.
      int backgroundX = (width - (MobilBoom.getInstance()).getMainScreen().getTitleBackground().getWidth()) / 2;
      g.drawImage((MobilBoom.getInstance()).getMainScreen().getTitleBackground(), 
			backgroundX, 3, 0);
      
      g.setColor(0xFFFFFF);
      g.drawString(title, x, headerY, Graphics.TOP | Graphics.LEFT);


      // Only rows inside the visible window are drawn.
      drawItems(g);
      
      // Draw counter
      int navOffset = width * 78 / 100;
      // The counter sits at 78% of the width and 91% of the height, which is x = 187, y = 291 on a
      // 240 x 320 screen.
      int yOffset = height * 91 / 100;
      g.setColor(0);
      
      // Shows a 1-based position: nowSelected 2 of 11 rows prints 3/11, and an empty menu prints
      // 0/0 instead of 1/0.
      int shift = 1;
      
      if (menuItems.size() == 0) {
    	  shift = 0;
      }
      
      Font miniFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      g.setFont(miniFont);
      
      g.drawString("" + (nowSelected + shift) + "/" + menuItems.size(), navOffset, 
    		  yOffset, Graphics.TOP | Graphics.LEFT);

      
      // Draw more below down arrow
      if (bottom < menuItems.size() - 1) {
		  // The down arrow shows while rows remain below the window, the up arrow while rows are
		  // hidden above it.
		  this.drawNextArrow(g, navOffset);
      }
      
      //draw arrow up for paging up
      if (top > 0) {
	      this.drawPrevArrow(g, navOffset);
      }
      
   }
   
   private void drawNextArrow(Graphics g, int nextOffset) {
	   // Both arrow images are fetched from ImageCache on every paint and drawn 13 px above the
	   // bottom, to the left of the counter.
	   Image nextArrow = ImageCache.getInstance().loadImage("/arrow_green1_s.png");
	   
		g.drawImage(nextArrow, 
				nextOffset - 20, 
				height - 13, Graphics.TOP | Graphics.LEFT);

   }
   
   private void drawPrevArrow(Graphics g, int nextOffset) {
	   Image prevArrow = ImageCache.getInstance().loadImage("/arrow_green2_s.png");
	   	g.drawImage(prevArrow, 
			nextOffset - 12, 
			height - 13, Graphics.TOP | Graphics.LEFT);
   }
   
   private void drawItems(Graphics g) {
	  int itemCounter = 0;
      // Rows start at 20% of the height, and each later row sits itemHeight plus 3 px lower than
      // the one before; on a 320 px screen with 73 px rows, the three tops are 64, 140 and 216.
      int menuTop = height * 20 / 100;
      
      // Stops at bottom or at the end of the vector, whichever comes first, so a window larger
      // than the list draws only the rows that exist.
      for (int i = top; (i <= bottom) && (i < menuItems.size()); i++) {
    	 ((MenuItem)menuItems.elementAt(i)).setTop(menuTop + (itemCounter * itemHeight));
    	 itemCounter++;
    	 menuTop = menuTop + 3;
         ((MenuItem)menuItems.elementAt(i)).drawItem(g);
      }
   }
   
   /**
    * Synchronized, and keyRepeated calls it too, so repeats and presses change nowSelected, top
    * and bottom one at a time. An empty menu ignores every key.
    */
   protected synchronized final void keyPressed(int keyCode) {
	   DebugLog.log("Current select (enter): " + nowSelected + " T : " + bottom + " B: " + top);
	   if (menuItems.size() == 0) {
		   return;
	   }
	   
	  DebugLog.log("key pressed : " + this.getGameAction(keyCode));
	  
	  DebugLog.log("Selected index : " + nowSelected);
	  
      // Case numbers are the row indexes from buildMenu. Rows that need the network check
      // isConnectionAllowed first; when it is false they store a pending action code with
      // MobilBoom, show an alert and return without moving the selection.
      if (this.getGameAction(keyCode) == Canvas.FIRE) {
    	  switch (nowSelected) {
          
          case 0: {
        	  DebugLog.log("Opening my profile");
              
              if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(12);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }
              
        	  openMyProfile();
        	  
         	  break;
          }
          case 1: {
        	  // first we search
              if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(4);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }
              
              MobilBoom.getInstance().show(
                   com.dalnotia.peerbox.visual.Channels.SearchForm.getInstance(this));

        	  break;
          }
          
          case 2: {

              MobilBoom.getInstance().show(PurchaseManager.getInstance());
              break;
          }
          
          case 3: {
        	  DebugLog.log("Opening Browse form form");

              if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(10);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }
              
              BrowseForm channelView = new BrowseForm(this);
              channelView.onShow();
        	  break;
          }
          
          case 4: {
        	  DebugLog.log("Open last uploads form");
        	  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(8);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }

        	  ChannelLoader channelView = new ChannelLoader(this);
              channelView.show();
        	  
        	  break;
          }
          
          case 5: {
        	  DebugLog.log("Open Hot picks form form");
        	  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(9);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }

        	  HotPicksForm channelView = new HotPicksForm(this);
              channelView.show();
        	  
        	  break;
          }
          
          // Rows 6 and 7 start the upload and download flows, and both methods check the
          // connection themselves.
          case 6: {
        	  this.startUpload();
              break;
          }
          
          case 7: {
        	  this.startDownload();

              break;
          }
          
          case 8: {
        	  DebugLog.log("Open upload form");
        	  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(5);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }
            
              ChannelListScreen.getInstance().openContent(false, this);
        	  
    		  break;
          }
          
          case 9: {
        	  DebugLog.log("Opening Ringtones form");
        	  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                  MobilBoom.getInstance().setPendingAction(11);
                  MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                  return;
              }
              
              MobilBoom.getInstance().showRingtones(true);
              break;
          }
          
          // The message box row starts a ConnectWaiter thread, which shows its own progress form.
          case 10: {
        	  DebugLog.log("Open Message Box");
        	  this.openWaitForm();
    		  break;
          }
    	  
          }
      }
      
       // After FIRE or any other key, moveSelection decides whether the window may move; if it
       // returns false the key is dropped and nothing is repainted.
       if (!this.moveSelection(this.getGameAction(keyCode))) {
    	  return;
      }
      
       // The post-increment toggles the old row off and the next line toggles the new one on:
       // moving from row 2, row 2 loses the highlight and row 3 gains it. moveSelection has
       // already refused moves past either end, so the modulo never wraps.
       if (this.getGameAction(keyCode) == Canvas.DOWN) {
    	   ((MenuItem)menuItems.elementAt(nowSelected ++ % menuItems.size())).toggleSelected();
           ((MenuItem)menuItems.elementAt(nowSelected % menuItems.size())).toggleSelected();
           this.refreshSelection();
       }
       
       
       // The same pairing upward: moving from row 3, row 3 is turned off and row 2 on.
       if (this.getGameAction(keyCode) == Canvas.UP) {
    	   ((MenuItem)menuItems.elementAt(nowSelected -- % menuItems.size())).toggleSelected();
           ((MenuItem)menuItems.elementAt(nowSelected % menuItems.size())).toggleSelected();
           this.refreshSelection();
       }
       
       this.repaint();
   }
   
   /**
    * Keeps the blink timer running only while the mailbox, the last row, is inside the window.
    * With 11 rows and 3 visible, bottom reaches 10 after the window has scrolled 8 times. The
    * timer stops when that row scrolls out and starts when it scrolls in.
    */
   private void refreshSelection() {	   
	   if ((bottom < menuItems.size() - 1) && (mailboxTimer == null)) {
		   return;
	   }
	   
	   if ((bottom < menuItems.size() - 1) && (mailboxTimer != null)) {
		   this.stopMailboxTimer();
		   return;
	   }
	   
	   if ((bottom >= menuItems.size() - 1) && (mailboxTimer == null)) {
		   // start mail symbol change timer
		   this.startMailboxTimer();
		   return;
	   }
   }

   /**
    * Takes a game action, not a raw key code. It returns true when the selection may move. When
    * the selected row is at the edge of the window, it first shifts top, bottom and scrollToItem
    * by one so the next row becomes visible. Codes other than DOWN go through the upward checks
    * below.
    */
   private boolean moveSelection(int keyCode) {
	   if (keyCode == Canvas.DOWN) {
    	   if (nowSelected == menuItems.size() - 1) {
    		   return false;
    	   }
    	   
    	   if (nowSelected < bottom) {
    		   return true;
    	   }
    	   
    	   if (bottom < menuItems.size()) {
    		   bottom ++;
    		   top ++;
    		   scrollToItem ++;
    		   return true;
    	   }
    	   
    	   return false;
       }
       
       
       // Nothing lies above row 0.
       if ((keyCode == Canvas.UP) && (nowSelected == 0)) {
    	   return false;
       }
    	   
       if (nowSelected > top) {
    	   return true;
       }
    	   
       // At the top edge of the window, the window scrolls up by one before the selection moves.
       if (top > 0) {
    	   bottom --;
    	   top --;
    	   scrollToItem --;
		   return true;
	   }
       
       return false;
   }
   
   /**
    * Each repeat event from a held key acts as one more press, so holding a direction keeps moving
    * the selection.
    */
   protected final void keyRepeated(int keyCode) {
      keyPressed(keyCode);
   }

   /**
    * The open command and List.SELECT_COMMAND run the same dispatch as FIRE in keyPressed, on the
    * same row indexes. The other commands are matched by identity, so a command nulled by
    * clearMenu or showFeedbackCommands can no longer match.
    */
   public final void commandAction(Command c, Displayable d) {
	  if ((c == openCommand) || (c == List.SELECT_COMMAND)) {
		  switch (this.nowSelected) {
	          
	          case 0: {
	        	  DebugLog.log("Opening my profile");

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(12);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }
                  
	        	  openMyProfile();
	        	  	              
	         	  break;
	          }
	          case 1: {
	        	  // first we search

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(1);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }

            	  MobilBoom.getInstance().show(
        	               com.dalnotia.peerbox.visual.Channels.SearchForm.getInstance(this));
	              
	              
	        	  break;
	          }
	          case 2: {

	              MobilBoom.getInstance().show(PurchaseManager.getInstance());
	        	  
	        	  break;
	          }
	          
	          case 3: {
	        	  DebugLog.log("Opening Browse form form");

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(10);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }

	        	  BrowseForm channelView = new BrowseForm(this);
	              channelView.onShow();
	              
	        	  break;
	          }
	          
	          case 4: {
	        	  DebugLog.log("Open last uploads form");

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(8);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }

	        	  ChannelLoader channelView = new ChannelLoader(this);
	              channelView.show();
	              
	        	  break;
	          }
	          
	          case 5: {
	        	  DebugLog.log("Open Hot picks form");

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(9);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }

	        	  HotPicksForm channelView = new HotPicksForm(this);
	              channelView.show();
	        	  
	        	  break;
	          }
	          case 6: {
	        	  this.startUpload();
	    		  break;
	          }
	          
	          case 7: {
	        	  this.startDownload();

	    		  break;
	          }

	          case 8: {
	        	  DebugLog.log("Open SMS form");
                    
                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(5);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }

                  ChannelListScreen.getInstance().openContent(false, this);
	        	  
	    		  break;
	          }
	          
	          case 9: {
	        	  DebugLog.log("Opening Ringtones form");

                  if (!SettingsManager.getInstance().isConnectionAllowed()) {
                      MobilBoom.getInstance().setPendingAction(11);
                      MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
                      return;
                  }
                  
                  MobilBoom.getInstance().showRingtones(true);
                  
	    		  break;
	          }
	          
	          case 10: {
	        	  DebugLog.log("Open Message Box");
	        	  this.openWaitForm();
	    		  break;
	          }
	    	  
	          }

      }
      
      // Help returns right after showing its screen; the other branches fall through to the
      // remaining identity checks.
      if (c == helpCommand) {
    	  HelpScreen2 help = new HelpScreen2(MobilBoom.getInstance(),
                  false, LocalizedStrings.getInstance().getString("hlptxt"));
          (MobilBoom.getInstance()).show(help);
          
          return;
      }
      
      if (c == backCommand) {
    	  cancelled = true;
    	  MobilBoom.getInstance().show(this);
      }
      
      if (c == aboutCommand) {
    	  MobilBoom.getInstance().show(AboutScreen.getInstance(this));
      }
      
      if (c == inviteCommand) {
    	  MobilBoom.getInstance().show(MobilBoom.getSmsSenderForm());
    	  
      }

      if (c == feedbackCommand) {
    	  MobilBoom.getInstance().show(new FeedbackForm(this));
    	  
      }
      
      if (c == supportCommand) {
    	  MobilBoom.getInstance().show(new SupportRequestForm(this));
      }
      
      if (c == exitCommand) {
    	  MobilBoom.getInstance().exit();
      }
      
      if (c == statusCommand) {
    	  MobilBoom.getInstance().show(
    			  LanguageForm.getInstance(this));
      }
      
      // Only present while a connection is not allowed.
      if (c == goOnlineCommand) {
          MobilBoom.getInstance().goOnline();
      }
      
      if (c == listCommand) {
          showListScreen();
      }
      
      // The identify command goes through openInbox, which chooses between song identification and
      // a plain message.
      if (c == identifyCommand) {
          openInbox();
      }
      
   }
   
   private static void openMyProfile() {
	  MobilBoom.openProfile();
   }
   
   /**
    * Devices that support audio capture get the song identification screen, which also needs a
    * connection to be allowed (otherwise pending action 3 and an alert). Other devices get the
    * message screen from showMessageBox.
    */
   public static void openInbox() {
	   if (SettingsManager.getInstance().isAudioCaptureSupported()) {

			 if( !SettingsManager.getInstance().isConnectionAllowed()) {
				 MobilBoom.getInstance().setPendingAction(3);
				 MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
				 return;
			 }
			   
			   SongIdentifyScreen songScreen = new SongIdentifyScreen();
			   
			   MobilBoom.getInstance().show(songScreen);
			   
		   } else {
			   showMessageBox();
		   }
   }
   
   /**
    * Builds a TitledCanvas with one bold message, styled with the main screen's three backgrounds;
    * its only command returns to the main screen.
    */
   private static void showMessageBox() {
	   String title = LocalizedStrings.getInstance().getString("msgtl");
	   
	   TitledCanvas form = new TitledCanvas(title, MobilBoom.getInstance().getMainScreen().getTopBackground(), 
				MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
	   Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	   form.addElementIfPresent(null, LocalizedStrings.getInstance().getString("idnna"),
					   5, Graphics.TOP | Graphics.LEFT, boldFont, true);
	   
	   
	   // Declared final so the anonymous listener below can compare against it.
	   final Command continueCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
	   
	   form.addCommand(continueCommand);
	   form.setCommandListener(new CommandListener() {
		   
		   public void commandAction(Command c, Displayable d) {

			   if (c == continueCommand) {
				   MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
			   }
		   }
	   });
	   
	   MobilBoom.getInstance().show(form);
   }
   
   /**
    * Needs a connection to be allowed (otherwise pending action 1). While setup is unfinished, it
    * registers a cancel action through MobilBoom.runAction that sets cancelled and returns to this
    * screen. The wait runs on a new thread so the event thread is not blocked. The transfer screen
    * with its sections is shown only if waitForConnection reports success.
    */
   public final void startUpload() {

	   if( !SettingsManager.getInstance().isConnectionAllowed()) {
		   MobilBoom.getInstance().setPendingAction(1);
		   MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
		   return;
	   }
	   
	   // while still connecting, let the user cancel and return to this screen
	   if( !SettingsManager.getInstance().isFinished()) {
		   cancelled = false;

		   MobilBoom.getInstance().runAction(new Action() {
			   
			   public final void run() {
				   cancelled = true;
				   MobilBoom.getInstance().show(MainScreen.this);
			   }
		   });
	   }

	   
	   (new Thread(new Runnable() {
		   
		   public void run() {
			   
               if (waitForConnection()) {
            	   MobilBoom.getInstance().getTransfer().showLoading(true);
            	   MobilBoom.getInstance().getTransfer().showSections();
               }

		}})).start();
   }
   
   public final void startDownload() {

	   if( !SettingsManager.getInstance().isConnectionAllowed()) {
		   MobilBoom.getInstance().setPendingAction(2);
		   MobilBoom.getInstance().showAlert(LocalizedStrings.getInstance().getString("fetna"), true);
		   return;
	   }

	   // A bonus song count below 1 sends the user to the invite screen instead of downloading.
	   // getBonusSongs gives a string, and a non-numeric value makes parseInt throw
	   // NumberFormatException.
	   if (Integer.parseInt(SettingsManager.getInstance().getBonusSongs()) < 1) {
		   InviteScreen inviteForm = new InviteScreen(this, 
				   MobilBoom.getInstance().getMainScreen().getTopBackground(), 
				   MobilBoom.getInstance().getMainScreen().getBottomBackground(),
				   MobilBoom.getInstance().getMainScreen().getTitleBackground());
		   MobilBoom.getInstance().show(inviteForm);
		   return;
	   }

	   if( !SettingsManager.getInstance().isFinished()) {
		   
		   cancelled = false;

		   MobilBoom.getInstance().runAction(new Action() {
			   
			   public final void run() {
				   cancelled = true;
				   MobilBoom.getInstance().show(MainScreen.this);
			   }
		   });
	   }

	   
	   
	   (new Thread(new Runnable() {
		   
		   public void run() {
			   
               if (waitForConnection()) {
            	   
                   // Same path as upload, but it shows the alternative sections.
                   MobilBoom.getInstance().getTransfer().showLoading(true);
                   MobilBoom.getInstance().getTransfer().showAltSections();
               }

           }})).start();
   }
   
   //Used premptively to ensure we are connected
   private boolean waitForConnection() {
	   // Runs on the worker threads started by startUpload and startDownload. It clears cancelled,
	   // starts connecting if setup is unfinished, then polls every 200 ms until SettingsManager
	   // reports finished or cancelled turns true. It returns false only when cancelled, so a
	   // finished setup skips the loop.
	   cancelled = false;
	   
	   if( !SettingsManager.getInstance().isFinished()) {
           MobilBoom.getInstance().startConnecting();
		   
           while( !SettingsManager.getInstance().isFinished() ) {
               try {
                   Thread.sleep(200);
                   if( cancelled) {
                     break;
                   }
               } catch( Exception ex) {
               } 
           }
           
           
       }
	   
	   if( cancelled) {
		   return false;
	   }
	   
	   return true;
   }
   
   /**
    * Non-null exactly while the blink timer runs; every start and stop path checks it first.
    */
   private CustomTimer mailboxTimer;
   
   /**
    * The last menu row; its icon is swapped between the inbox image and the two new-mail images.
    */
   private MenuItem mailboxItem;
   
   /**
    * Starts blinking only when no timer is running, a connection object exists and it reports
    * unread messages; the timer's task calls toggleMailboxIcon.
    */
   public final void startMailboxTimer() {
	   if( mailboxTimer != null) {
		   return;
	   }
	   
	   if( MobilBoom.getInstance().getConnection() == null) {
		   return;
	   }
	   
	   if( !MobilBoom.getInstance().getConnection().hasUnread()) {
		   return;
	   }
	   
	   DebugLog.log("Starting mailbox timer");
	   mailboxTimer = new CustomTimer();
	   
	   mailboxTimer.setListener(new Task() {
		   public final void run() {
			   toggleMailboxIcon();
		   }
	   });

	   DebugLog.log("Starting mailboxTimer in MainScreen::startMailboxTimer() - 2");
	   mailboxTimer.startTimer( 500, false, 500);
   }
   
    /**
     * Stops the mailbox timer when the screen is hidden.
     */
   protected final void hideNotify(){
	        // Stopping here puts the plain inbox icon back whenever another screen takes over;
	        // showNotify starts the timer again.
	        if( mailboxTimer != null ) {
	  		   	this.stopMailboxTimer();
	  	   }
        
   }

   /**
    * Besides stopping the timer, it restores the plain inbox icon, so the row is not left showing
    * a new-mail image.
    */
   public final void stopMailboxTimer() {
	   if ( mailboxTimer == null ) {
		   return;
	   }
	   
	   DebugLog.log("Stopping icon change timer. ");
	   mailboxTimer.stopTimer();
	   mailboxTimer = null;		   	
	   
	   
	   mailboxItem.setIcon(inboxIcon);
   }
   
   /**
    * Timer callback. It does nothing unless a MainScreen is displayed and the mailbox row is in
    * the window. With unread messages it alternates newIcon and newIconAlt, going to newIcon first
    * from the inbox image. Once nothing is unread, it stops flipping as soon as the icon lands on
    * newIcon.
    */
   private void toggleMailboxIcon() {
	   if( !(MobilBoom.getDisplay().getCurrent() instanceof MainScreen)) {
		   return;
	   }
	   
	   if( bottom < menuItems.size() - 1) {
		   return;
	   }
	   
	   Image icon = this.mailboxItem.getIcon();
	   
	   if( !MobilBoom.getInstance().getConnection().hasUnread()) {
		   if( icon == newIcon) {
			   return;
		   }
	   }

	   if ( icon == newIcon) {
		   this.mailboxItem.setIcon(newIconAlt);			      
	   } else {
		   this.mailboxItem.setIcon(newIcon);			      			      
	   }
	   
	   this.repaint();
   }
   
   /**
    * Read by ConnectWaiter before it shows the connection screen; openWaitForm clears it before
    * starting each waiter.
    */
   boolean waitDone = false;
   
   /**
    * Open the form where we wait for a connect to be performed
    */
   private void openWaitForm() {
	   // Each call starts a fresh ConnectWaiter thread.
	   waitDone = false;
	   
	   (new Thread(new ConnectWaiter(this))).start();
   }
}
