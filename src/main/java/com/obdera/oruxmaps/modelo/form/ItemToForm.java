/*
 * Builds the form widget for one Item, choosing widget class and input type from item.type and
 * turning the item's default value into the widget's initial state.
 */
package com.obdera.oruxmaps.modelo.form;

import android.content.Context;
import android.text.InputType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import unnamed.BaseView;
import unnamed.CheckBoxItem;
import unnamed.DateItem;
import unnamed.EditTextItem;
import unnamed.SpinnerItem;

public class ItemToForm {

    public static BaseView translate(Context context, Item item) {
        BaseView fi = null;
        String value, cadenaFecha;
        Date fecha;
        switch (item.type) {
            case INTEGER:
                // Defaults become text, or null for an empty field.
                value = item.defaultValue == null ? null : item.defaultValue.toString();
                // Signed-integer input; DOUBLE below adds the decimal flag.
                fi = new EditTextItem(context, item.name, item.name, null, false, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, value);
                break;
            case DOUBLE:
                value = item.defaultValue == null ? null : item.defaultValue.toString();
                fi = new EditTextItem(context, item.name, item.name, null, false, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, value);
                break;
            case DATE:
                cadenaFecha = "MMM d, yyyy";
                // For dates the default is a Boolean flag: true pre-fills the current date, false
                // leaves it empty; dates show as abbreviated month, day and year in the device
                // locale.
                fecha = ((Boolean) item.defaultValue) ? new Date() : null;
                fi = new DateItem(context, item.name, item.name, false, new SimpleDateFormat(cadenaFecha, Locale.getDefault()), fecha);
                break;
            case TEXT:
                value = item.defaultValue == null ? null : item.defaultValue.toString();
                fi = new EditTextItem(context, item.name, item.name, null, false, InputType.TYPE_CLASS_TEXT, value);
                break;
            case LONGTEXT:
                value = item.defaultValue == null ? null : item.defaultValue.toString();
                // Long text gets the same text input type as TEXT.
                fi = new EditTextItem(context, item.name, item.name, null, false, InputType.TYPE_CLASS_TEXT, value);
                break;
            case SELECTOR:
                // The option strings are passed both as displayed entries and as stored values.
                List<String> options = Arrays.asList(((Item.ListItem) item).options);
                fi = new SpinnerItem(context, item.name, item.name, false, null, options, options, item.defaultValue == null ? null : item.defaultValue.toString());
                break;
            case CHECKBOX:
                // A missing default means unchecked.
                boolean checked = item.defaultValue == null ? false : ((Boolean) item.defaultValue);
                // Returns directly; the other cases reach the final return, where fi stays null if
                // no case matched.
                return new CheckBoxItem(context, item.name, item.name, checked);
        }
        return fi;
    }
}
