/*
 * Lets the user build a form definition for a waypoint type as a list of Item fields, then return
 * it or preview it. Type radio buttons choose which option panel is shown, addEntry validates the
 * inputs and appends a new Item to the shared items list, and a drag-and-drop list view shows that
 * same list, reorders it and deletes rows from it. Saving serializes items to JSON with Gson and
 * returns it to the caller as the "form" extra. Previewing sends the same JSON to ActivityForm.
 * onCreate must bind every view field before any listener can fire, because all the handlers read
 * those fields directly.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ericharlow.DragNDrop.DragNDropListView;
import com.google.gson.Gson;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.modelo.form.Item;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConfirmDialog;
import unnamed.DragListener;
import unnamed.DropListener;
import unnamed.RemoveListener;

/**
 * Views are looked up once in onCreate and kept in public fields that the handlers share.
 */
public class ActivityFormBuilder extends MiSherlockFragmentActivity {


    /**
     * These five buttons pick the field type. applyTypeSelection clears the buttons of the other
     * set by hand, so only one type is left checked.
     */
    public RadioButton radioText;
    public RadioButton radioLargeText;
    public RadioButton radioCheckbox;
    public RadioButton radioList;
    public RadioButton radioDate;

    /**
     * These three buttons pick the value kind of a plain text field. They set the input type of
     * defaultValueField and decide how addEntry parses the default value.
     */
    public RadioButton radioTxText ;
    public RadioButton radioTxNumber ;
    public RadioButton radioTxDecimal ;

    public ViewGroup textLayout;
    public ViewGroup dateLayout ;
    public ViewGroup listLayout ;
    public ViewGroup checkLayout ;

    public EditText nameField;
    public EditText listEntriesField ;
    public EditText defaultValueField;

    public CheckBox defaultDateCheck ;
    public CheckBox defaultCheckCheck;
    public ListView listView;



    /**
     * Taken from the "tipoWpt" extra. It is used as the screen title and passed on as the preview
     * title.
     */
    public String wptType ;


    /**
     * Has no entries until the user touches it. loadSpinnerEntries then fills it from
     * listEntriesField.
     */
    public Spinner defaultValueSpinner ;

    //for drag and move
    public List<Item> items = new ArrayList<Item>();

    /**
     * Only reacts when a button becomes checked, so the uncheck event fired on the previous button
     * changes nothing. Each type button shows its own option panel and hides the others, except
     * large text, which hides all four. Each value-kind button clears the default value and sets a
     * matching input type.
     */
    private void applyTypeSelection(CompoundButton buttonView, boolean isChecked) {
        if(isChecked)
        {
            switch (buttonView.getId())
            {
                case R.id.rb_large_text :
                    textLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.GONE);

                    // Text, large text and date clear list and checkbox. List and checkbox clear
                    // the three text-like buttons. This keeps a single type selected across the
                    // two sets.
                    radioList.setChecked(false);
                    radioCheckbox.setChecked(false);

                    break;
                case R.id.rb_text :
                    textLayout.setVisibility(View.VISIBLE);
                    dateLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.GONE);
                    radioList.setChecked(false);
                    radioCheckbox.setChecked(false);

                    break;
                case R.id.rb_list :

                    textLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.VISIBLE);
                    checkLayout.setVisibility(View.GONE);

                    radioText.setChecked(false);
                    radioLargeText.setChecked(false);
                    radioDate.setChecked(false);
                    break;
                case R.id.rb_checkbox :
                    textLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.GONE);
                    listLayout.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.VISIBLE);

                    radioText.setChecked(false);
                    radioLargeText.setChecked(false);
                    radioDate.setChecked(false);
                    break;
                case R.id.rb_date :
                    textLayout.setVisibility(View.GONE);
                    dateLayout.setVisibility(View.VISIBLE);
                    listLayout.setVisibility(View.GONE);
                    checkLayout.setVisibility(View.GONE);

                    radioList.setChecked(false);
                    radioCheckbox.setChecked(false);
                    break;
                case R.id.rb_tx_text :
                    // The old text is cleared first, because it may not be valid for the new input
                    // type. For example, "abc" is not a valid number.
                    defaultValueField.setText("");
                    defaultValueField.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case R.id.rb_tx_number :
                    defaultValueField.setText("");
                    defaultValueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;
                case R.id.rb_tx_decimal :
                    defaultValueField.setText("");
                    defaultValueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    break;

            }
        }
    }


    /**
     * Hands the whole item list back to the calling activity as JSON under "form", with RESULT_OK,
     * and closes the builder.
     */
    private void saveForm(View v)
    {
        String jsonString = (new Gson()).toJson(items);
        Intent intent = new Intent() ;
        intent.putExtra("form",jsonString);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Does not finish, so the builder and its items are still there when the preview closes. The
     * "test" flag is passed to ActivityForm together with the JSON.
     */
    private void previewForm(View v)
    {
        String jsonString = (new Gson()).toJson(items);
        Intent intent = new Intent(this, ActivityForm.class);
        intent.putExtra("form",jsonString);
        intent.putExtra("test", true);
        intent.putExtra("title",wptType);
        startActivity(intent);
    }

    /**
     * Adds one field built from the current inputs. A blank name shows message 3. A name that is
     * already in items shows message 1. A default that does not parse shows message 4. The type
     * buttons are checked in a fixed order, and list is the fallback when none of the other four
     * is checked.
     */
    private void addEntry(View v)
    {
        String name =  nameField.getText().toString();
        if(name.length()>0)
        {
            for(Item existingItem: items)
            {
                if(name.equals(existingItem.name))
                {
                    showMessage(1);
                    return;
                }
            }

            if(radioText.isChecked())
            {
                // An empty default becomes null and not an empty value, for all three value kinds.
                String val = defaultValueField.getText().toString();
                Item<?> item;
                try {
                // Either parse call can throw NumberFormatException. It is caught below, and
                // nothing is added.
                if(radioTxText.isChecked())
                {
                    item = new Item<>(Item.TIPO.TEXT, name, val.length()>0? val: null);
                    items.add(item);
                }
                else if(radioTxDecimal.isChecked())
                {
                    // double
                    item = new Item<>(Item.TIPO.DOUBLE, name, val.length()>0? Double.parseDouble(val): null);
                    items.add(item);
                }
                else
                {
                    // integer
                    item = new Item<>(Item.TIPO.INTEGER, name, val.length()>0? Integer.parseInt(val): null);
                    items.add(item);
                }
                } catch (NumberFormatException e) {
                    showMessage(4);
                    return;
                }
            }
            else if(radioLargeText.isChecked())
            {
                // A large-text field always starts with an empty default.
                Item<?> item = new Item<>(Item.TIPO.LONGTEXT, name, "");
                items.add(item);
            }
            else if(radioCheckbox.isChecked())
            {
                // boolean
                Item<?> item = new Item<>(Item.TIPO.CHECKBOX, name, defaultCheckCheck.isChecked());
                items.add(item);
            }
            else if(radioDate.isChecked())
            {
                // boolean
                Item<?> item = new Item<>(Item.TIPO.DATE, name, defaultDateCheck.isChecked());
                items.add(item);
            }
            else
            {
                // The entries are split on any run of CR/LF, each one is trimmed, and blanks are
                // dropped. For example, "a\n  \n b " gives "a", "  ", "b" after splitting and
                // ["a", "b"] after filtering, so num is 2.
                String stringItems = listEntriesField.getText().toString().trim();
                String[] strItems = stringItems.split("[\\r\\n]+");
                int num=0;
                for (int i = 0; i < strItems.length; i++) {
                    strItems[i] = strItems[i].trim();
                    if(strItems[i].length() >0) num++;
                }
                // An empty field splits to a single "" entry, so num stays 0 and message 2 is
                // shown.
                if(num<1)
                {
                    showMessage(2);
                    return;
                }
                // This local array hides the items field, which is why the list item is added
                // through this.items below.
                String[] items = new String[num];
                num = 0;
                for (int i = 0; i < strItems.length; i++) {
                    if(strItems[i].length() >0)
                        items[num++] = strItems[i];
                }

                // The default comes from the spinner's current selection. Its entries date from
                // the last time the spinner was touched, so they can differ from the entries now
                // being saved. When nothing is selected, the default is null.
                String def = defaultValueSpinner.getSelectedItemPosition() >= 0?
                        defaultValueSpinner.getSelectedItem().toString()
                        : null;
                Item.ListItem listItem = new Item.ListItem(name, def, items);
                this.items.add(listItem);
            }
            // The inputs are only reset after a successful add. The early returns above leave the
            // user's text in place so it can be corrected.
            defaultValueField.setText("");
            listEntriesField.setText("");
            nameField.setText("");
            ((ItemAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        else
        {
            showMessage(3);
        }
    }

    /**
     * Rebuilds the spinner's adapter from the current list entries each time the spinner is
     * touched, trimming and dropping blank lines the same way addEntry does. When there are no
     * entries, the existing adapter is kept. It always returns false, so the touch is not consumed
     * and the spinner still opens normally.
     */
    private boolean loadSpinnerEntries(View v, MotionEvent event)
    {
        String stringItems = listEntriesField.getText().toString().trim();
        String[] strItems = stringItems.split("[\\r\\n]+");
        int num = 0;
        for (int i = 0; i < strItems.length; i++) {
            strItems[i] = strItems[i].trim();
            if(strItems[i].length() >0) num++;
        }
        if(num<1)
        {
            return false;
        }
        String[] items = new String[num];
        num = 0;
        for (int i = 0; i < strItems.length; i++) {
            if(strItems[i].length() >0)
                items[num++] = strItems[i];
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, items);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defaultValueSpinner.setAdapter(arrayAdapter);
        return false;
    }

    /**
     * Codes 1 to 4 map to the duplicate-name, no-entries, missing-name and not-a-number messages. Any other code
     * shows nothing.
     */
    public final void showMessage(int code)
    {
        String message = "";
        switch (code)
        {
            case 1 :
                message = getString(R.string.name_rep);
                break;
            case 2 :
                message = getString(R.string.no_entries);
                break;
            case 3 :
                message = getString(R.string.name_not_found);
                break;
            case 4 :
                message = getString(R.string.form_wrong_default);
                break;
            default:
                return;
        }
        // A non-null message is always set here, because the default case returns before this
        // line.
        ConfirmDialog.newInstance(message, false).show(getSupportFragmentManager().beginTransaction(), "creator", true);
    }

    /**
     * Binds the views and wires the listeners. Nothing is restored from savedInstanceState, so
     * items starts empty on each creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any view is bound when finishIfNotStarted reports true. In that case the
        // handlers are never attached.
        if(finishIfNotStarted()) return;
        setContentView(R.layout.form_builder);
        // Keeps the keyboard hidden at start and resizes the layout when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setActionBarHome();
        wptType = getIntent().getStringExtra("tipoWpt");
        setTitle(wptType);

        // datos formulace
        radioText = (RadioButton) findViewById(R.id.rb_text);
        radioLargeText = (RadioButton) findViewById(R.id.rb_large_text);
        radioCheckbox = (RadioButton) findViewById(R.id.rb_checkbox);
        radioList = (RadioButton) findViewById(R.id.rb_list);
        radioDate = (RadioButton) findViewById(R.id.rb_date);

        // datos texto
        radioTxText = (RadioButton) findViewById(R.id.rb_tx_text);
        radioTxNumber = (RadioButton) findViewById(R.id.rb_tx_number);
        radioTxDecimal = (RadioButton) findViewById(R.id.rb_tx_decimal);



        // A single listener serves all eight buttons, and applyTypeSelection tells them apart by
        // view id.
        CompoundButton.OnCheckedChangeListener listener = (buttonView, isChecked) -> applyTypeSelection(buttonView, isChecked);
        radioText.setOnCheckedChangeListener(listener);
        radioLargeText.setOnCheckedChangeListener(listener);
        radioCheckbox.setOnCheckedChangeListener(listener);
        radioList.setOnCheckedChangeListener(listener);
        radioDate.setOnCheckedChangeListener(listener);


        radioTxText.setOnCheckedChangeListener(listener);
        radioTxNumber.setOnCheckedChangeListener(listener);
        radioTxDecimal.setOnCheckedChangeListener(listener);

        textLayout =  (ViewGroup) findViewById(R.id.ll_text);
        dateLayout =  (ViewGroup) findViewById(R.id.ll_date);
        listLayout =  (ViewGroup) findViewById(R.id.ll_list);
        checkLayout =  (ViewGroup) findViewById(R.id.ll_check);

        nameField =  (EditText) findViewById(R.id.et_nombre);
        listEntriesField =  (EditText) findViewById(R.id.et_list_entr);
        defaultValueField =  (EditText) findViewById(R.id.et_def_val);

        Button ok =  (Button) findViewById(R.id.bt_create);
        Button test =  (Button) findViewById(R.id.bt_test);
        Button add =  (Button) findViewById(R.id.bt_add);

        ok.setOnClickListener(v -> saveForm(v));
        test.setOnClickListener(v -> previewForm(v));
        add.setOnClickListener(v -> addEntry(v));

        defaultDateCheck =  (CheckBox) findViewById(R.id.cb_def_date);
        defaultCheckCheck =  (CheckBox) findViewById(R.id.cb_def_check);

        defaultValueSpinner =  (Spinner) findViewById(R.id.sp_def_val);
        // A touch listener is used instead of a selection listener so the entries are loaded
        // before the drop-down opens.
        defaultValueSpinner.setOnTouchListener((v, event) -> loadSpinnerEntries(v, event));

        listView = (ListView) findViewById(R.id.listView);
        listView.setFastScrollEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        // The list view does not save its own state. Its rows always come from the items field.
        listView.setSaveEnabled(false);
        // The drag, drop and remove listeners are only attached when the layout actually supplies
        // a DragNDropListView.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(dropListener);
            ((DragNDropListView) listView).setRemoveListener(removeListener);
            ((DragNDropListView) listView).setDragListener(dragListener);
        }
        // The adapter reads items directly, so additions show once notifyDataSetChanged is called
        // in addEntry.
        listView.setAdapter( new ItemAdapter());

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going home finishes without setting a result, so the caller gets the default
        // RESULT_CANCELED and no form.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Presents items live. Its drop and remove methods change the list but do not refresh the
     * view, so the listeners below call invalidateViews afterwards.
     */
    public class ItemAdapter extends BaseAdapter implements RemoveListener, DropListener {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the Item. Callers must index items themselves.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A new row is only inflated when no recycled view is offered.
                convertView = getLayoutInflater().inflate(R.layout.dash_item_row_dragable2, parent, false);
            }
            TextView text = convertView.findViewById(R.id.text);
            // Each row shows the field name on the first line and its type name in parentheses on
            // the second.
            text.setText(String.format("%s\n(%s)", items.get(position).name, items.get(position).getTypeName()));
            // The row's position is stored as its tag.
            convertView.setTag(position);
            return (convertView);
        }

        @Override
        public void onDrop(int from, int to) {
            // Moves one element. For example, from 0 to 2 in [A, B, C]: removing A gives [B, C],
            // and inserting at 2 gives [B, C, A].
            Item item = items.get(from);
            items.remove(from);
            items.add(to, item);
        }

        @Override
        public void onRemove(int which) {
            if (which >= 0 && which <= items.size())
                items.remove(which);
        }
    }

    /**
     * Hides and highlights the dragged row while the drag is in progress, then restores it.
     * savedBackground is shared between start and stop, so it holds the value of the most recent
     * drag only.
     */
    public final DragListener dragListener = new DragListener() {
        public final int highlightColor = 0xe0103010;
        public int savedBackground;

        @Override
        public void onStartDrag(View v) {
            if (v == null) return;
            v.setVisibility(View.INVISIBLE);
            savedBackground = v.getDrawingCacheBackgroundColor();
            v.setBackgroundColor(highlightColor);
            View vll = v.findViewById(R.id.ll);
            if (vll != null) vll.setVisibility(View.INVISIBLE);
        }

        // No work is done while moving. The list is only reordered on drop.
        @Override
        public void onDrag(int from, int to, ListView lv) {
        }

        @Override
        public void onStopDrag(View v) {
            if (v == null) return;
            v.setVisibility(View.VISIBLE);
            v.setBackgroundColor(savedBackground);
            View vll = v.findViewById(R.id.ll);
            if (vll != null) vll.setVisibility(View.VISIBLE);
        }

    };

    /**
     * Forwards a completed drag to the adapter when it is an ItemAdapter, then redraws the rows in
     * their new order.
     */
    public final DropListener dropListener = new DropListener() {
        @Override
        public void onDrop(int from, int to) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ItemAdapter) {
                ((ItemAdapter) adapter).onDrop(from, to);
                listView.invalidateViews();
            }
        }
    };

    /**
     * Forwards a removal to the adapter in the same way, then redraws the rows.
     */
    public final RemoveListener removeListener = new RemoveListener() {
        @Override
        public void onRemove(int which) {
            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ItemAdapter) {
                ((ItemAdapter) adapter).onRemove(which);
                listView.invalidateViews();
            }
        }
    };


}
