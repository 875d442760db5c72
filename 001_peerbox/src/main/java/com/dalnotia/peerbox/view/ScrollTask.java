/*
 * Advances one frame of horizontal scrolling for a CatalogItem whose title or subtitle is wider
 * than its row, then repaints that row. Each line that overflows steps its scroll offset. Once a
 * line's text has fully passed the item's left edge, its at-start flag is set. When both flags are
 * set, the overflowing lines are moved back to the right edge together. All item state is read and
 * written through CatalogItem's static accessors on the stored target.
 */
package com.dalnotia.peerbox.view;

import com.dalnotia.peerbox.util.Task;

final class ScrollTask extends Task {

    private final CatalogItem target;

    ScrollTask(CatalogItem scroller) {
        target = scroller;
    }

    public final void run() {
        if (CatalogItem.isTitleOverflow(target)) {
            CatalogItem.nextTitleScroll(target);
            // Example: with an item x of 10 and a title 200 pixels wide, a scroll offset of -195
            // gives 5, which is below 10, so the title is marked as fully scrolled off.
            if (CatalogItem.getTitleScrollX(target)
                    + CatalogItem.getTitleFont(target).stringWidth(CatalogItem.getFullTitle(target))
                    < CatalogItem.getX(target)) {
                CatalogItem.setTitleAtStart(target, true);
            }
        }
        if (CatalogItem.isSubtitleOverflow(target)) {
            CatalogItem.nextSubtitleScroll(target);
            if (CatalogItem.getSubtitleScrollX(target)
                    + CatalogItem.getSubtitleFont(target).stringWidth(CatalogItem.getFullSubtitle(target))
                    < CatalogItem.getX(target)) {
                CatalogItem.setSubtitleAtStart(target, true);
            }
        }
        // Both flags must be set before either line restarts, so a shorter title waits for a
        // longer subtitle and the two begin the next pass together.
        if (CatalogItem.isTitleAtStart(target) && CatalogItem.isSubtitleAtStart(target)) {
            if (CatalogItem.isTitleOverflow(target)) {
                // The restart offset is the owner's width minus 5, which puts the text just inside
                // the right margin.
                CatalogItem.setTitleScrollX(target, BaseScreen.getWidthOf(CatalogItem.getOwner(target)) - 5);
                CatalogItem.setTitleAtStart(target, false);
            }
            if (CatalogItem.isSubtitleOverflow(target)) {
                CatalogItem.setSubtitleScrollX(target, BaseScreen.getWidthOf(CatalogItem.getOwner(target)) - 5);
                CatalogItem.setSubtitleAtStart(target, false);
            }
        }
	// Only the item's row is repainted, from its x to 5 pixels short of the right edge and one row
	// height tall.
	CatalogItem.getOwner(target)
                .repaint(CatalogItem.getX(target), CatalogItem.getY(target),
                        BaseScreen.getWidthOf(CatalogItem.getOwner(target)) - CatalogItem.getX(target) - 5,
                        BaseScreen.getRowHeight(CatalogItem.getOwner(target)));
    }
}
