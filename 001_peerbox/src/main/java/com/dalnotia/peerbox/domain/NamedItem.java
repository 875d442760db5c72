/*
 * Pairs a numeric id with a display name; Navigator.showPromoDetails compares this id with the
 * cached screen's catalog id.
 */
package com.dalnotia.peerbox.domain;

public final class NamedItem {

    private long id;
    private String name;

    public final long getId() {
        return this.id;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final String getName() {
        return this.name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * Renders as "id = <id>; name = <name>;", and an unset name prints as null.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("id = ").append(this.id).append("; ");
        buffer.append("name = ").append(this.name).append(";");

        return buffer.toString();
    }
}
