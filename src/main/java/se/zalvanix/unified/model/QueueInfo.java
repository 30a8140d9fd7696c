/*
 * Holds one call queue read from JSON: its id, name and queue number as strings, and its member
 * counts parsed as longs. The counts and the selected flag can be changed through setters, so
 * callers can update availability or mark the queue as chosen without parsing again. selected
 * starts as false.
 */
package se.zalvanix.unified.model;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class QueueInfo {

    private final String id;
    private String name;
    private String queueNumber;
    private long memberTotal;
    private long memberAvailable;
    private boolean selected;

    public QueueInfo(final JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        Object opt;
        String obj;
        this.id = ((jsonObject.isNull("id") || (opt = jsonObject.opt("id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.name = ((jsonObject.isNull("name") || (opt = jsonObject.opt("name")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.queueNumber = (!jsonObject.isNull("pbx_queue_number") && (opt = jsonObject.opt("pbx_queue_number")) != null && (obj = opt.toString()) != null) ? obj : "";
        // Each count goes through toString and then Long.parseLong. Either 5 or "5" gives 5, and a
        // missing or null key gives 0. A value such as 5.0 or "five" throws NumberFormatException
        // out of the constructor.
        this.memberTotal = (!jsonObject.isNull("member_total") && (opt = jsonObject.opt("member_total")) != null && (obj = opt.toString()) != null) ? Long.parseLong(obj) : 0L;
        memberAvailable = (!jsonObject.isNull("member_available") && (opt = jsonObject.opt("member_available")) != null && (obj = opt.toString()) != null) ? Long.parseLong(obj) : 0L;
    }

    public final String getId() {
        return id;
    }

    public final long getMemberAvailable() {
        return memberAvailable;
    }

    public final long getMemberTotal() {
        return memberTotal;
    }

    public final String getName() {
        return name;
    }

    public final String getQueueNumber() {
        return queueNumber;
    }

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean selected) {
        this.selected = selected;
    }

    public final void setMemberAvailable(long memberAvailable) {
        this.memberAvailable = memberAvailable;
    }

    public final void setMemberTotal(long memberTotal) {
        this.memberTotal = memberTotal;
    }
}
