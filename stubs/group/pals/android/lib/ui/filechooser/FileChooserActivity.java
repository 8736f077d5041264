/*
 * Keeps the open folder, filter mode and multi flag as state, and rebuilds the list through show
 * on every folder change. Row 0 is always the ".." or "Done" entry, so list position p maps to
 * rows index p - 1. Folders are listed in every mode, but files only outside DirectoriesOnly and
 * only when the regex, if one is given, matches the whole name.
 */
package group.pals.android.lib.ui.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for android-filechooser's FileChooserActivity (not served): lists the folder given as
 * "rootpath", filtered by "regex_filename_filter" and the filter mode; a tap on a folder opens it
 * (in folder mode a long tap picks it), a tap on a file picks it, and "results" returns the
 * picked files as LocalFile. With "multi_selection" files are checked and the first row
 * ("Done") returns them all.
 */
public class FileChooserActivity extends ListActivity {

    public static final String _FilterMode = "filter_mode";
    public static final String _Rootpath = "rootpath";
    public static final String _RegexFilenameFilter = "regex_filename_filter";
    public static final String _MultiSelection = "multi_selection";
    public static final String _Results = "results";

    private File folder;
    private IFileProvider.FilterMode mode;
    private boolean multi;
    private final ArrayList<File> rows = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable root = getIntent().getParcelableExtra(_Rootpath);
        folder = root instanceof File ? (File) root : new File("/");
        mode = (IFileProvider.FilterMode) getIntent().getSerializableExtra(_FilterMode);
        if (mode == null) mode = IFileProvider.FilterMode.FilesOnly;
        multi = getIntent().getBooleanExtra(_MultiSelection, false);
        getListView().setChoiceMode(multi ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
        getListView().setOnItemLongClickListener((parent, view, position, id) -> pickFolder(position));
        show(folder);
    }

    private void show(File dir) {
        folder = dir;
        rows.clear();
        String regex = getIntent().getStringExtra(_RegexFilenameFilter);
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory() || (mode != IFileProvider.FilterMode.DirectoriesOnly && (regex == null || f.getName().matches(regex)))) {
                    rows.add(f);
                }
            }
        }
        ArrayList<String> names = new ArrayList<>();
        names.add(multi ? "Done" : "..");
        for (File f : rows) names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        setListAdapter(new ArrayAdapter<>(this, multi ? android.R.layout.simple_list_item_multiple_choice : android.R.layout.simple_list_item_1, names));
        setTitle(dir.getAbsolutePath());
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position == 0) {
            if (multi) {
                ArrayList<LocalFile> picked = new ArrayList<>();
                for (int i = 1; i < l.getCount(); i++) {
                    if (l.isItemChecked(i) && rows.get(i - 1).isFile()) picked.add(new LocalFile(rows.get(i - 1)));
                }
                finishWith(picked);
            } else if (folder.getParentFile() != null) {
                show(folder.getParentFile());
            }
            return;
        }
        File f = rows.get(position - 1);
        if (f.isDirectory()) {
            show(f);
        } else if (!multi) {
            ArrayList<LocalFile> picked = new ArrayList<>();
            picked.add(new LocalFile(f));
            finishWith(picked);
        }
    }

    private boolean pickFolder(int position) {
        if (mode == IFileProvider.FilterMode.FilesOnly || position == 0 || !rows.get(position - 1).isDirectory()) return false;
        ArrayList<LocalFile> picked = new ArrayList<>();
        picked.add(new LocalFile(rows.get(position - 1)));
        finishWith(picked);
        return true;
    }

    private void finishWith(ArrayList<LocalFile> picked) {
        setResult(RESULT_OK, new Intent().putExtra(_Results, picked));
        finish();
    }
}
