package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

/**
 * Representation of a document backed by the {@link DocumentsContract} APIs.
 */
public abstract class DocumentFile {
    /**
     * Parent document, as passed to the constructor. It is null for the root made by fromTreeUri.
     */
    public final DocumentFile a;

    public DocumentFile(DocumentFile parent) {
        this.a = parent;
    }

    /**
     * Create a new DocumentFile representing a directory backed by the given
     * {@link Uri}, using the {@link DocumentsContract} APIs. The given Uri is
     * assumed to be tree-based. Returns null before API 21.
     */
    public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
        // The DocumentsContract tree calls used here need API 21 or later.
        if (Build.VERSION.SDK_INT >= 21) {
            // The root is the tree's own document. It is built from the tree id and has no parent.
            return new TreeDocumentFile(null, context,
                    DocumentsContract.buildDocumentUriUsingTree(treeUri,
                            DocumentsContract.getTreeDocumentId(treeUri)));
        } else {
            return null;
        }
    }

    public abstract boolean a();

    public abstract boolean d();

    public abstract boolean e();

    /**
     * Returns an {@link android.net.Uri} that can be used to access this
     * file.
     */
    public abstract Uri getUri();

    /**
     * Returns a user-visible name for this file.
     */
    public abstract String getName();


    /**
     * Create a new document as a direct child of this directory.
     *
     * @param mimeType The MIME type of the new document.
     * @param displayName The display name of the new document.
     */
    public abstract DocumentFile createFile(String mimeType, String displayName);

    /**
     * Create a new directory as a direct child of this directory.
     *
     * @param displayName The display name of the new document.
     */
    public abstract DocumentFile createDirectory(String displayName);

    public abstract boolean k(String displayName);

    /**
     * Return a list of all documents that are contained under this directory.
     */
    public abstract DocumentFile[] listFiles();

    /**
     * Return the first child document in this directory with the given display
     * name.
     *
     * @return matching child, or {@code null} if none found.
     */
    public DocumentFile findFile(String displayName) {
        // Linear scan that returns the first match in listing order. A null displayName throws
        // NullPointerException.
        for (DocumentFile doc : listFiles()) {
            if (displayName.equals(doc.getName())) {
                return doc;
            }
        }
        return null;
    }

}
