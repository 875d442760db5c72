package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.util.Task;

/**
 * Timer task that scrolls the left and right title texts and then repaints only the title strip.
 */
final class ScrollTask extends Task {

    private final TitleScroller target;

    ScrollTask(TitleScroller scroller) {
        target = scroller;
    }

    public final void run() {
        if (TitleScroller.isLeftScrolling(target)) {
            TitleScroller.advanceLeft(target);
            // Once the text's right edge (offset plus string width) passes left of startX, the
            // text is fully off screen; the flag is set so the next block can reset it.
            if (TitleScroller.leftOffset(target)
                    + TitleScroller.getLeftFont(target).stringWidth(TitleScroller.getLeftText(target))
                    < TitleScroller.getStartX(target)) {
                TitleScroller.setLeftScrolling(target, true);
            }
        }
        if (TitleScroller.isRightScrolling(target)) {
            TitleScroller.advanceRight(target);
            if (TitleScroller.rightOffset(target)
                    + TitleScroller.getRightFont(target).stringWidth(TitleScroller.getRightText(target))
                    < TitleScroller.getStartX(target)) {
                TitleScroller.setRightScrolling(target, true);
            }
        }
        // Restarting happens only while animating and waiting: each scrolling text is moved back
        // to 5 pixels short of the screen width and its flag is cleared.
        if (TitleScroller.isAnimating(target) && TitleScroller.isWaiting(target)) {
            if (TitleScroller.isLeftScrolling(target)) {
                TitleScroller.setLeftOffset(target, BaseScreen.getScreenWidth(TitleScroller.getCanvas(target)) - 5);
                TitleScroller.setLeftScrolling(target, false);
            }
            if (TitleScroller.isRightScrolling(target)) {
                TitleScroller.setRightOffset(target, BaseScreen.getScreenWidth(TitleScroller.getCanvas(target)) - 5);
                TitleScroller.setRightScrolling(target, false);
            }
        }
	// The repaint covers from startX to 5 pixels before the right edge at title height, e.g. width
	// 176 and startX 30 gives a 141-pixel-wide region.
	TitleScroller.getCanvas(target)
                .repaint(TitleScroller.getStartX(target), TitleScroller.getRepaintY(target),
                        BaseScreen.getScreenWidth(TitleScroller.getCanvas(target)) - TitleScroller.getStartX(target) - 5,
                        BaseScreen.getTitleHeight(TitleScroller.getCanvas(target)));
    }
}
