package com.obdera.oruxmaps.modelo.form;

/**
 * One field of a waypoint type's form: its kind, its name (key and label) and its default value.
 * Forms are stored as the JSON of a list of items (Gson), which FormPrinter reads back.
 */
public class Item<T> {

    public enum TIPO {
        INTEGER, DOUBLE, DATE, TEXT, LONGTEXT, SELECTOR, CHECKBOX
    }

    public TIPO type;
    public String name;
    public T defaultValue;

    public Item(TIPO type, String name, T defaultValue) {
        this.type = type;
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** The kind as shown in the form builder's list. */
    public String getTypeName() {
        return type.name().toLowerCase();
    }

    /** A selector field: one of the options, which are also its stored values. */
    public static class ListItem extends Item<String> {
        public String[] options;

        public ListItem(String name, String defaultValue, String[] options) {
            super(TIPO.SELECTOR, name, defaultValue);
            this.options = options;
        }
    }
}
