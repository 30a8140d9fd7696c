/*
 * Holds one PBX user read from JSON: id, extension, name, surname, status and avatar id, each
 * stored as a string. Status and the active flag are the only fields that can change after
 * parsing, and they change through setters. active is never read from the JSON and starts as
 * false. A set of code strings is exposed through static getters and through the Companion, whose
 * methods delegate to those getters.
 */
package se.zalvanix.unified.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class UserInfo {

    public static final Companion Companion;
    private static final String AVATAR_PREFIX = "user-avatar-";
    private static final String CODE_MINUS_1 = "-1";
    private static final String CODE_MINUS_2 = "-2";
    private static final String CODE_0 = "0";
    private static final String CODE_1 = "1";
    private static final String CODE_2 = "2";
    private static final String CODE_4 = "4";
    private static final String CODE_8 = "8";
    private static final String CODE_9 = "9";
    private static final String CODE_16 = "16";
    private static final String CODE_17 = "17";
    private final String extension;
    private String id;
    private String name;
    private String status;
    private boolean active;
    private String surname;
    private String avatarId;

    public UserInfo(JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");
        // The parsed values below overwrite these defaults. extension has no default because it is
        // final and can be assigned only once.
        id = "";
        name = "";
        surname = "";
        status = "0";
        avatarId = "";

        Object opt;
        String obj;
        id = (!jsonObject.isNull("id") && (opt = jsonObject.opt("id")) != null && (obj = opt.toString()) != null) ? obj : "";

        extension = (!jsonObject.isNull("extension") && (opt = jsonObject.opt("extension")) != null && (obj = opt.toString()) != null) ? obj : "";

        name = (!jsonObject.isNull("name") && (opt = jsonObject.opt("name")) != null && (obj = opt.toString()) != null) ? obj : "";

        surname = (!jsonObject.isNull("surname") && (opt = jsonObject.opt("surname")) != null && (obj = opt.toString()) != null) ? obj : "";

        // Status differs from the other fields. A missing or null key gives "", not the "0" set
        // above, and a numeric status 2 is stored as "2".
        status = jsonObject.isNull("status") ? "" : (((opt = jsonObject.opt("status")) != null && (obj = opt.toString()) != null) ? obj : "0");

        avatarId = (!jsonObject.isNull("pbx_avatar_id") && (opt = jsonObject.opt("pbx_avatar_id")) != null && (obj = opt.toString()) != null) ? obj : "";
    }

    /**
     * Six of the ten code constants have accessors, and each returns its constant unchanged; for
     * example, getCode16 returns "16".
     */
    public static final String getCodeTwo() {
        return CODE_2;
    }

    public static final String getCode16() {
        return CODE_16;
    }

    public static final String getCodeOne() {
        return CODE_1;
    }

    public static final String getCode17() {
        return CODE_17;
    }

    public static final String getCode8() {
        return CODE_8;
    }

    public static final String getCode9() {
        return CODE_9;
    }

    public final String getAvatarId() {
        return avatarId;
    }

    public final String getExtension() {
        return extension;
    }

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final String getStatus() {
        return status;
    }

    public final String getSurname() {
        return surname;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Intrinsics rejects a null argument with an exception, so status can hold "" but never null.
     */
    public final void setStatus(String status) {
        Intrinsics.checkNotNullParameter(status, "<set-?>");
        this.status = status;
    }

    static {
        // Runs when the class loads, so Companion is set before any caller can reach it.
        Companion = new Companion(null);
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Each Companion method delegates to the static getter with the same name.
         */
        public final String getCodeTwo() {
            return UserInfo.getCodeTwo();
        }

        public final String getCode16() {
            return UserInfo.getCode16();
        }

        public final String getCodeOne() {
            return UserInfo.getCodeOne();
        }

        public final String getCode17() {
            return UserInfo.getCode17();
        }

        public final String getCode8() {
            return UserInfo.getCode8();
        }

        public final String getCode9() {
            return UserInfo.getCode9();
        }
    }
}
