/*
 * Pairs a final file reference with a mutable selected flag that starts false.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.io.IFile;

public class FileEntry {
	public final IFile file;
	public boolean selected;

	public FileEntry(final IFile file) {
		this.file = file;
	}

	public IFile getFile() {
		return file;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(final boolean selected) {
		this.selected = selected;
	}
}
