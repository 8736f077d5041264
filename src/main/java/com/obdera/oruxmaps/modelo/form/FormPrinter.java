/*
 * Converts forms to and from text. print walks a view manager's sections recursively and writes
 * each section title followed by "key -> value" lines read from each field's owner. fromString
 * parses a JSON array of field definitions into Item objects. The two paths share no state.
 */
package com.obdera.oruxmaps.modelo.form;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseView;
import unnamed.FormSection;
import unnamed.ViewManager;

public class FormPrinter {

    public static String print(ViewManager viewManager) {
        StringBuilder sb = new StringBuilder();

        for (FormSection formSection : viewManager.getSections()) {
            // Each top-level section starts at nesting level 0.
            sb.append(printSection(formSection, 0));
        }
        return sb.toString();
    }

    private static String printSection(FormSection formSection, int internd) {
        StringBuilder sb = new StringBuilder();
        sb.append(formSection.getTitle());
        sb.append('\n');
        for (BaseView baseView : formSection.getChildren()) {
            // Nested sections are printed in place at level plus one, their title on its own line
            // before their fields.
            if (baseView instanceof FormSection) {
                sb.append(printSection(((FormSection) baseView), internd + 1));
            } else {
                Object value = baseView.getOwner().getValue(baseView.getKey());
                // A missing value prints nothing after the arrow, e.g. "name -> ".
                String valueText = value == null ? "" : value.toString();
                sb.append(baseView.getKey());
                sb.append(" -> ");
                sb.append(valueText);
                sb.append('\n');
            }
        }
        return sb.toString();
    }


    public static List<Item> fromString(String jsonString) {
        Gson gson = new Gson();
        List<Item> items = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            for (int i = 0, length = jsonArray.length(); i < length; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                Item item;
                // A missing "type" or "name" throws JSONException, which ends the whole loop;
                // items parsed before it are still returned.
                switch (jsonObject.getString("type")) {
                    case "INTEGER":
                        // INTEGER is built by hand so a string default such as "7" becomes the
                        // Integer 7; an absent or unparsable default stays null.
                        Integer defaultValue = null;
                        try {
                            defaultValue = Integer.parseInt(jsonObject.getString("defaultValue"));
                        } catch (Exception e) {}
                        item= new Item(Item.TIPO.INTEGER, jsonObject.getString("name"), defaultValue);
                        break;
                    case "DOUBLE":
                        // The other types are filled field by field by Gson from the object's JSON
                        // text.
                        item = gson.fromJson(jsonObject.toString(), Item.class);
                        break;
                    case "DATE":
                        item = gson.fromJson(jsonObject.toString(), Item.class);
                        break;
                    case "TEXT":
                        item = gson.fromJson(jsonObject.toString(), Item.class);
                        break;
                    case "LONGTEXT":
                        item = gson.fromJson(jsonObject.toString(), Item.class);
                        break;
                    case "SELECTOR":
                        // Selectors deserialize into Item.ListItem so their options are kept.
                        item = gson.fromJson(jsonObject.toString(), Item.ListItem.class);
                        break;
                    case "CHECKBOX":
                        item = gson.fromJson(jsonObject.toString(), Item.class);
                        break;
                    default:
                        // Unknown types are skipped rather than failing the parse.
                        item = null;
                        break;
                }
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the error is printed and the partial list is returned, never null.
            e.printStackTrace();
        }
        return items;
    }
}
