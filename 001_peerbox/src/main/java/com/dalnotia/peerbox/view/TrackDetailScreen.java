/*
 * Builds a canvas of one song's details fetched from the catalog, and drives preview,
 * recommendation and two acquisition flows from its commands. The constructor lays out cover,
 * artist, album, year, wrapped title, price, size, duration and bitrate at offsets derived from
 * the image and font heights, then installs six commands with buy as the default. In alt-list mode
 * buying spends a bonus credit through confirmDownload; otherwise it goes through the store
 * confirmation and billing. Successful paths of both end in showPurchaseResult, which queues a
 * DownloadTask and reports the queue's answer. The static preview, recommendation and message
 * helpers take a return screen, and all previews share one static cancel flag.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.domain.Navigator;
import com.dalnotia.peerbox.domain.Song;
import com.dalnotia.peerbox.net.DownloadTask;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.CatalogClient;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.Billing.BillingException;
import com.dalnotia.peerbox.util.Billing.BillingManager;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.ImageCache;
import com.dalnotia.peerbox.util.InternalContainers.BaseItem;
import com.dalnotia.peerbox.util.InternalContainers.FileItem;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.MediaPlaybackController;
import com.dalnotia.peerbox.visual.ConfirmForm;
import com.dalnotia.peerbox.visual.InviteScreen;
import com.dalnotia.peerbox.visual.ProgressForm;
import com.dalnotia.peerbox.visual.PurchaseManager;
import com.dalnotia.peerbox.visual.RecommendForm;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * 音乐曲目详细信息屏幕类，用于显示音乐项目的详细信息
 * 
 * 主要功能:
 * - 显示曲目封面图片
 * - 显示曲目基本信息(歌手、专辑、年份等)
 * - 显示价格、大小、时长等详细信息
 * - 提供购买/下载功能
 * - 提供预览功能
 * - 提供下载功能
 * - 提供推荐功能
 * - 提供回退导航
 */
public final class TrackDetailScreen extends TitledCanvas implements CommandListener {

    private Song track;
    private Navigator session;
    /**
     * Catalog index this screen was built for. The back command uses returnIndex, not this value.
     */
    public long trackIndex = -1L;
    private int returnIndex;
    /**
     * Shared by previews started from any screen. previewTrack clears it, the progress form's
     * cancel action sets it, and the reply callback drops its data while it is set.
     */
    private static boolean previewCancelled = false;

    private Command buyCommand;
    private Command backCommand;
    private Command downloadCommand;
    private Command previewCommand;
    private Command recommendCommand;
    private Command homeCommand;

    /**
     * Set only after a non-empty reply and the cover setup. When false, the constructor returned
     * early, leaving track null and no commands installed.
     */
    public boolean loaded = false;
    /**
     * Per the MIDP Font constants, this is a bold system font for the title, while bodyFont is the
     * small plain system font used for every other line.
     */
    Font titleFont = Font.getFont(0, 1, 0);
    Font bodyFont = Font.getFont(0, 0, 8);

    /**
     * 构造函数，初始化曲目详情屏幕
     * @param communicator 服务器通信器
     * @param session 应用导航器
     * @param trackIndex 曲目索引
     * @param returnIndex 返回索引
     * @param logo 标志图像
     * @param footer 页脚图像
     * @param background 背景图像
     */
    public TrackDetailScreen(CatalogClient communicator, Navigator session, long trackIndex,
            int returnIndex, Image logo, Image footer, Image background) {
        super(LocalizedStrings.getInstance().getString("fsfdt"), logo, footer, background);

        this.returnIndex = returnIndex;
        this.session = session;
        this.trackIndex = trackIndex;

        Song[] songData;
        // A null or empty reply means the catalog could not supply details: the previous screen is shown
        // again and loaded stays false, leaving this screen without track or commands.
        if ((songData = communicator.getSongDetails(trackIndex)) == null || songData.length == 0) {
            EntryListForm.showUnavailable(session.getRememberedScreen());
            return;
        }

        // Only the first entry of the reply is used. An empty array has already returned above.
        if (songData != null && songData.length > 0) {
            track = songData[0];
        }

        // The layout below reads the cover's width and height, so a song not flagged with useIcon
        // 1 is given the bundled default image and flagged.
        if (track.getUseIcon() != 1) {
            track.setImageData(ImageCache.getInstance().loadImage("/default_music.png"));
            track.setUseIcon(1);
        }
        loaded = true;

        // The cover is drawn at (5,5); x and y are not changed afterwards.
        int x = 5, y = 5;
        addElementIfPresent(track.getImageData(), null, x, y, null, false);
        boolean kb = false;
        // Sizes under 1048576 bytes are shown in KB; larger ones are shown in MB.
        if (track.getFileSize() < 1024 * 1024)
            kb = true;

        double dblSize;
        if (kb) {
            dblSize = (double) track.getFileSize() / 1024.0;
        } else {
            dblSize = (double) track.getFileSize() / (1024 * 1024);
        }
        // The size is truncated, not rounded, to one decimal. For example, 1536000 bytes gives
        // "1.46484375" with the dot at 1 and tail 3, so "1.4" plus the MB label; 512000 bytes
        // gives "500.0" plus the KB label.
        String strSize = "" + dblSize;
        int dotPos = strSize.indexOf('.');
        // With no dot in the text, position 4 is assumed, so tail keeps up to six characters.
        if (dotPos == -1) dotPos = 4;

        int tail = (dotPos + 2 < strSize.length()) ? dotPos + 2 : strSize.length();
        String stringSize;
        if (kb) {
            stringSize = strSize.substring(0, tail) + " " + LocalizedStrings.getInstance().getString("Kb");
        } else {
            stringSize = strSize.substring(0, tail) + " " + LocalizedStrings.getInstance().getString("mb");
        }
        // The duration is split as seconds: 245 gives 4 minutes and "05", since seconds below 10
        // are zero-padded to two digits.
        long duration = track.getDuration();
        long minutes = duration / 60;
        long seconds = duration % 60;
        String strMinutes = "" + minutes;
        String strSeconds = null;
        if (seconds < 10) strSeconds = "0" + seconds;
        else strSeconds = "" + seconds;

        // 只有在启用商店时才显示价格
        String price = track.getPriceStr();
        // A blank price and a disabled store both print the not-available text. The alt-list
        // branch below ignores the price altogether.
        if (!SettingsManager.enabled || price.trim().equals("")) {
            price = LocalizedStrings.getInstance().getString("ntavl");
        }

        // Text below the cover starts under whichever is taller, the cover or three body lines.
        // For example, a 40-pixel cover with 14-pixel body lines gives max(40, 42) = 42.
        int offsetY = (track.getImageData().getHeight() > 3 * bodyFont.getHeight()) ? track.getImageData().getHeight() : 3 * bodyFont.getHeight();

        // Artist, album and year stack in the three body rows to the right of the cover, 10 pixels
        // past its width.
        addElementIfPresent(null, track.getArtistName(), track.getImageData().getWidth() + 10, 5, bodyFont, false);
        addElementIfPresent(null, track.getAlbumName(), track.getImageData().getWidth() + 10, 5 + bodyFont.getHeight(), bodyFont, false);
        addElementIfPresent(null, "" + track.getYear(), track.getImageData().getWidth() + 10, 5 + 2 * bodyFont.getHeight(), bodyFont, false);

        // The title spans the width below the cover block, and the returned row count pushes every
        // later line down by that many title-font heights.
        int howManyRows = addWrappedElement(null, track.getName(), 5, offsetY + 5, titleFont, true, 0, 2);

        // 免费模式下显示不同的价格内容
        if (session.showingAltList) {
            addElementIfPresent(null, LocalizedStrings.getInstance().getString("prc") + ": " + LocalizedStrings.getInstance().getString("frlb"), 5, offsetY + 5 + titleFont.getHeight() * howManyRows, bodyFont, false);
        } else {
            addElementIfPresent(null, LocalizedStrings.getInstance().getString("prc") + ": " + price, 5, offsetY + 5 + titleFont.getHeight() * howManyRows, bodyFont, false);
        }

        // currentPos counts from offsetY: title rows plus one body row for the price line, then
        // one more body height per line. With a 16-pixel title in two rows and 14-pixel body
        // lines, price is at offsetY+37, size at +51, duration at +65 and bitrate at +79.
        int currentPos = 5 + titleFont.getHeight() * howManyRows + bodyFont.getHeight();
        addElementIfPresent(null, LocalizedStrings.getInstance().getString("sizlbl") + stringSize, 5, offsetY + currentPos, bodyFont, false);

        currentPos += bodyFont.getHeight();

        addElementIfPresent(null, LocalizedStrings.getInstance().getString("detdr") + " " + strMinutes + ":" + strSeconds + " " + LocalizedStrings.getInstance().getString("minut"), 5, offsetY + currentPos, bodyFont, false);

        currentPos += bodyFont.getHeight();

        addElementIfPresent(null, LocalizedStrings.getInstance().getString("detbr") + " " + track.getBitrate() + " " + LocalizedStrings.getInstance().getString("kbs"), 5, offsetY + currentPos, bodyFont, false);

        // 免费模式下使用不同的主命令
        if (!session.showingAltList) {
            // Only the label differs here. commandAction chooses between the credit download and
            // the store purchase by reading showingAltList again.
            buyCommand = new Command(LocalizedStrings.getInstance().getString("bycm"), Command.OK, 1);
        } else {
            buyCommand = new Command(LocalizedStrings.getInstance().getString("fsfdl"), Command.OK, 1);
        }
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        homeCommand = new Command(LocalizedStrings.getInstance().getString("bckh"), Command.OK, 1);
        downloadCommand = new Command(LocalizedStrings.getInstance().getString("gtdwn"), Command.OK, 1);
        previewCommand = new Command(LocalizedStrings.getInstance().getString("prvw"), Command.OK, 2);
        recommendCommand = new Command(LocalizedStrings.getInstance().getString("rcmd"), Command.OK, 3);

        addCommand(buyCommand);
        addCommand(previewCommand);
        addCommand(backCommand);
        addCommand(homeCommand);
        addCommand(downloadCommand);
        addCommand(recommendCommand);

        // Buy is the default command, so the device's select action starts the buy or
        // free-download flow.
        setDefaultCommand(buyCommand);
        setCommandListener(this);
    }

    /**
     * 处理命令事件
     * @param command 触发的命令
     * @param displayable 触发事件的显示屏
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == homeCommand) {
            MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
        } else if (command == downloadCommand) {
            MobilBoom.getInstance().show(PurchaseManager.getInstance());
        } else if (command == previewCommand) {
            // The preview returns to this screen when it ends or is cancelled.
            previewTrack(track, this);
        } else if (command == backCommand) {
            // Back delegates to the navigator with the returnIndex given at construction.
            session.handleCommand(returnIndex);
        } else if (command == buyCommand) {
            // 免费模式下执行下载而不是购买
            if (session.showingAltList) {
                DebugLog.log("free");
                confirmDownload();
            } else {
                DebugLog.log("Buy");
                confirmPurchase();
            }
        } else if (command == recommendCommand) {
            recommend();
        }
    }

    /**
     * 处理推荐曲目
     */
    private void recommend() {
        showRecommendation(track, this);
    }

    /**
     * 显示推荐界面
     * @param track 曲目对象
     * @param nextScreen 下一个显示屏幕
     */
    public static void showRecommendation(Song track, Displayable nextScreen) {
        // Wraps the song in a FileItem as the form's target; the form gets nextScreen as the
        // screen to go back to.
        FileItem fileItem = new FileItem(track);
        RecommendForm form = new RecommendForm(nextScreen);
        form.setTarget(fileItem);
        MobilBoom.getInstance().show(form);
    }

    /**
     * 确认购买
     */
    private void confirmPurchase() {
        // 如果启用了商店且有价格，则显示购买确认
        if (SettingsManager.enabled && !track.getPriceStr().trim().equals("")) {
            // The current screen is captured so that declining returns to it. Accepting runs the
            // store purchase from inside the form callback.
            final Displayable curScreen = MobilBoom.getDisplay().getCurrent();
            final String confirmation = LocalizedStrings.getInstance().getString("cnfpr1") + LocalizedStrings.getInstance().getString("cnfpr2");
            ConfirmForm form = new ConfirmForm(confirmation, new BooleanCallback() {

                public final void onToggled(boolean flag) {
                    if (flag) {
                        purchaseWithStore();
                    } else {
                        MobilBoom.getInstance().show(curScreen);
                    }
                }
            }, this);
            String displayData = track.getName() + " - " + track.getArtistName();
            form.showDetails(displayData, LocalizedStrings.getInstance().getString("prc") + ": " + track.getPriceStr());

            MobilBoom.getInstance().show(form);
        } else {
            // With the store off or no price, billing is not reached; EntryListForm.showConfirm is
            // shown instead.
            EntryListForm.showConfirm();
        }
    }

    /**
     * 使用商店购买
     */
    private void purchaseWithStore() {
        // Checks run in order: already queued, then queue capacity. Only after both pass is
        // BillingManager.purchase called, so a queued song or a full queue never reaches billing.
        if (PurchaseManager.getInstance().contains(track.getIndex())) {
            Alert alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"),
                    null, AlertType.INFO);
            MobilBoom.getInstance().show(alert);
        } else if (!PurchaseManager.getInstance().hasCapacity()) {
            Alert alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"),
                    null, AlertType.INFO);
            MobilBoom.getInstance().show(alert);
        } else {
            try {
                // A true result queues the download; a false result shows nothing further from
                // here.
                if (BillingManager.purchase(track.getIndex(),
                        BaseItem.mapTypeCode(100), track.getPriceStr(), this)) {
                    showPurchaseResult();
                }
            } catch (BillingException ex) {
                String error;
                // Exception code 7 still queues the download before the message form is built; any
                // other code only shows the billing error text. Either way, the form's single
                // action returns to this screen.
                if (ex.getCode() == 7) {
                    showPurchaseResult();
                    error = LocalizedStrings.getInstance().getString("alrdp");
                } else {
                    error = LocalizedStrings.getInstance().getString("blerr");
                }

                ConfirmForm form = new ConfirmForm(error, new BooleanCallback() {

                    public final void onToggled(boolean flag) {
                        MobilBoom.getInstance().show(TrackDetailScreen.this);
                    }
                }, this, false);
                MobilBoom.getInstance().show(form);
            }
        }
    }

    /**
     * 确认下载
     */
    private void confirmDownload() {
        // Follows the same pattern as confirmPurchase, but with the cnfpr3 tail and no price line.
        // Accepting spends a bonus credit instead of billing.
        final Displayable curScreen = MobilBoom.getDisplay().getCurrent();
        final String confirmation = LocalizedStrings.getInstance().getString("cnfpr1") + LocalizedStrings.getInstance().getString("cnfpr3");
        ConfirmForm form = new ConfirmForm(confirmation, new BooleanCallback() {
            public final void onToggled(boolean flag) {
                if (flag) {
                    purchaseWithCredits();
                } else {
                    MobilBoom.getInstance().show(curScreen);
                }
            }
        }, this);

        String displayData = track.getName() + " - " + track.getArtistName();
        form.showDetails(displayData, null);
 
        MobilBoom.getInstance().show(form);
    }

    /**
     * 使用积分购买
     */
    private void purchaseWithCredits() {
        // The bonus count is stored as text and parsed here. Below one, the invite screen is shown
        // and nothing is spent.
        int ucoins = Integer.parseInt(SettingsManager.getInstance().getBonusSongs());
        if (ucoins < 1) {
            InviteScreen iform = new InviteScreen(this, MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());

            MobilBoom.getInstance().show(iform);
        } else {
            if (!PurchaseManager.getInstance().contains(track.getIndex())) {
                // A credit is consumed only when the song is not already queued. The server is
                // told of the bonus use through a callback that ignores the reply, and queuing
                // does not wait for it.
                if (BillingManager.useBonusPoint()) {
                    ServerRequests.registerBonus(new ByteCallback() {
                        public final void onData(byte[] data) {
                        }
                    }, track.getIndex(), 1);
                    showPurchaseResult();
                } else {
                    Alert alert = new Alert("", LocalizedStrings.getInstance().getString("nbps"), null, AlertType.INFO);
                    MobilBoom.getInstance().show(alert);
                }
            } else {
                Alert alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
                MobilBoom.getInstance().show(alert);
            }
        }
    }

    /**
     * 显示购买结果
     */
    private void showPurchaseResult() {
        Alert alert = null;
        FileItem item = new FileItem(track);
        // The queue's answer, 0 to 3, picks the alert text. Keys fsfl2 and rerm2 are the same ones
        // purchaseWithStore shows for a full queue and an already-queued song.
        int queueResult = PurchaseManager.getInstance().enqueue(new DownloadTask(item), true);
        switch (queueResult) {
            case 0:
                alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl2"), null, AlertType.INFO);
                break;
            case 1:
                alert = new Alert("", LocalizedStrings.getInstance().getString("fsfl1"), null, AlertType.INFO);
                break;
            case 2:
                alert = new Alert("", LocalizedStrings.getInstance().getString("rerm2"), null, AlertType.INFO);
                break;
            case 3:
                alert = new Alert("", LocalizedStrings.getInstance().getString("cmpwar"), null, AlertType.INFO);
                break;
        }
        MobilBoom.getInstance().show(alert);
    }

    /**
     * 预览曲目
     * @param track 要预览的曲目
     * @param nextScreen 返回的显示屏幕
     */
    public static void previewTrack(final Song track, final Displayable nextScreen) {
        // Cleared first so that a cancel from an earlier preview does not suppress this one.
        previewCancelled = false;

        // Cancelling flags the cancel and returns to nextScreen at once; the reply that arrives
        // later is dropped by the check in the callback.
        final ProgressForm progress = new ProgressForm(new Action() {
            public final void run() {
                previewCancelled = true;
                MobilBoom.getInstance().show(nextScreen);
            }
        }, LocalizedStrings.getInstance().getString("ldnp"));

        MobilBoom.getInstance().show(progress);

        ServerRequests.requestDownloadPreview(new ByteCallback() {
            public final void onData(byte[] data) {
                if (!previewCancelled) {
                    handlePreviewData(data, track, nextScreen);
                }
            }
        }, track.getIndex());
    }

    /**
     * 处理预览数据
     * @param data 预览数据
     * @param audio 音频对象
     * @param screen 显示屏幕
     */
    private static void handlePreviewData(byte[] data, Song audio, Displayable screen) {
        // Null data means no clip arrived, and a first byte of 0xaa is treated as an error packet;
        // both show a message screen leading back to screen. Any other data is played by a
        // MediaPlaybackController titled with the song's name.
        if (data == null) {
            DebugLog.log("Can't receive preview clip from the server");
            showMessage(screen, LocalizedStrings.getInstance().getString("clper"));
        } else if (data[0] == (byte) 0xaa) {
            DebugLog.log("Error packet is received ! ");
            showMessage(screen, LocalizedStrings.getInstance().getString("clpna"));
        } else {
            new MediaPlaybackController(screen, data, audio.getName()).start();
        }
    }

    /**
     * 显示消息对话框
     * @param nextScreen 下一个显示屏幕
     * @param message 要显示的消息
     */
    public static void showMessage(final Displayable nextScreen, String message) {
        String title = LocalizedStrings.getInstance().getString("prvna");
        // Uses the main screen's three backgrounds. Its single continue command shows nextScreen.
        final TitledCanvas form = new TitledCanvas(title, MobilBoom.getInstance().getMainScreen().getTopBackground(), MobilBoom.getInstance().getMainScreen().getBottomBackground(), MobilBoom.getInstance().getMainScreen().getTitleBackground());
        form.addElementIfPresent(null, message, 5, 20,
                Font.getFont(0, 1, 0), true);
        final Command continueCommand = new Command(LocalizedStrings.getInstance().getString("concmd"), Command.OK, 1);
        form.addCommand(continueCommand);
        form.setCommandListener(new CommandListener() {
            public final void commandAction(Command command, Displayable displayable) {
                if (command == continueCommand) {
                    MobilBoom.getInstance().show(nextScreen);
                }
            }
        });
        MobilBoom.getInstance().show(form);
    }
}
