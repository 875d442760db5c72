/*
 * Drives a video upload from the UI. It needs the value from SettingsManager.getOutputDirectory
 * and sends the user to LoginForm when it is missing. It then gathers title, tag and category from
 * an UploadForm, unless uploading automatically, and starts an UploadTask. The upload method runs
 * the network upload on a new thread while a dialog offers to continue in the background, and the
 * worker's byte callback ends in handleResponse, which shows the outcome. State shared across
 * calls lives in fields: the stored value, the form answers, the autoUpload flag and one progress
 * form reused for every upload.
 */
package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.core.SettingsManager;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.util.PeerboxException;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class VideoUploader implements ResultListener {
    private UploadForm selectionForm;
    /**
     * Created lazily on the first upload and kept, so its response callback and cancelled flag
     * carry across uploads.
     */
    private com.dalnotia.peerbox.net.VideoUploader uploadWorker;
    private Displayable returnScreen;
    /**
     * Holds the value read from getOutputDirectory or, after login, the string LoginForm returned;
     * it is passed to the network upload.
     */
    private String imei;

    private int channelId;
    private String videoTitle;
    private String description;
    private UploadTask uploadTask;
    /**
     * When true the UploadForm is not shown, and dismissing the upload dialog goes to returnScreen
     * instead of the main screen.
     */
    private boolean autoUpload;
    /**
     * Built once in the constructor and passed to every network upload call.
     */
    private final UploadProgressForm progressForm;

    public VideoUploader(Displayable returnScreen) {
        this.returnScreen = returnScreen;
        progressForm = new UploadProgressForm();
    }

     public final void startUpload(boolean autoUpload) {
        imei = SettingsManager.getInstance().getOutputDirectory();
        this.autoUpload = autoUpload;
        // With no stored value the user logs in first; LoginForm reports back through onResult,
        // which resumes at the selection form.
        if (imei == null) {
            DebugLog.log("No video imei found, need to login");
            LoginForm loginForm = new LoginForm(this);
            MobilBoom.getInstance().show(loginForm);
            return;
        }

        if (autoUpload) {
            // Skips showing the form: the values come from an UploadForm created earlier if there
            // is one, otherwise the fields keep their current values.
            confirmSelection(true);
        } else {
            showSelection(true);
        }
    }

    public final void onResult(String result) {
        // Null ends the flow; a non-null value is kept, and the form is shown without resetting
        // any earlier entries.
        if (result == null) {
            MobilBoom.getInstance().show(returnScreen);
        } else {
            imei = result;
            showSelection(false);
        }
    }

    public final void showSelection(boolean resetForm) {
        // The form is created once and reused; resetForm only applies to an existing form.
        if (selectionForm == null) {
            selectionForm = new UploadForm(this);
        } else if (resetForm) {
            selectionForm.reset();
        }
        MobilBoom.getInstance().show(selectionForm);
    }

    public final void confirmSelection(boolean confirmed) {
        // Declining also tells ChannelListScreen the upload is finished, the same notification
        // handleResponse sends.
        if (!confirmed) {
            MobilBoom.getInstance().show(returnScreen);
            ChannelListScreen.getInstance().onUploadFinished();
        } else {
            if (selectionForm != null) {
                videoTitle = selectionForm.getTitle();
                description = selectionForm.getTag();
                channelId = selectionForm.getCategoryId();
            }
            startTask();
        }
    }

    public final void upload(final UploadRequest request) {
        // Because creation is lazy, the callback is bound once and later uploads reuse the same
        // worker.
        if (uploadWorker == null) {
            uploadWorker = new com.dalnotia.peerbox.net.VideoUploader(new ByteCallback() {
                public final void onData(byte[] data) {
                    handleResponse(data);
                }
            });
        }

        // Captured before the dialog replaces it, so error messages from the thread return the
        // user to the screen that was active when the upload began.
        final Displayable currentScreen = MobilBoom.getDisplay().getCurrent();
        // Either answer to this dialog only changes the screen; the upload thread below keeps
        // running regardless of the choice.
        ConfirmForm backgroundForm = new ConfirmForm(LocalizedStrings.getInstance().getString("uplbg"), new BooleanCallback() {
            public final void onToggled(boolean state) {
                if (autoUpload) {
                    MobilBoom.getInstance().show(returnScreen);
                } else {
                    MobilBoom.getInstance().show(MobilBoom.getInstance().getMainScreen());
                }
            }
        }, currentScreen, false);
        MobilBoom.getInstance().show(backgroundForm);

        (new Thread(new Runnable() {
            public final void run() {
                try {
                    uploadWorker.upload(request.fileName, request.filePath, videoTitle, imei, description, channelId, progressForm, autoUpload);
                } catch (PeerboxException e) {
                    DebugLog.log("Exception is detected in file upload : " + e.toString());
                    String errorMessage;
                    // Only codes 0 and 2 produce a message; any other PeerboxException code ends
                    // the thread silently.
                    if (e.getCode() == 0) {
                        errorMessage = LocalizedStrings.getInstance().getString("szprb");
                    } else if (e.getCode() == 2) {
                        errorMessage = LocalizedStrings.getInstance().getString("ioprb");
                    } else {
                        return;
                    }

                    showMessage(errorMessage, currentScreen);
                }
            }
        })).start();
    }

    private void showMessage(String message, final Displayable previousScreen) {
        // The callback ignores its state, so either answer leads back to previousScreen.
        ConfirmForm messageForm = new ConfirmForm(message, new BooleanCallback() {
            public final void onToggled(boolean state) {
                MobilBoom.getInstance().show(previousScreen);
            }
        }, previousScreen, false);
        MobilBoom.getInstance().show(messageForm);
    }

    private void cancel() {
        if (uploadWorker != null) {
            uploadWorker.cancel();
        }
        MobilBoom.getInstance().show(returnScreen);
    }

    public final UploadProgressForm getProgressForm() {
        return progressForm;
    }

    private void handleResponse(byte[] responseData) {
        // Runs first, whatever the outcome, including cancelled uploads.
        ChannelListScreen.getInstance().onUploadFinished();
        // When the worker reports cancellation, no dialog is shown.
        if (uploadWorker == null || !uploadWorker.isCancelled()) {
            if (responseData == null) {
                showError(LocalizedStrings.getInstance().getString("unker"));
            } else {
                Object parsedResponse = PacketParser.decode(responseData);
                String error;
                // Any decoded value that is not an ErrorResponse, null included, is logged and
                // reported with the same string as missing data.
                if (parsedResponse != null && parsedResponse instanceof ErrorResponse) {
                    ErrorResponse errorResponse = (ErrorResponse) parsedResponse;
                    DebugLog.log("Server answer Code : " + errorResponse.getCode() + " Text: " + errorResponse.getMessage());
                    error = LocalizedStrings.getInstance().getString("vups");
                } else {
                    DebugLog.log("Don't understand the answer !");
                    error = LocalizedStrings.getInstance().getString("unker");
                }

                showError(error);
            }
        }
    }

    private void startTask() {
        uploadTask = new UploadTask(this);
        uploadTask.setAutoUpload(autoUpload);
        uploadTask.execute();
    }

    private void showError(String message) {
        MobilBoom.getDisplay().getCurrent();
        ConfirmForm errorForm = new ConfirmForm(message, new BooleanCallback() {
            public final void onToggled(boolean selection) {
                MobilBoom.getInstance().show(returnScreen);
            }
        }, ChannelListScreen.getInstance(), false);
        MobilBoom.getInstance().show(errorForm);
    }

    public final class UploadProgressForm extends Form implements CommandListener {

        /**
         * Same object as the enclosing VideoUploader, kept so commandAction can call its private
         * cancel and read returnScreen.
         */
        private final VideoUploader owner;
        private Command cancelCommand;
        private Command resumeCommand;
        private Gauge progressGauge;

        public UploadProgressForm() {
            super(LocalizedStrings.getInstance().getString("uprtl"));
            owner = VideoUploader.this;
            cancelCommand = new Command(LocalizedStrings.getInstance().getString("cncl"), Command.CANCEL, 1);
            // The OK command only leaves the form; the upload keeps running.
            resumeCommand = new Command(LocalizedStrings.getInstance().getString("upbcm"), Command.OK, 1);
            addCommand(cancelCommand);
            addCommand(resumeCommand);
            setCommandListener(this);
        }

        public final void showGauge(int maxValue) {
            // The gauge maximum is padded by 5 percent and truncated: 1000 becomes 1050, and 15
            // becomes 15.75 and then 15.
            maxValue = (int)((double)maxValue + (double)maxValue * 0.05);
            progressGauge = new Gauge(LocalizedStrings.getInstance().getString("upprg"), false, maxValue, 0);
            append(progressGauge);
        }

        public final void commandAction(Command command, Displayable displayable) {
            if (command == cancelCommand) {
                owner.cancel();
            } else if (command == resumeCommand) {
                MobilBoom.getInstance().show(owner.returnScreen);
            }
        }

        /**
         * showGauge must run before this, because progressGauge is only created there.
         */
        public final void setProgress(int progress) {
            progressGauge.setValue(progress);
        }
    }
}
