package com.dalnotia.peerbox.util.InternalContainers;

/**
 *item with an id that can be hidden
 */
public interface Downloadable {
	public abstract void setHidden(boolean hidden);
	public abstract long getId();
}
