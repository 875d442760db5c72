/*
 * Lists one category's songs and albums from the catalog's bonus feed and opens a promo for the
 * chosen row on a worker thread. The constructor fetches the category with a second argument of 0
 * and adds one row per element in array order, so commandAction's selected position indexes that
 * same array. Back hands 9 to the navigator, while home and download switch screens. Any other
 * command, including the default select, opens a promo with code 20 for whichever id slot of the
 * row has type 3.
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
 * 音乐项目列表屏幕类，用于显示包含项目的音乐列表
 * 
 * 主要功能:
 * - 显示专辑或曲目列表
 * - 提供列表项选择功能
 * - 提供下载功能
 * - 提供回退导航
 */
public final class TrackListScreen extends BaseScreen implements CommandListener {

    /**
     * Catalog reply indexed by the selected row; null when the fetch failed, in which case the
     * constructor returned before installing commands.
     */
    private PromoItem[] tracks;

    private Navigator session;
    private Command selectCommand;
    private Command backCommand;
    private Command downloadCommand;
    private Command homeCommand;

    /**
     * 构造函数，初始化音乐项目列表屏幕
     * @param communicator 服务器通信器
     * @param session 应用导航器
     * @param categoryIndex 分类索引
     * @param returnCommand 返回命令索引
     * @param logo 标志图像
     * @param footer 页脚图像
     * @param background 背景图像
     */
    public TrackListScreen(CatalogClient communicator, Navigator session,
            long categoryIndex, int returnCommand, Image logo, Image footer, Image background) {
        super(LocalizedStrings.getInstance().getString("albms"), logo, footer, background, false, session.showingAltList);
        this.session = session;

        tracks = communicator.getBonusSongsAndAlbums(categoryIndex, 0L);
        // No flag records the failure here: the remembered screen is shown, and the list is left
        // empty with no commands or listener.
        if (tracks == null) {
            EntryListForm.showUnavailable(session.getRememberedScreen());
            return;
        }

        // Row n shows tracks[n] with its two name lines. An empty array leaves an empty list,
        // which commandAction checks.
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].getImageData() == null) {
                add(tracks[i].getName(), tracks[i].getName2(), null);
            } else {
                add(tracks[i].getName(), tracks[i].getName2(), tracks[i].getImageData());
            }
        }

        selectCommand = new Command(LocalizedStrings.getInstance().getString("mssl"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 2);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.ITEM, 1);

        addCommand(selectCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);
        setCommandListener(this);

        super.defaultCommand = selectCommand;
    }

    /**
     * 处理命令事件
     * @param command 触发的命令
     * @param displayable 触发事件的显示屏
     */
    public final void commandAction(Command command, Displayable displayable) {
        // The index is read before clearSearch and kept final, so the worker threads can use it
        // after the selection is cleared.
        final Integer index = new Integer(getSelectedId());
 
        clearSearch();

        if (command == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (command == backCommand) {
            // Back goes through the navigator with the fixed index 9 rather than a remembered
            // screen.
            session.handleCommand(9);
        } else if (command == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else {
            // Checked after clearSearch, so an empty list still clears the search before
            // returning.
            if (getCount() == 0) {
                return;
            } 
            DebugLog.log("index=" + index);
            DebugLog.log("type " + tracks[index.intValue()].getType());
            DebugLog.log("type2 " + tracks[index.intValue()].getType2());

            // The first slot is used when its type is 3, and the second slot only otherwise. When
            // neither matches, nothing opens.
            if (tracks[index.intValue()].getType() == 3) {
                session.prepareLoading();
                (new Thread() {
                    public final void run() {
                        session.showPromo(tracks[index.intValue()].getId(), 20);
                    }
                }).start();
            } else if (tracks[index.intValue()].getType2() == 3) {
                // prepareLoading runs on the event thread, and showPromo then runs on the new
                // thread so this callback does not block.
                session.prepareLoading();
                (new Thread() {
                    public final void run() {
                        session.showPromo(tracks[index.intValue()].getId2(), 20);
                    }
                }).start();
            }
        }
    }
}
