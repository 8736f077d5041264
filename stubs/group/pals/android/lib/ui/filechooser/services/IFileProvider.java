package group.pals.android.lib.ui.filechooser.services;

/** Stand-in for android-filechooser's file provider interface: only the filter modes the app passes. */
public interface IFileProvider {

    enum FilterMode {
        FilesOnly, DirectoriesOnly, FilesAndDirectories
    }
}
