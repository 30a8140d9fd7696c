/*
 * Builds a snapshot of one call from a JSON object and a call id that the caller supplies. The
 * constructor copies the scalar fields and wraps each entry of the required "local" array in a
 * CallChannel. It then scans those channels for one in state "6" and copies that channel's id,
 * state, account and numeric call id into mutable fields, which the setters can change later.
 * Entries of the required "remote" array are sorted by key into separate lists of numbers, names
 * and user or contact ids, and two getters join the numbers and the names into single strings.
 */
package se.zalvanix.unified.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallState {

    public static final Companion COMPANION = new Companion(null);
    private static final String OUT_DIRECTION = "OUT";
    private static final String IN_DIRECTION = "IN";
    private static final String UNKNOWN_DIRECTION = "UNKNOWN";
    private static final String CODE_0 = "0";
    private static final String CODE_1 = "1";
    private static final String CODE_2 = "2";
    private static final String CODE_3 = "3";
    private static final String CODE_4 = "4";
    private static final String CODE_5 = "5";
    private static final String CODE_6 = "6";
    private static final String CODE_7 = "7";
    private static final String CODE_8 = "8";
    private static final String CODE_9 = "9";
    private static final String CODE_10 = "10";
    private static final String CODE_11 = "11";
    private final String callId;
    private final String pbxUserId;
    private final List<String> remoteNames;
    private final String direction;
    private final String recordingId;
    private final boolean transferred;
    /**
     * The three remote lists fill independently, so their indices line up only when every remote
     * entry carries every key. An entry with a number but no name adds to remoteNumbers alone.
     */
    private final List<String> remoteNumbers;
    private final List<String> remoteUserIds;
    private final List<CallChannel> channels;
    private final boolean hold;
    private final boolean hasRecording;
    /**
     * channelId, state, accountId and pjsipCallId start from defaults. The channel scan below
     * overwrites them, and so can the setters after construction.
     */
    private String extensionCalled;
    private String channelId;
    private String state;
    private String accountId;
    /**
     * -1 means there is no numeric call id. It is kept when no channel is in state "6", or when
     * that channel's pjsip_callid is empty.
     */
    private int pjsipCallId;

    public CallState(final String callId, final JSONObject jsonObject) throws JSONException {
        Intrinsics.checkNotNullParameter(callId, "callId");
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        this.callId = callId;

        Object opt;
        String obj;
        this.pbxUserId = ((jsonObject.isNull("pbx_user_id") || (opt = jsonObject.opt("pbx_user_id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.channelId = "";
        // The default state "0" lasts only when channels exist but none is in state "6". An empty
        // local array replaces it with "" further down.
        this.state = CODE_0;
        this.accountId = "";
        this.remoteNumbers = new ArrayList();
        this.remoteNames = new ArrayList();
        this.remoteUserIds = new ArrayList();
        this.channels = new ArrayList();
        this.pjsipCallId = -1;
        final String directionValue;
        // A missing or null direction becomes "UNKNOWN". Any value that is present is kept as its
        // text, so the field is not limited to "IN" or "OUT".
        if (jsonObject.isNull("direction")) {
            directionValue = UNKNOWN_DIRECTION;
        } else {
            final Object directionObject = jsonObject.opt("direction");
            String directionText;
            if (directionObject != null) {
                directionText = directionObject.toString();
                if (directionText == null) {
                    directionText = "";
                }
            } else {
                directionText = "";
            }
            directionValue = directionText;
        }
        this.direction = directionValue;
        // Hold is true whenever the key is present with a non-null value, because only isNull is
        // tested and the value itself is never read.
        this.hold = !jsonObject.isNull("hold");
        // A non-null recording must be a JSON object, or getJSONObject throws JSONException out of
        // the constructor. The object's id may be absent, which gives "" while hasRecording stays
        // true.
        if (jsonObject.isNull("recording")) {
            this.hasRecording = false;
            this.recordingId = "";
        } else {
            this.hasRecording = true;
            final Object recordingIdObject = jsonObject.getJSONObject("recording").opt("id");
            this.recordingId = ((recordingIdObject == null || (obj = recordingIdObject.toString()) == null) ? "" : obj);
        }
        // An attended transfer follows the same pattern: if atxfer is present, transferred is set
        // and extension_called is read from the nested object.
        if (jsonObject.isNull("atxfer")) {
            this.transferred = false;
            this.extensionCalled = "";
        } else {
            this.transferred = true;
            final Object extensionCalled = jsonObject.getJSONObject("atxfer").opt("extension_called");
            this.extensionCalled = ((extensionCalled == null || (obj = extensionCalled.toString()) == null) ? "" : obj);
        }
        // local is required, and a missing key throws JSONException. The do-while runs only when
        // the array has elements, and it adds one CallChannel per entry in array order.
        final JSONArray localArray = jsonObject.getJSONArray("local");
        final int length = localArray.length();
        if (length > 0) {
            int index = 0;
            do {
                final int nextIndex = index + 1;
                final List<CallChannel> channels = this.channels;
                final JSONObject channelObject = localArray.getJSONObject(index);
                Intrinsics.checkNotNullExpressionValue(channelObject, "localArray.getJSONObject(i)");
                channels.add(new CallChannel(channelObject));
                if (nextIndex >= length) {
                    break;
                }
                index = nextIndex;
            } while (true);
        }
        // Each channel in state "6" overwrites the values taken from the one before it. With
        // channel states ["6","3","6"], the third entry's values win.
        if (!this.channels.isEmpty()) {
            for (final CallChannel callChannel : this.channels) {
                if (Intrinsics.areEqual(callChannel.getState(), CallState.CODE_6)) {
                    this.setChannelId(callChannel.getId());
                    this.setState(callChannel.getState());
                    this.setAccountId(callChannel.getAccountId());
                    // Integer.parseInt throws NumberFormatException when pjsip_callid is non-empty
                    // but not an integer, for example "12a". The value "42" gives 42.
                    this.setPjsipCallId((callChannel.getPjsipCallId().length() > 0) ? Integer.parseInt(callChannel.getPjsipCallId()) : -1);
                }
            }
        } else {
            // With no channels, state becomes "" rather than the default "0", and pjsipCallId
            // stays -1.
            channelId = "";
            state = "";
            accountId = "";
        }
        // remote is required as well. For each entry, the keys are visited in the iteration order
        // of that entry's JSON object.
        final JSONArray remoteArray = jsonObject.getJSONArray("remote");
        final int remoteLength = remoteArray.length();
        if (remoteLength > 0) {
            int remoteIndex = 0;
            do {
                final int nextRemoteIndex = remoteIndex + 1;
                final JSONObject remoteObject = remoteArray.getJSONObject(remoteIndex);
                final Iterator<String> keys = remoteObject.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "remoteObject.keys()");
                while (keys.hasNext()) {
                    final String key = keys.next();
                    final List<String> list;
                    final Object value;
                    if (Intrinsics.areEqual(key, "number")) {
                        list = remoteNumbers;
                        value = remoteObject.opt(key);
                    } else if (Intrinsics.areEqual(key, "name")) {
                        list = remoteNames;
                        value = remoteObject.opt(key);
                    } else {
                        // Both pbx_user_id and pbx_contact_id go into remoteUserIds, so an entry
                        // that has both adds two ids. Every other key is skipped.
                        if (!Intrinsics.areEqual(key, "pbx_user_id") && !Intrinsics.areEqual(key, "pbx_contact_id")) {
                            continue;
                        }
                        list = remoteUserIds;
                        value = remoteObject.opt(key);
                    }
                    list.add((value == null || (obj = value.toString()) == null) ? "" : obj);
                }
                if (nextRemoteIndex < remoteLength) {
                    remoteIndex = nextRemoteIndex;
                    continue;
                }
                break;
            } while (true);
        }
    }

    public final String getChannelId() {
        return channelId;
    }

    public final String getAccountId() {
        return accountId;
    }

    /**
     * Returns the internal list itself, so any change a caller makes to it also changes this
     * object.
     */
    public final List<String> getRemoteUserIds() {
        return remoteUserIds;
    }

    public final String getExtensionCalled() {
        return extensionCalled;
    }

    public final String getCallId() {
        return callId;
    }

    public final List<String> getRemoteNames() {
        return remoteNames;
    }

    /**
     * Joins with ", " and adds no prefix or suffix. A limit of -1 turns off truncation, so "..."
     * is never appended. For names ["Ann","Bob"] the result is "Ann, Bob", and an empty list gives
     * "".
     */
    public final String getRemoteNamesJoined() {
        return CollectionsKt.joinToString(remoteNames,
                ", ",
                "",
                "",
                -1,
                "...",
                null);
    }

    public final List<String> getRemoteNumbers() {
        return remoteNumbers;
    }

    /**
     * Joins the numbers the same way that getRemoteNamesJoined joins the names.
     */
    public final String getRemoteNumbersJoined() {
        return CollectionsKt.joinToString(remoteNumbers,
                ", ",
                "",
                "",
                -1,
                "...",
                null);
    }

    public final int getPjsipCallId() {
        return pjsipCallId;
    }

    public final String getRecordingId() {
        return recordingId;
    }

    public final boolean isTransferred() {
        return transferred;
    }

    public final boolean isOnHold() {
        return hold;
    }

    public final boolean hasRecording() {
        return hasRecording;
    }

    public final void setChannelId(final String channelId) {
        Intrinsics.checkNotNullParameter(channelId, "<set-?>");
        this.channelId = channelId;
    }

    public final void setAccountId(final String accountId) {
        Intrinsics.checkNotNullParameter(accountId, "<set-?>");
        this.accountId = accountId;
    }

    public final void setState(final String state) {
        Intrinsics.checkNotNullParameter(state, "<set-?>");
        this.state = state;
    }

    public final void setPjsipCallId(final int pjsipCallId) {
        this.pjsipCallId = pjsipCallId;
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
