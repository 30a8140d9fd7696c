/*
 * Parses one field of a contact from JSON: its id, field name, type, and the id of the contact or
 * user it belongs to. Each of these defaults to an empty string. ContactRecord uses the name and
 * type to decide which fields to keep, and it reads the accepted type strings through the
 * Companion, whose getters return the static constants.
 */
package se.zalvanix.unified.model;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ContactField {

    public static final Companion Companion = new Companion(null);
    private static final String TAG_KEY = "tag";
    private static final String EMAIL_TYPE = "email";
    private static final String NUMBER_TYPE = "number";
    private static final String MOBILE_TYPE = "mobile";
    private static final String HOME_TYPE = "home";
    private static final String WORK_TYPE = "work";
    private static final String EXTENSION_TYPE = "extension";
    private final String fieldName;
    private final String userId;
    private final String contactId;
    private final String type;
    private final String id;

    public ContactField(final JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        Object opt;
        String obj;
        this.id = ((jsonObject.isNull("id") || (opt = jsonObject.opt("id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.fieldName = ((jsonObject.isNull("field") || (opt = jsonObject.opt("field")) == null || (obj = opt.toString()) == null) ? "" : obj);
        this.type = ((jsonObject.isNull("type") || (opt = jsonObject.opt("type")) == null || (obj = opt.toString()) == null) ? "" : obj);

        // pbx_contact_id takes precedence. When it is present, userId stays empty even if
        // pbx_user_id is also given, so at most one of contactId and userId is non-empty.
        if (jsonObject.isNull("pbx_contact_id")) {
            if (!jsonObject.isNull("pbx_user_id")) {
                final Object userIdObject = jsonObject.opt("pbx_user_id");
                this.userId = ((userIdObject == null || (obj = userIdObject.toString()) == null) ? "" : obj);
                contactId = "";
            } else {
                contactId = "";
                userId = "";
            }
        } else {
            final Object contactIdObject = jsonObject.opt("pbx_contact_id");
            this.contactId = ((contactIdObject == null || (obj = contactIdObject.toString()) == null) ? "" : obj);
            userId = "";
        }
    }

    /**
     * Only four of the type strings have static accessors: home, mobile, number and work. The
     * email and extension types have none, so the Companion cannot hand them out.
     */
    public static final String getHomeType() {
        return ContactField.HOME_TYPE;
    }

    public static final String getMobileType() {
        return ContactField.MOBILE_TYPE;
    }

    public static final String getNumberType() {
        return ContactField.NUMBER_TYPE;
    }

    public static final String getWorkType() {
        return ContactField.WORK_TYPE;
    }

    public final String getFieldName() {
        return fieldName;
    }

    public final String getType() {
        return type;
    }

    public static final class Companion {
        private Companion() {

        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Delegates to the static accessor, so both routes return the same constant string.
         */
        public final String getHomeType() {
            return ContactField.getHomeType();
        }

        public final String getMobileType() {
            return ContactField.getMobileType();
        }

        public final String getNumberType() {
            return ContactField.getNumberType();
        }

        public final String getWorkType() {
            return ContactField.getWorkType();
        }
    }
}
