/*
 * Builds a contact from JSON. The id and name are copied as strings. Each entry of the "fields"
 * array is then parsed into a ContactField, and it is kept only if it has a non-blank field name
 * and a phone-like type. Any exception while reading the array is printed and logged, and the
 * record keeps its id, its name and whatever fields were collected before the failure.
 */
package se.zalvanix.unified.model;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactRecord {

    private String id = "";
    private String name = "";

    public ContactRecord(final JSONObject jsonObject) {
        Intrinsics.checkNotNullParameter(jsonObject, "jsonObject");

        Object opt;
        String obj;
        id = ((jsonObject.isNull("id") || (opt = jsonObject.opt("id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        name = ((jsonObject.isNull("name") || (opt = jsonObject.opt("name")) == null || (obj = opt.toString()) == null) ? "" : obj);
        //process fields
        try {
            // A missing fields key throws at this point and is caught below, which leaves the list
            // empty.
            final JSONArray fieldsArray = jsonObject.getJSONArray("fields");
            final int length = fieldsArray.length();
            if (length > 0) {
                int index = 0;
                do {
                    final int nextIndex = index + 1;
                    final JSONObject fieldObject = fieldsArray.getJSONObject(index);
                    final ContactField field = new ContactField(fieldObject);
                    if (!StringsKt.isBlank(field.getFieldName())) {
                        // The accepted types are number, mobile, work and home. A field of type
                        // "email" is dropped even if it has a value.
                        if (!StringsKt.isBlank(field.getType()) && ((Intrinsics.areEqual(field.getType(), ContactField.Companion.getNumberType())) || (Intrinsics.areEqual(field.getType(), ContactField.Companion.getMobileType())) || (Intrinsics.areEqual(field.getType(), ContactField.Companion.getWorkType())) || (Intrinsics.areEqual(field.getType(), ContactField.Companion.getHomeType())))) {
                            fields.add(field);
                        }
                    }

                    if (nextIndex < length) {
                        index = nextIndex;
                        continue;
                    }
                    break;
                } while (true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("Contact", "ERROR " + Unit.INSTANCE);
        }
    }

    /**
     * This initializer is written below the constructor, but it runs before the constructor body,
     * so the list already exists when fields are added to it.
     */
    private List<ContactField> fields = new ArrayList<>();

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
