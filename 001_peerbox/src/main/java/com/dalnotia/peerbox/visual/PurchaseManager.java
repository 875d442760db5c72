package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.storage.FileInfoStore;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MediaPlaybackController;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The Downloads list and its queue. Rows are SongListItem objects, one per DownloadTask; the
 * queue is kept in record 1 of FileInfoStore as the tasks' toString() records.
 */
public final class PurchaseManager extends Canvas implements CommandListener {

    private static PurchaseManager instance;

    /**
     * At most this many tasks download at the same time.
     */
    private static final int MAX_ACTIVE = 3;

    public int highlightColor;

    private Vector rows = new Vector();
    private int selected = 0;
    private int firstVisible = 0;

    private Command backCommand;
    private Command detailsCommand;
    private Command similarCommand;
    private Command deleteCommand;
    private Command wishlistCommand;
    private Command helpCommand;
    private Command playCommand;

    private PurchaseManager() {
        highlightColor = MainScreen.accentColor;
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        detailsCommand = new Command(LocalizedStrings.getInstance().getString("fsfdt"), Command.OK, 1);
        similarCommand = new Command(LocalizedStrings.getInstance().getString("smsngs"), Command.SCREEN, 2);
        deleteCommand = new Command(LocalizedStrings.getInstance().getString("delcmd"), Command.SCREEN, 3);
        wishlistCommand = new Command(LocalizedStrings.getInstance().getString("awhc"), Command.SCREEN, 3);
        helpCommand = new Command(LocalizedStrings.getInstance().getString("itmhlp"), Command.HELP, 4);
        playCommand = new Command(LocalizedStrings.getInstance().getString("plcmd"), Command.SCREEN, 2);
        addCommand(backCommand);
        addCommand(detailsCommand);
        addCommand(similarCommand);
        addCommand(deleteCommand);
        addCommand(wishlistCommand);
        addCommand(helpCommand);
        addCommand(playCommand);
        setCommandListener(this);
    }

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
            instance.restore();
        }
        return instance;
    }

    /**
     * The screen Back of the Downloads list returns to.
     */
    public static Displayable getReturnScreen() {
        return MobilBoom.getInstance().getMainScreen();
    }

    /**
     * Adds a task to the list and starts it. Returns 0 when the queue is full, 1 when started, 2
     * when the item is already in the list and 3 when it is already downloaded. paid is true at
     * every call site and does not change the queueing.
     */
    public int enqueue(DownloadTask task, boolean paid) {
        SongListItem existing = find(task.getSource());
        if (existing != null) {
            return existing.getItem().getState() == 2 ? 3 : 2;
        }
        if (!hasCapacity()) {
            return 0;
        }
        addRow(task);
        save();
        start(task);
        return 1;
    }

    /**
     * True when the item is already in the list.
     */
    public boolean contains(BaseItem item) {
        return find(item) != null;
    }

    /**
     * True when the catalog song with this id is already in the list.
     */
    public boolean contains(long songId) {
        for (int i = 0; i < rows.size(); i++) {
            BaseItem source = ((SongListItem) rows.elementAt(i)).getItem().getSource();
            if (source instanceof FileItem && ((FileItem) source).getId() == songId) {
                return true;
            }
        }
        return false;
    }

    /**
     * True while fewer than MAX_ACTIVE tasks are downloading or waiting.
     */
    public boolean hasCapacity() {
        int active = 0;
        for (int i = 0; i < rows.size(); i++) {
            int state = ((SongListItem) rows.elementAt(i)).getItem().getState();
            if (state != 2 && state != 5 && state != 6) {
                active++;
            }
        }
        return active < MAX_ACTIVE;
    }

    /**
     * The eDonkey server is connected: P2P tasks that are not running yet start now.
     */
    public void notifyConnected() {
        for (int i = 0; i < rows.size(); i++) {
            DownloadTask task = ((SongListItem) rows.elementAt(i)).getItem();
            if (task.getSourceType() == 1 && (task.getState() == 0 || task.getState() == 4)) {
                start(task);
            }
        }
    }

    private SongListItem find(BaseItem item) {
        for (int i = 0; i < rows.size(); i++) {
            SongListItem row = (SongListItem) rows.elementAt(i);
            if (row.getItem().getSource() != null && row.getItem().getSource().isSameItem(item)) {
                return row;
            }
        }
        return null;
    }

    // the task's own start runs its requests on other threads
    private void start(final DownloadTask task) {
        new Thread(new Runnable() {
            public void run() {
                task.start();
            }
        }).start();
    }

    // the first row starts highlighted
    private void addRow(DownloadTask task) {
        SongListItem row = new SongListItem(this, task, ImageCache.getInstance().loadImage("/bullet.png"));
        rows.addElement(row);
        if (rows.size() == 1) {
            selected = 0;
            row.toggleHighlight();
        }
    }

    /**
     * Writes the list; called when a task is added or deleted and when a download finishes.
     */
    public void save() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < rows.size(); i++) {
            sb.append(((SongListItem) rows.elementAt(i)).getItem().toString());
        }
        FileInfoStore.getInstance().save(sb.toString().getBytes());
    }

    /**
     * Reads the saved records "<htd=N>...</htd>" back; unfinished catalog tasks start again.
     */
    private void restore() {
        byte[] data = FileInfoStore.getInstance().load();
        if (data == null || data.length == 0) {
            return;
        }
        String text = new String(data);
        int pos = 0;
        while ((pos = text.indexOf("<htd=", pos)) != -1) {
            int close = text.indexOf(">", pos);
            int end = close + 1 + Integer.parseInt(text.substring(pos + 5, close)) + "</htd>".length();
            try {
                DownloadTask task = new DownloadTask(text.substring(pos, end));
                addRow(task);
                if (task.getState() == 0 && task.getSourceType() == 2) {
                    start(task);
                }
            } catch (Exception e) {
                DebugLog.log("Can't restore download " + e.toString());
            }
            pos = end;
        }
    }

    public Image getStateIcon() {
        return ImageCache.getInstance().loadImage("/bullet_green.png");
    }

    public Image getAlbumIcon() {
        return ImageCache.getInstance().loadImage("/bullet.png");
    }

    public Image getVideoIcon() {
        return ImageCache.getInstance().loadImage("/bullet_video.png");
    }

    public Image getPlaylistIcon() {
        return ImageCache.getInstance().loadImage("/bullet_ringtone.png");
    }

    public int getListWidth() {
        return getWidth();
    }

    /**
     * Two text lines: a medium title and a small status line.
     */
    public int getRowHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight()
                + Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 4;
    }

    private int getVisibleRows() {
        int rows = (getHeight() - getTitleHeight() - 4) / (getRowHeight() + 2);
        return rows < 1 ? 1 : rows;
    }

    private int getTitleHeight() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM).getHeight() + 6;
    }

    protected void paint(Graphics g) {
        g.setColor(MainScreen.backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());

        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        String title = LocalizedStrings.getInstance().getString("dwfrmt");
        g.setColor(0x000000);
        g.setFont(font);
        g.drawString(title, (getWidth() - font.stringWidth(title)) / 2, 3, Graphics.TOP | Graphics.LEFT);

        int y = getTitleHeight();
        int visible = getVisibleRows();
        for (int i = firstVisible; i < firstVisible + visible && i < rows.size(); i++) {
            SongListItem row = (SongListItem) rows.elementAt(i);
            row.setIndex(y);
            row.paintItem(g);
            y += getRowHeight() + 2;
        }
    }

    /**
     * UP and DOWN move the highlight; FIRE opens the details.
     */
    protected void keyPressed(int keyCode) {
        if (rows.size() == 0) {
            return;
        }
        int action = getGameAction(keyCode);
        int next = selected;
        if (action == DOWN) {
            next = (selected + 1) % rows.size();
        } else if (action == UP) {
            next = (selected + rows.size() - 1) % rows.size();
        } else if (action == FIRE) {
            commandAction(detailsCommand, this);
            return;
        } else {
            return;
        }
        select(next);
        repaint();
    }

    private void select(int next) {
        if (selected < rows.size()) {
            ((SongListItem) rows.elementAt(selected)).toggleHighlight();
        }
        selected = next;
        ((SongListItem) rows.elementAt(selected)).toggleHighlight();
        int visible = getVisibleRows();
        if (selected < firstVisible) {
            firstVisible = selected;
        } else if (selected >= firstVisible + visible) {
            firstVisible = selected - visible + 1;
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCommand) {
            MobilBoom.getInstance().show(getReturnScreen());
        } else if (c == helpCommand) {
            MobilBoom.getInstance().showHelp(LocalizedStrings.getInstance().getString("dwnhp"), this);
        } else if (rows.size() == 0) {
            return;
        } else if (c == detailsCommand) {
            DownloadTask task = ((SongListItem) rows.elementAt(selected)).getItem();
            // a catalog song has no rights info from a server: its own artist and title are shown
            if (task.getRightsInfo() == null && task.getSource() instanceof FileItem) {
                Song song = new Song();
                song.setArtistName(((FileItem) task.getSource()).getArtist());
                song.setName(((FileItem) task.getSource()).getSong());
                task.setRightsInfo(song);
            }
            if (task.getRightsInfo() != null) {
                MobilBoom.getInstance().show(new SongInfoForm(task, this));
            }
        } else if (c == wishlistCommand) {
            SongListItem.deleteEntry((SongListItem) rows.elementAt(selected));
        } else if (c == playCommand && ((SongListItem) rows.elementAt(selected)).getItem().getState() == 2) {
            // a finished download, where the task saved it
            new MediaPlaybackController(this, SettingsManager.getCachedOutputDirectory()
                    + ((SongListItem) rows.elementAt(selected)).getItem().getShortName()).start();
        } else if (c == similarCommand) {
            ((SongListItem) rows.elementAt(selected)).openSimilarSongs(this);
        } else if (c == deleteCommand) {
            SongListItem row = (SongListItem) rows.elementAt(selected);
            row.getItem().cancel();
            rows.removeElementAt(selected);
            selected = 0;
            firstVisible = 0;
            if (rows.size() > 0) {
                ((SongListItem) rows.elementAt(0)).toggleHighlight();
            }
            save();
            repaint();
        }
    }
}
