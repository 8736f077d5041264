/*
 * Adapts a list of FileEntry items to rows in a list or grid. getView inflates the item layout
 * only when no recycled view is given, caches its four child views in a ViewHolder stored as the
 * view's tag, then calls bindView. bindView fills the icon, name and date/size text, and shows a
 * selection check box unless selectionMode rules the entry out. Checking a box updates that
 * entry's selected flag and redraws the adapter; in single-select mode every other entry in the
 * shared list is cleared first.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import group.pals.android.lib.ui.filechooser.io.IFile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<FileEntry>
{
    public final boolean multiSelect;
    public final group.pals.android.lib.ui.filechooser.services.a.a_2 selectionMode;
    /**
     * Same list object handed to the ArrayAdapter constructor, so selection changes made through
     * it affect the adapter's own items.
     */
    public final List<FileEntry> files;

    public FileListAdapter(Context context, List<FileEntry> entries,
            group.pals.android.lib.ui.filechooser.services.a.a_2 selectionMode, boolean multiSelect)
    {
        super(context, LayoutIds.afc_file_item, entries);
        files = entries;
        this.selectionMode = selectionMode;
        this.multiSelect = multiSelect;
    }

    public final void bindView(ViewGroup parent, ViewHolder holder, final FileEntry entry,
            final IFile file)
    {
        // Any parent that is not a GridView counts as list mode. In grid mode both texts are
        // forced to one line and ellipsized at the end; in list mode they may wrap.
        boolean listView = !(parent instanceof GridView);

        // textViews
        TextView[] tvs = { holder.nameView, holder.infoView };
        for (TextView tv : tvs) // set the same tweaks to 2 TextViews
        {
            tv.setSingleLine(!listView);
            if (!listView)
            {
                tv.setEllipsize(TextUtils.TruncateAt.END);
            }
        }

        // icon
        if (file.isDirectory()) {
            holder.iconView.setImageResource(DrawableIds.afc_folder);
        } else {
            holder.iconView.setImageResource(DrawableIds.afc_file);
        }

        // text
        holder.nameView.setText(file.getName());

        // information
        String date = null;
        try {
            // Uses a 12-hour clock with an AM/PM marker. If formatting throws, the same pattern is
            // tried again, and Date.toLocaleString is the last resort.
            date = new SimpleDateFormat("yyyy.MM.dd hh:mm a").format(file.lastModified());
        } catch (Exception e) {
        	try {
        		date = new SimpleDateFormat("yyyy.MM.dd hh:mm a").format(file.lastModified());
        	} catch (Exception e2) {
                date = new Date(file.lastModified()).toLocaleString();
        	}
        }

        // Directories show only the date; files show the formatted size, then a comma, then the
        // date.
        if (file.isDirectory()) {
            holder.infoView.setText(date);
        } else {
            holder.infoView.setText(
                    String.format("%s, %s", FileSizeFormatter.format(file.length()), date));
        }

        // selection
        if (selectionMode == group.pals.android.lib.ui.filechooser.services.a.a_2.FilesOnly && file.isDirectory()
                || selectionMode == group.pals.android.lib.ui.filechooser.services.a.a_2.DirectoriesOnly && file.isFile())
        {
            // if selection mode is files only and file is a directory -> hide the check box
            // or
            // if selection mode is directories only and file is a file -> hide the check box
            // too
            holder.checkBox.setVisibility(View.GONE);
        } else {
            // note: the entry is bound to the check box here
            holder.checkBox.setVisibility(View.VISIBLE);
            // Not focusable, so the check box does not take focus away from the row itself.
            holder.checkBox.setFocusable(false);
            // A new listener is set on every bind because a recycled check box would otherwise
            // keep the listener that captured a previous row's entry.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(
                        CompoundButton buttonView, boolean isChecked)
                {
                    // In single-select mode every entry is cleared, this one included, before the
                    // next line re-marks it. This leaves at most one entry selected.
                    if (!multiSelect && isChecked)
                        for (FileEntry fe : files)
                            fe.setSelected(false);

                    entry.setSelected(isChecked);
                    notifyDataSetChanged();
                }

            });
            // Runs after the listener is attached, so a state change here fires it. This only
            // re-applies entry.isSelected(); if that is true in single-select mode, all other
            // entries are also cleared.
            holder.checkBox.setChecked(entry.isSelected());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final FileEntry entry = getItem(position);
        ViewHolder holder;
        if (convertView == null)
        {
            // The adapter must be created with an Activity context, or this cast throws
            // ClassCastException.
            Activity a = (Activity) getContext();
            LayoutInflater inflater = a.getLayoutInflater();

            convertView = inflater.inflate(LayoutIds.afc_file_item, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(ViewIds.afc_text_view_filename);
            holder.infoView = (TextView) convertView.findViewById(ViewIds.afc_text_view_file_info);
            holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.afc_checkbox_selection);
            holder.iconView = (ImageView) convertView.findViewById(ViewIds.afc_image_view_icon);

            // Holding the holder in the tag lets recycled views skip the findViewById lookups.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        IFile file = entry.getFile();
        bindView(parent, holder, entry, file);
        return convertView;
    }

    public static final class ViewHolder
    {
        public TextView nameView;
        public TextView infoView;
        public CheckBox checkBox;
        public ImageView iconView;
    }
}
