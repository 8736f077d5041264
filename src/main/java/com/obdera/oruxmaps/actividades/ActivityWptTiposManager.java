/*
 * Lets the user list, create, edit and delete the custom waypoint types, and attach a form to
 * each. On start it copies the cached media items of kind 2 into types, which WptTypeAdapter shows
 * row by row. A row tap stores selectedIndex and opens an options dialog, whose choices lead to
 * the creator dialog, the form builder activity or a delete confirmation. The image picker runs as
 * a separate activity, so the creator's field values go into the pending fields first and the
 * creator is rebuilt from them in onActivityResult. Every change sets modified, and onPause then
 * rewrites the whole list to disk.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

import unnamed.BitmapUtils;
import unnamed.ConfirmDialog;
import unnamed.DialogHelper;
import unnamed.LayoutDialogFragment;
import unnamed.MediaItem;
import unnamed.Waypoint3;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class ActivityWptTiposManager extends MiSherlockFragmentActivity {

    /**
     * Display order of the types; adapter positions, row tags and selectedIndex are all indexes
     * into this list.
     */
    public final ArrayList<MediaItem> types = new ArrayList<>();
    public ListView listView;
    /**
     * One more than the highest id loaded; for example ids 3 and 7 give 8. It is used as the id of
     * a new type and is incremented once that type is added.
     */
    public int nextTypeId;
    /**
     * Set from the tapped row's tag; delete and the form result check it against the list bounds
     * before use.
     */
    public int selectedIndex;
    /**
     * When true, onPause writes the list to disk.
     */
    public boolean modified;

    // State of the creator dialog, kept while the image picker is open
    public boolean editing;
    /**
     * imageUrl also holds the image path that saveType stores in the type; showTypeCreator clears
     * it and bindCreatorView sets it.
     */
    public String pendingType, pendingMessage, imageUrl;
    public int pendingId;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any list or view setup when finishIfNotStarted reports true.
        if (finishIfNotStarted()) return;

        for (MediaItem media : Waypoint3.getCache().getTypes()) {
            if (media.kind == 2) {
                types.add(media);
                // Keeps nextTypeId above every loaded id so a new type never reuses one.
                if (media.id >= nextTypeId) nextTypeId = media.id + 1;
            }
        }

        setContentView(R.layout.music_picker);
        setActionBarHome();

        ((TextView) findViewById(R.id.Tv_nombre)).setText(R.string.wpt_tipos_mng);
        final View progress = findViewById(R.id.progressContainer);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setFastScrollEnabled(true);
        listView.setItemsCanFocus(false);
        listView.setTextFilterEnabled(false);
        // The list does not save or restore its own instance state.
        listView.setSaveEnabled(false);
        listView.setAdapter(new WptTypeAdapter());
        // The progress view fades out and the list fades in; the types are already loaded, so
        // there is no wait.
        progress.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        progress.setVisibility(View.GONE);
        listView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        listView.setVisibility(View.VISIBLE);

        ((WptTypeAdapter) listView.getAdapter()).notifyDataSetChanged();

        // The creator is reopened only when a type name was saved and the "dialog" flag is true.
        if (savedInstanceState != null) {
            // Check opened edit/creator dialog
            pendingId = savedInstanceState.getInt("id");
            editing = savedInstanceState.getBoolean("edit");
            pendingType = savedInstanceState.getString("tipo");
            pendingMessage = savedInstanceState.getString("msg");
            imageUrl = savedInstanceState.getString("imagenUrl");
            if (pendingType != null && savedInstanceState.getBoolean("dialog"))
                showTypeCreator(editing, pendingId, pendingType, pendingMessage, imageUrl);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The settings choose between two menu layouts.
        getMenuInflater().inflate(Aplicacion.instance.settings.defaultMenus ? R.menu.wpt_tipos : R.menu.wpt_tipos_l, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item returns true; new type and help fall through to return false after
        // acting.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_new_tipo:
                // A new type gets nextTypeId as its id; saveType increments the counter only if
                // the type is actually added.
                showTypeCreator(false, nextTypeId, null, null, null);
                break;
            case R.id.menu_help:
                showHelp();
                break;
        }

        return false;
    }

    @Override
    public void onPause() {

        // Saving is skipped when nothing changed since the screen opened.
        if (modified) saveTypesToFile();
        super.onPause();
    }

    /**
     * Guarda los valores de variables de estado
     *
     * @param savedInstanceState mapa de valores guardados
     */
    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys are the ones onCreate reads back to rebuild the creator dialog.
        savedInstanceState.putString("tipo", pendingType);
        savedInstanceState.putString("msg", pendingMessage);
        savedInstanceState.putString("imagenUrl", imageUrl);
        savedInstanceState.putBoolean("edit", editing);
        savedInstanceState.putInt("id", pendingId);
    }

    public void openDialog(final int id) {
        // Id 98 shows the options for the selected row, and 99 asks before deleting it.
        switch (id) {
            case 98:
                new DialogHelper()
                        .createDialogFromResource(this, this::onOptionChosen, R.array.opts_wpt_tipo).
                        show();
                break;
            case 99:
                final ConfirmDialog confirmDialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
                confirmDialog.setOkListener(this::deleteSelectedType);
                confirmDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
        }
    }

    /**
     * @param dialog the dialog fired the event
     * @param which  index of option selected
     */
    private void onOptionChosen(final DialogInterface dialog, final int which) {
        // The option index follows the order of R.array.opts_wpt_tipo: 0 edits, 1 opens the form
        // builder, 2 deletes.
        switch (which) {
            case 0:
                modified = true;
                final MediaItem media = types.get(selectedIndex);
                showTypeCreator(true, media.id, media.name, media.message, media.imagePath);
                break;
            case 1:
                // Form
                final Intent intent = new Intent(ActivityWptTiposManager.this, ActivityFormBuilder.class);
                // The form builder is keyed by the type name, and its result comes back under
                // request code 999.
                intent.putExtra("tipoWpt", types.get(selectedIndex).name);
                startActivityForResult(intent, 999);
                break;
            case 2:
                // Borrar
                openDialog(99);
                break;

        }
    }

    /**
     * Algo ha cambiado, save to disk
     */
    public final void saveTypesToFile() {
        // The first line is "#" plus the current time in milliseconds. Each type is one line:
        // id|name|message|imagePath|form, with a null field left empty. A type with id 5, name
        // "Fuente" and only an image gives "5|Fuente||/dir/f.png|".
        BufferedWriter outStream = null;
        try {
            final File file = new File(Aplicacion.instance.settings.dirCustomWpts + "customwpts.txt");
            outStream = new BufferedWriter(new FileWriter(file, false));
            outStream.write("#");
            outStream.write(String.valueOf(System.currentTimeMillis()));
            outStream.write("\n");
            for (final MediaItem media : types) {
                outStream.write(String.valueOf(media.id));
                outStream.write("|");
                outStream.write(media.name);
                outStream.write("|");
                if (media.message != null)
                    outStream.write(media.message);
                outStream.write("|");
                if (media.imagePath != null)
                    outStream.write(media.imagePath);
                outStream.write("|");
                if (media.getForm() != null)
                    outStream.write(media.getForm());
                outStream.write("\n");
            }
            outStream.close();
        } catch (final IOException e) {
            // On a write error the message is shown and the cache is not reloaded.
            Aplicacion.instance.showResourceMessage(R.string.error_file_create, Toast.LENGTH_LONG);
            return;
        } finally {
            try {
                if (outStream != null) outStream.close();
            } catch (final IOException ignored) {

            }
        }
        // Reloads the waypoint type cache so it matches the file just written.
        Waypoint3.getCache().reload();
    }

    /**
     * Delete selected type
     */
    private void deleteSelectedType() {
        // The bounds check keeps a stale selectedIndex from removing the wrong row.
        if (selectedIndex >= 0 && selectedIndex < types.size()) {
            // Delete
            final MediaItem m = types.get(selectedIndex);
            // The database reset for this type's id runs on its own thread, while the list entry
            // is removed here at once.
            final DeleteTypeThread thread = new DeleteTypeThread(this, m);
            thread.start();
            modified = true; // force saving to file
            types.remove(selectedIndex);
            ((WptTypeAdapter) listView.getAdapter()).notifyDataSetChanged();

        }
    }

    /**
     * Shows dialog to edit/create a media
     *
     * @param edit  true when editing an existing type
     * @param id    id of the type
     * @param type  type name
     * @param form  type message
     * @param image image path
     */
    public final void showTypeCreator(final boolean edit, final int id, final String type, final String form, final String image) {
        // bindCreatorView sets imageUrl again when an image is passed in; otherwise it stays null
        // unless the picker supplies one.
        imageUrl = null; // clear previous image url
        final LayoutDialogFragment alert = LayoutDialogFragment.newInstance(R.layout.wpt_tipos_creator, true, true, true);
        // The OK button saves with the same id and edit flag the dialog was opened with.
        alert.setOkListener(() -> saveType(alert, id, edit));
        alert.setContentInflatedListener(v -> bindCreatorView(type, form, image, edit, id, v));
        alert.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
    }

    /**
     * save type
     *
     * @param dialog dialogo
     * @param id     id of the type
     * @param edit   true when editing an existing type
     */
    private void saveType(final LayoutDialogFragment dialog, final int id, final boolean edit) {
        // An empty name saves nothing. Otherwise a kind 2 item is built from the two fields and
        // the current imageUrl.
        final EditText type = (EditText) dialog.getContentViewById(R.id.Tv_tipo);
        final String s = type.getText().toString();
        if (s.length() > 0) {
            final EditText form = (EditText) dialog.getContentViewById(R.id.Tv_msg);
            final MediaItem media = new MediaItem(id, 2, s, form.getText().toString(), imageUrl);
            if (edit) {
                // Edit
                MediaItem old = null;
                for (final MediaItem mm : types) {
                    if (mm.id == id) {
                        old = mm;
                        break;
                    }
                }


                // The new item takes the old one's form and its position: with [A, B, C], editing
                // B inserts B' at index 1 to give [A, B', B, C], and removing B leaves [A, B', C].
                // If no type has that id, the list is left unchanged.
                if (old != null) {
                    media.setExtra(old.getForm());
                    int index = types.indexOf(old);
                    types.add(index, media);
                    types.remove(old);
                }
            } else {
                // Add
                nextTypeId++;
                types.add(media);
            }
            modified = true;
            ((WptTypeAdapter) listView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * opens dialog picker
     *
     * @param typeText    type name field
     * @param messageText type message field
     * @param edit      true when editing an existing type
     * @param id        id of the type
     * @param v         clicked view
     */
    private void pickImage(final EditText typeText, final EditText messageText, final boolean edit, final int id, final View v) {
        // Opens the file chooser rooted at the custom waypoint folder, showing only files whose
        // names end in .png or .jpg in any letter case.
        final Intent intent = new Intent(this, FileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, IFileProvider.FilterMode.FilesOnly);
        intent.putExtra("rootpath", (Parcelable) new LocalFile(app.settings.dirCustomWpts));
        intent.putExtra("regex_filename_filter", "(?si).*\\.(png|jpg)$");
        // The creator is left while picking, so its current text, mode and id are stored and
        // restored in onActivityResult.
        ActivityWptTiposManager.this.pendingType = typeText.getText().toString();
        ActivityWptTiposManager.this.pendingMessage = messageText.getText().toString();
        ActivityWptTiposManager.this.editing = edit;
        ActivityWptTiposManager.this.pendingId = id;
        startActivityForResult(intent, 11);

    }

    /**
     * connects views with listeners
     *
     * @param type  type name
     * @param form  type message
     * @param image image path
     * @param edit  true when editing an existing type
     * @param id    id of the type
     * @param v     dialog content view
     */
    private void bindCreatorView(final String type, final String form, final String image, final boolean edit, final int id, final View v) {

        // The fields are filled only for non-null values, so a new type starts with empty fields.
        final EditText tv_tipo = (EditText) v.findViewById(R.id.Tv_tipo);
        if (type != null) tv_tipo.setText(type);
        final EditText tv_msg = (EditText) v.findViewById(R.id.Tv_msg);
        if (form != null) tv_msg.setText(form);
        final ImageView iv_1 = (ImageView) v.findViewById(R.id.IV_1);
        if (image != null) {
            imageUrl = image;
            if (iv_1 != null) {
                // The picked image is decoded and scaled between Waypoint3.smallSize and
                // Waypoint3.bigSize for the preview.
                final Bitmap bitmap = BitmapUtils.scale(BitmapFactory.decodeFile(image), Waypoint3.smallSize, Waypoint3.bigSize);
                if (bitmap != null)
                    iv_1.setImageBitmap(bitmap);
            }
        } else iv_1.setImageBitmap(Waypoint3.getCache().findById(1).getBitmap());
        // Tapping the image opens the picker with the live field views, so typed text carries
        // over.
        if (iv_1 != null)
            iv_1.setOnClickListener(clicked -> pickImage(tv_tipo, tv_msg, edit, id, clicked));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                 final Intent data) {
        // Starting from imageUrl keeps the current image when the picker is cancelled.
        String image = imageUrl;
        switch (requestCode) {
            case 11:
                if (resultCode == RESULT_OK) {
                    final List<File> files = (List<File>) data
                            .getSerializableExtra("results");
                    // Only the first picked file is used.
                    for (final File file : files) {
                        image = file.getAbsolutePath();
                        break;
                    }
                }
                // no pick
                showTypeCreator(editing, pendingId, pendingType, pendingMessage, image);
                break;
            case 999:
                if (resultCode == RESULT_OK && data != null) {
                    // Handle form
                    final String form = data.getStringExtra("form");
                    if (selectedIndex > -1 && selectedIndex < types.size()) {
                        // If not empty save
                        String value = null;
                        // A form shorter than 3 characters, such as "", is stored as null, which
                        // removes the form from the type.
                        if (form.length() >= 3) value = form;
                        types.get(selectedIndex).setExtra(value);
                        modified = true;
                        ((WptTypeAdapter) listView.getAdapter()).notifyDataSetChanged();
                    }
                }

                break;
        }
    }

    public final void showHelp() {
        // Both steps point at the new-type menu item: the first is built in full, the second uses
        // the sequence's short form with the same texts.
        final ShowcaseConfig config = new ShowcaseConfig();
        config.setDelay(100L);
        config.setMaskColor(Color.argb(200, 20, 20, 20));
        config.setContentTextColor(getResources().getColor(R.color.gray_r));
        config.setDismissTextColor(Color.WHITE);
        final MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
        sequence.setConfig(config);
        final String exit = getString(R.string.exit2);
        final String next = getString(R.string.next);
        sequence.addSequenceItem(new MaterialShowcaseView.Builder(this)
                .setTarget(findViewById(R.id.menu_new_tipo))
                .withRectangleShape()
                .setMaskColour(Color.argb(200, 20, 20, 20))
                .setContentTextColor(getResources().getColor(R.color.gray_r))
                .setDismissTextColor(Color.WHITE)
                .setDismissText(next)
                .setSkipText(exit)
                .setContentText(getString(R.string.h_wpt_tipos))
                .setDismissStyle(Typeface.DEFAULT_BOLD)
                .setSkipStyle(Typeface.DEFAULT_BOLD)
                .build());
        sequence.addSequenceItem(findViewById(R.id.menu_new_tipo), getString(R.string.h_new_tipo), next, exit);
        sequence.start();
    }

    /**
     * Rows come straight from types. The section methods return no sections, so fast scroll works
     * without section labels.
     */
    public class WptTypeAdapter extends BaseAdapter implements SectionIndexer {

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public Object getItem(final int position) {
            // The position itself is returned as the item; rows read their data from types.
            return position;
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getPositionForSection(final int positionInSection) {
            return 0;
        }

        @Override
        public int getSectionForPosition(final int sectionPosition) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return new String[0];
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = View.inflate(ActivityWptTiposManager.this, R.layout.wpt_tipos_list, null);
            }
            final MediaItem media = types.get(position);

            final TextView tv_tipo = (TextView) v.findViewById(R.id.Tv_tipo);
            final TextView tv_msg = (TextView) v.findViewById(R.id.Tv_msg);
            final ImageView iv_1 = (ImageView) v.findViewById(R.id.IV_1);

            // The form label is appended to the name only when the type has a form.
            tv_tipo.setText(media.name + (media.getForm() == null ? "" : getString(R.string.form)));
            if (media.message != null)
                tv_msg.setText(media.message);
            else
                tv_msg.setText("");
            iv_1.setImageBitmap(media.getBitmap());
            // itemClickListener reads this tag back as selectedIndex, so it must be the row's
            // current position.
            v.setTag(position); // position in list adapter
            v.setOnClickListener(itemClickListener);

            return v;
        }
    }

    /**
     * Records the tapped row and opens the options dialog for it.
     */
    public final View.OnClickListener itemClickListener = v -> {
        selectedIndex = (Integer) v.getTag();
        openDialog(98);
    };

}
