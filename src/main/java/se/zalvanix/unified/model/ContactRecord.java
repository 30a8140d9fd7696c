package se.zalvanix.unified.model;

import android.util.Log;

import j.a0.d.i_2;
import j.u;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contact parsed from JSON. Fields are kept only when they have a non-blank field name and a type
 * of number, mobile, work or home.
 */
public final class ContactRecord {

    private String id = "";
    private String name = "";

    public ContactRecord(final JSONObject jsonObject) {
        i_2.e(jsonObject, "jsonObject");

        Object opt;
        String obj;
        id = ((jsonObject.isNull("id") || (opt = jsonObject.opt("id")) == null || (obj = opt.toString()) == null) ? "" : obj);
        name = ((jsonObject.isNull("name") || (opt = jsonObject.opt("name")) == null || (obj = opt.toString()) == null) ? "" : obj);
        //process fields
        try {
            final JSONArray fieldsArray = jsonObject.getJSONArray("fields");
            final int length = fieldsArray.length();
            if (length > 0) {
                int index = 0;
                do {
                    final int nextIndex = index + 1;
                    final JSONObject fieldObject = fieldsArray.getJSONObject(index);
                    final ContactField field = new ContactField(fieldObject);
                    // Blank includes whitespace-only names, which are dropped like empty ones.
                    if (!j.f0.f_2.n(field.getFieldName())) {
                        if (!j.f0.f_2.n(field.getType()) && ((i_2.a(field.getType(), ContactField.Companion.getNumberType())) || (i_2.a(field.getType(), ContactField.Companion.getMobileType())) || (i_2.a(field.getType(), ContactField.Companion.getWorkType())) || (i_2.a(field.getType(), ContactField.Companion.getHomeType())))) {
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
            Log.e("Contact", "ERROR " + u.a);
        }
    }

    /**
     * This initializer runs before the constructor body despite appearing below it, so fields is
     * never null when entries are added.
     */
    private List<ContactField> fields = new ArrayList<>();

    public final String getId() {
        return id;
    }

    public final String getName() {
        return name;
    }
}
