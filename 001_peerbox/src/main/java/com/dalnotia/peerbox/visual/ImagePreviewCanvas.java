/*
 * Shows one image full screen, read from a file connection URL or fetched over HTTP, and scaled
 * down to fit the canvas. show starts loadImage on a new thread and can put up a progress form
 * whose action sets cancelled. loadImage fills loadedImage, either directly or through
 * downloadImage, then sets image and the offsets and finally shows this canvas. requestPreview
 * first asks the server for an image URL sized to the canvas and hands the reply to show. paint
 * and keyPressed then draw the image and move the view, and cancelled is checked between loading
 * steps so a late result does not replace the screen.
 */
package com.dalnotia.peerbox.visual;

import com.dalnotia.peerbox.core.MobilBoom;
import com.dalnotia.peerbox.net.ServerRequests;
import com.dalnotia.peerbox.protocol.PacketParser;
import com.dalnotia.peerbox.util.Action;
import com.dalnotia.peerbox.util.BooleanCallback;
import com.dalnotia.peerbox.util.ByteCallback;
import com.dalnotia.peerbox.util.ByteUtil;
import com.dalnotia.peerbox.util.DebugLog;
import com.dalnotia.peerbox.util.InternalContainers.ErrorResponse;
import com.dalnotia.peerbox.util.InternalContainers.MediaItem;
import com.dalnotia.peerbox.util.LocalizedStrings;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImagePreviewCanvas extends Canvas {

	/**
	 * Set by the progress form action, the requestPreview action and any non-arrow key. loadImage
	 * checks it before scaling, before resizing and before showing this canvas, so a load that
	 * finishes after the user left changes nothing visible.
	 */
	private boolean cancelled;

	/**
	 * Decoded source image, set by loadImage for files or by downloadImage for HTTP; loadImage
	 * stops when it is still null after a download.
	 */
	private Image loadedImage;

	/**
	 * Becomes true only when resizing runs out of memory. paint then draws a screen-sized window
	 * of the unscaled image starting at the offsets instead of centering it.
	 */
	private boolean fullSizeRaw = false;

	private Displayable returnScreen;

	/**
	 * Image that paint draws; null until loading finishes, and cleared again by hideNotify.
	 */
	private Image image;

	/**
	 * In normal mode this is the left margin that centers the image. In raw mode it is the image x
	 * coordinate shown at the screen's left edge, moved in steps of 2 by keyPressed.
	 */
	private int offsetX;

	private int offsetY;

	public ImagePreviewCanvas(Displayable returnScreen) {
		setFullScreenMode(true);
		this.returnScreen = returnScreen;
		this.cancelled = false;
	}

	/**
	 * With asynch true the progress form is shown right after the loader thread starts; with
	 * false, as requestPreview uses, nothing new is shown until loading ends. Loading on its own
	 * thread keeps file and network reads off the caller.
	 */
	public void show(final String url, final boolean asynch) {
		final ProgressForm temp = asynch ? new ProgressForm(new Action() {

			public void run() {
				cancelled = true;
				MobilBoom.getInstance().show(returnScreen);
			}
		}, LocalizedStrings.getInstance().getString("wfrmm")) : null;
		Thread t = new Thread(new Runnable() {

			public void run() {
				loadImage(url);
			}
		});
		t.start();
		if (asynch) {
			MobilBoom.getInstance().show(temp);
		}

	}

	private void loadImage(String url) {
		String path = url;
		// Any URL not starting with "http", case ignored, is opened as a file; "https" URLs also
		// take the download branch.
		if (!path.toLowerCase().startsWith("http")) {

			FileConnection fc = null;
			System.gc();
			DebugLog.log("User request to show _image : " + path);

			try {
				try {
					fc = (FileConnection) Connector.open(path, Connector.READ);
					loadedImage = Image.createImage(fc.openInputStream());

					// Turning a null image into an IOException routes it to the same "ioprb" error
					// form as a failed open.
					if (loadedImage == null) {
						throw new IOException();
					}
				} catch (IOException ioe) {
					DebugLog.log("Can't open file : " + path);
					showError(LocalizedStrings.getInstance().getString("ioprb"));
					return;
				} finally {
					try {
						if (fc != null) {
							fc.close();
						}
					} catch (IOException e) {
						DebugLog.log("Error on closing file : " + path);
					}
				}
			} catch (Exception e) {
				DebugLog.log("Error on reading image: " + e.toString());
				MobilBoom.getInstance().show(returnScreen);
				return;
			}
		} else {
			downloadImage(path);
			// downloadImage has already returned to returnScreen on failure, so this only needs to
			// stop.
			if (loadedImage == null) {
				return;
			}
		}

		try {
			if (cancelled) {
				return;
			}

			int width = loadedImage.getWidth();
			int height = loadedImage.getHeight();
			DebugLog.log("Image size : " + width + " x " + height);

			// Rejects large images before any pixel array is allocated, by sending them to the
			// outer catch and the "namem" error form. For example, 1000 x 600 sums to 1600 and is
			// refused, while 800 x 600 sums to 1400 and goes on.
			if (loadedImage.getWidth() + loadedImage.getHeight() > 1500) {
				throw new OutOfMemoryError();
			}
			
			if (loadedImage.getWidth() > getWidth() || loadedImage.getHeight() > getHeight()) {
				DebugLog.log("Image doesn't fit to screen. Resize is required. Size : " + loadedImage.getWidth()
						+ " x " + loadedImage.getHeight());

				int imageWidth;
				int imageHeight;
				// Only the oversized side is matched to the screen and the other keeps the ratio.
				// On a 240 x 320 screen, a 480 x 300 image becomes 240 x (240*300/480) = 240 x
				// 150.
				if (loadedImage.getWidth() > getWidth() && loadedImage.getHeight() <= getHeight()) {
					imageWidth = getWidth();
					imageHeight = (int) (((float) (imageWidth * loadedImage.getHeight()) / (float) loadedImage
							.getWidth()));
				} else if (loadedImage.getHeight() > getHeight() && loadedImage.getWidth() <= getWidth()) {
					imageHeight = getHeight();
					imageWidth = (int) (((float) (imageHeight * loadedImage.getWidth()) / (float) loadedImage
							.getHeight()));
				} else if (loadedImage.getWidth() > getWidth() && loadedImage.getHeight() > getHeight()) {
					// When both sides are too big, the longer source side is matched to the screen
					// and the other is scaled by the same ratio.
					if (loadedImage.getWidth() >= loadedImage.getHeight()) {
						imageWidth = getWidth();
						imageHeight = (int) (((float) (imageWidth * loadedImage.getHeight()) / (float) loadedImage
								.getWidth()));
					} else {
						imageHeight = getHeight();
						imageWidth = (int) (((float) (imageHeight * loadedImage.getWidth()) / (float) loadedImage
								.getHeight()));
					}
				} else {
					DebugLog.log("Can't recalculate _image size ! View aborted : " + loadedImage.getWidth() + " x "
							+ loadedImage.getHeight());
					MobilBoom.getInstance().show(returnScreen);
					return;
				}

				if (cancelled) {
					return;
				} else {
					try {
						DebugLog.log("Going to alocate array with size : " + loadedImage.getWidth() * loadedImage.getHeight());
						// The ARGB buffer takes width*height ints; 700 x 700 passes the size guard
						// but needs 490000 ints, about 1.96 MB.
						int[] origImage = new int[loadedImage.getWidth() * loadedImage.getHeight()];
						loadedImage.getRGB(origImage, 0, loadedImage.getWidth(), 0, 0, loadedImage
								.getWidth(), loadedImage.getHeight());
						DebugLog.log("Starting to resize _image");

						int[] newImage = ByteUtil.resize(origImage, loadedImage.getWidth(), loadedImage.getHeight(),
								imageWidth, imageHeight);

						DebugLog.log("Resize finished");
						image = Image.createRGBImage(newImage, imageWidth, imageHeight, false);
					} catch (OutOfMemoryError ooe) {
						DebugLog.log("There is not enough memory to resize the picture !");
						System.gc();
						image = loadedImage;
						fullSizeRaw = true;
						offsetX = 0;
						offsetY = 0;
					}
				}
			} else {
				image = loadedImage;
			}

			if (!fullSizeRaw) {
				// Centers an image smaller than the screen. A 150-high image on a 320-high screen
				// gets offsetY = (320-150)/2 = 85; a side at least as large as the screen gets 0.
				offsetX = (image.getWidth() < getWidth() ? (getWidth() - image.getWidth()) / 2 : 0);
				offsetY = (image.getHeight() < getHeight() ? (getHeight() - image.getHeight()) / 2 : 0);
			}
			DebugLog.log("Preparation is done. Cancelled :" + cancelled + " Image to show :" + image.toString());
			if (cancelled) {
				return;
			}

			repaint();
			MobilBoom.getInstance().show(this);
		} catch (OutOfMemoryError mem) {
			showError(LocalizedStrings.getInstance().getString("namem"));
			return;
		}
	}

	/**
	 * Clears to black first so the margins around a centered image stay black. Until image is set
	 * it draws the placeholder text.
	 */
	public void paint(Graphics g) {
		try {

			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());

			if (image != null) {
				DebugLog.log("Painting the _image on screen");

				if (fullSizeRaw) {
					g.drawRegion(image, offsetX, offsetY, getWidth(), getHeight(), 0, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.drawString("Preparing preview...", 10, 30, Graphics.TOP | Graphics.LEFT);
			}
		} catch (Exception e) {
			DebugLog.log("Unknown error on displaying _image.");
			showError(LocalizedStrings.getInstance().getString("namem"));
		} catch (OutOfMemoryError ooe) {
			DebugLog.log("Can't display _image. It's too big");
			showError(LocalizedStrings.getInstance().getString("namem"));
		}
	}

	/**
	 * Drops the displayed image when the canvas leaves the screen so its memory can be reclaimed;
	 * painting again shows the placeholder text.
	 */
	protected void hideNotify() {
		DebugLog.log("Deleteng the _image.");
		image = null;
	}

	/**
	 * Arrow game actions move the view 2 pixels per press, and every other key cancels and
	 * returns. For a 400-wide raw image on a 240-wide screen, RIGHT is allowed while offsetX <
	 * 158, so it stops at 158 and the 240-wide window ends at 398.
	 */
	protected void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		switch (getGameAction(keyCode)) {
			case Canvas.DOWN :
				if (image != null && offsetY < image.getHeight() - getHeight() - 2) {
					offsetY += 2;
					repaint();
				}
				break;
			case Canvas.LEFT :
				if (offsetX > 0) {
					offsetX -= 2;
					repaint();
				}
				break;
			case Canvas.RIGHT :
				if (image != null && offsetX < image.getWidth() - getWidth() - 2) {
					offsetX += 2;
					repaint();
				}
				break;
			case Canvas.UP :
				if (offsetY > 0) {
					offsetY -= 2;
					repaint();
				}
				break;
			default :
				cancelled = true;
				MobilBoom.getInstance().show(returnScreen);
		}
	}

	/**
	 * Whatever the user answers, the callback returns to returnScreen.
	 */
	private void showError(String message) {
		BooleanCallback confirm = new BooleanCallback() {

			public void onToggled(boolean ok) {
				MobilBoom.getInstance().show(returnScreen);
			}
		};
		ConfirmForm cf = new ConfirmForm(message, confirm, returnScreen, false);
		MobilBoom.getInstance().show(cf);
	}

	/**
	 * Sends a GET request. Any status other than 200, or any exception, returns to returnScreen
	 * without setting loadedImage. The connection is closed in every case.
	 */
	private void downloadImage(String url) {
		HttpConnection hc = null;
		try {

			hc = (HttpConnection) Connector.open(url, Connector.READ);
			hc.setRequestMethod(HttpConnection.GET);
			int rc = hc.getResponseCode();
			if (rc != HttpConnection.HTTP_OK) {
				DebugLog.log("Illegal return code: " + rc);
				MobilBoom.getInstance().show(returnScreen);
				return;
			}

			loadedImage = Image.createImage(hc.openDataInputStream());
			DebugLog.log("Image was successfully downloaded");
		} catch (Exception e) {
			DebugLog.log("Error in image downloading: " + e.toString());
			MobilBoom.getInstance().show(returnScreen);
		} finally {
			try {
				if (hc != null) {
					hc.close();
				}
			} catch (IOException e) {
				DebugLog.log("Error on closing streams : " + e.toString());
			}
		}
	}

	/**
	 * Requesting the image link for the media item from server and showing
	 * preview for it
	 */
	public void requestPreview(MediaItem item) {
		// Resets cancelled so a canvas reused after a cancel can load again. The registered action
		// cancels and returns, just like the progress form's action in show.
		cancelled = false;
		MobilBoom.getInstance().runAction(new Action() {

			public void run() {
				cancelled = true;
				MobilBoom.getInstance().show(returnScreen);
			}
		});

		// Asks for a URL for the item's id, passing the canvas size. The decoded reply is null, an
		// ErrorResponse, or the URL string; only the string reaches show, with asynch false.
		ServerRequests.requestStreamUrl(new ByteCallback() {

			public void onData(byte[] data) {
				Object result = PacketParser.decode(data);
				String imageUrl = "";

				if (result == null) {
					DebugLog.log("Critical error in getting _image link");
					MobilBoom.getInstance().show(returnScreen);
					return;
				} else if (result instanceof ErrorResponse) {
					DebugLog.log("Error message received: " + ((ErrorResponse) result).getMessage());
					MobilBoom.getInstance().show(returnScreen);
					return;
				} else {
					imageUrl = (String) result;
				}

				show(imageUrl, false);
			}
		}, item.getId(), getWidth(), getHeight());
	}
}
