package com.dalnotia.peerbox.visual.Channels;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.LocalizedStrings;
import com.dalnotia.peerbox.visual.ConfirmForm;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Upload step 2: asks for the file to upload and hands it to the uploader; Back drops the upload.
 */
final class UploadTask extends Form implements CommandListener {
    private final VideoUploader owner;
    private boolean autoUpload;
    private TextField pathField;
    private Command nextCommand;
    private Command backCommand;

    UploadTask(VideoUploader owner) {
        super(LocalizedStrings.getInstance().getString("uplst2"));
        this.owner = owner;
        pathField = new TextField(LocalizedStrings.getInstance().getString("uplfl"), "", 256, TextField.ANY);
        nextCommand = new Command(LocalizedStrings.getInstance().getString("next"), Command.OK, 1);
        backCommand = new Command(LocalizedStrings.getInstance().getString("back"), Command.BACK, 1);
        append(pathField);
        addCommand(nextCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }

    /** Kept as given; the uploader passes its own flag to the worker. */
    void setAutoUpload(boolean autoUpload) {
        this.autoUpload = autoUpload;
    }

    void execute() {
        MobilBoom.getInstance().show(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            owner.confirmSelection(false);
        } else if (command == nextCommand) {
            String path = pathField.getString().trim();
            if (path.equals("")) {
                MobilBoom.getInstance().show(new ConfirmForm(LocalizedStrings.getInstance().getString("noflu"), new BooleanCallback() {
                    public void onToggled(boolean state) {
                        MobilBoom.getInstance().show(UploadTask.this);
                    }
                }, this, false));
                return;
            }
            owner.upload(new UploadRequest(path, path.substring(path.lastIndexOf('/') + 1)));
        }
    }
}
