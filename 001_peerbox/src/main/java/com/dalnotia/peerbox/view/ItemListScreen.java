/*
 * Shows the catalog's bonus new-release entries as a selectable list and turns a selection into a
 * promo view on a worker thread. The constructor fetches the array once and adds one row per
 * element in array order, so the position read in commandAction indexes straight into the same
 * array. Home, back and download switch screens directly. Any other command, including the default
 * select, opens the chosen entry's promo by its first or second id, whichever slot has type 3.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.PromoItem;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.PurchaseManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

/**
 * 项目列表屏幕类，用于显示项目列表
 * 
 * 主要功能:
 * - 显示项目列表
 * - 提供列表项选择功能
 * - 提供下载功能
 * - 提供回退导航
 */
public final class ItemListScreen extends BaseScreen implements CommandListener {

    /**
     * Catalog reply, kept so commandAction can map a selected row back to its entry; null when the
     * fetch failed.
     */
    private PromoItem[] items;

    private Navigator session;
    private Command selectCommand;
    private Command backCommand;
    private Command downloadCommand;
    private Command homeCommand;

    /**
     * True only once the catalog returned a non-null array; while it stays false the constructor
     * has already sent the user back and installed no commands or listener.
     */
    public boolean loaded = false;

    /**
     * 构造函数，初始化项目列表屏幕
     * @param communicator 服务器通信器
     * @param session 应用导航器
     * @param logo 标志图像
     * @param footer 页脚图像
     * @param background 背景图像
     */
    public ItemListScreen(CatalogClient communicator, Navigator session,
            Image logo, Image footer, Image background) {
        super(LocalizedStrings.getInstance().getString("bnrl"), logo, footer, background, false, session.showingAltList);
        this.session = session;

        items = communicator.getBonusNewReleases();
        // A null reply skips everything below: the remembered screen is shown with an unavailable
        // notice, and the constructor returns with no rows, commands or listener.
        if (items == null) {
            EntryListForm.showUnavailable(session.getRememberedScreen());
            return;
        }

        loaded = true;
        // Rows are added in array order, so row n shows items[n]. An empty array gives an empty
        // list, which commandAction checks before indexing.
        for (int i = 0; i < items.length; i++) {
            if (items[i].getImageData() == null) {
                add(items[i].getName(), items[i].getName2(), null);
            } else {
                add(items[i].getName(), items[i].getName2(), items[i].getImageData());
            }
        }

        // Select and home share type OK and priority 1, so commandAction tells them apart only by
        // object identity.
        selectCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM, 1);

        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);
        setCommandListener(this);

        // defaultCommand is set to select, presumably the command the base list fires when an item is
        // chosen.
        super.defaultCommand = selectCommand;
    }

    /**
     * 处理命令事件
     * @param command 触发的命令
     * @param displayable 触发事件的显示屏
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The selected index is captured before clearSearch clears it. The worker threads read
        // it later through this final copy.
        final Integer index = new Integer(getSelectedId());

        clearSearch();

        if (command == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (command == homeCommand) {
            if (session.showingAltList) {
                session.showAltSections();
            } else {
                session.showSections();
            }
        } else if (command == backCommand) {
            // Back goes to the genre section with a null argument rather than to a remembered
            // screen.
            session.showGenreSection(null);
        } else if (command == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else {
            // This guard comes after clearSearch, so the search is cleared even when there is
            // nothing to open.
            if (getCount() == 0) {
                return;
            }
            DebugLog.log("index=" + index);
            DebugLog.log("type " + items[index.intValue()].getType());
            DebugLog.log("type2 " + items[index.intValue()].getType2());

            // The first slot wins when its type is 3, and the second slot is tried only otherwise.
            // When neither type is 3, selecting does nothing. Code 19 is passed to showPromo
            // unchanged.
            if (items[index.intValue()].getType() == 3) {
                // prepareLoading runs on the event thread before the worker starts; showPromo then
                // runs off that thread, so this callback returns without waiting on the catalog.
                session.prepareLoading();
                (new Thread() {
                    public final void run() {
                        session.showPromo(items[index.intValue()].getId(), 19);
                    }
                }).start();
            } else if (items[index.intValue()].getType2() == 3) {
                session.prepareLoading();
                (new Thread() {
                    public final void run() {
                        session.showPromo(items[index.intValue()].getId2(), 19);
                    }
                }).start();
            }
        }
    }
}
