/*
 * Writes to storage the app may not reach directly by using persisted Storage Access Framework
 * tree grants. getOutputStream and createDirectory first try plain file I/O and, on Lollipop and
 * later, fall back to findDocumentFile. findDocumentFile resolves each granted tree's volume id to
 * a mount path through reflected StorageManager calls, matches the file's canonical path against
 * it, then walks or creates DocumentFile entries segment by segment. The other helpers split a
 * tree document id of the form "volume:path".
 */
package unnamed;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public final class StorageAccess
{

	/**
	 * Only writable persisted grants are tried, in the resolver's order. The first tree whose full
	 * path contains the file and yields a document wins. Missing intermediate folders are created
	 * only when createDirectory is true. A missing last segment becomes a directory or a file
	 * created with mime type "image", depending on isDirectory. Returns null when no grant fits.
	 */
	public static DocumentFile findDocumentFile(Context context, File file, boolean isDirectory,
												 boolean createDirectory)
	{
		Iterable<UriPermission> uriPermissionList = context.getContentResolver().getPersistedUriPermissions();
		for (UriPermission uriPermission : uriPermissionList)
		{
			if (!uriPermission.isWritePermission())
			{
				continue;
			}
			Uri treeUri = uriPermission.getUri();
			String canonicalPath;
			try
			{
				canonicalPath = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				continue;
			}
			String fullTreePath = getTreeUriFullPath(context, treeUri);
			String canonicalTreePath = null;
			if (fullTreePath != null)
			{
				// Appending the separator stops "/x/Maps2" from matching a tree at "/x/Maps" and
				// excludes the tree root itself.
				if (canonicalPath.startsWith(fullTreePath + File.separator))
				{
					canonicalTreePath = fullTreePath;
				}
				else
				{
					treeUri = null;
				}
			}
			if (canonicalTreePath == null)
			{
				continue;
			}
			// For example, tree "/storage/emulated/0" and file "/storage/emulated/0/Maps/a.png"
			// give "Maps/a.png", which is walked as "Maps" and then "a.png".
			String relativePath = canonicalPath.substring(canonicalTreePath.length() + 1);
			DocumentFile documentRoot = DocumentFile.fromTreeUri(context, treeUri);
			if (documentRoot != null)
			{
				String[] parts = relativePath.split("\\/");
				DocumentFile documentFile = documentRoot;
				for (int i = 0; i < parts.length; i++)
				{
					DocumentFile nextDocument = documentFile.findFile(parts[i]);
					if (nextDocument == null)
					{
						if (i < parts.length - 1)
						{
							if (createDirectory)
							{
								nextDocument = documentFile.createDirectory(parts[i]);
							}
							else
							{
								documentFile = null;
								break;
							}
						}
						else if (isDirectory)
						{
							nextDocument = documentFile.createDirectory(parts[i]);
						}
						else
						{
							nextDocument = documentFile.createFile("image", parts[i]);
						}
					}
					documentFile = nextDocument;
					if (documentFile == null)
					{
						break;
					}
				}
				if (documentFile != null)
				{
					return documentFile;
				}
			}
		}
		return null;
	}

	/**
	 * Keeps only the text between the first and second colon of the tree document id, so
	 * "primary:Maps" gives "Maps", while "primary" or "primary:" gives the separator.
	 */
	public static String getTreeDocumentPath(Uri treeUri)
	{
		final String DOCUMENT_SEPARATOR = ":";
		String documentPath = DocumentsContract.getTreeDocumentId(treeUri);
		String[] parts = documentPath.split(DOCUMENT_SEPARATOR);
		if (parts.length >= 2)
		{
			if (parts[1] != null)
			{
				documentPath = parts[1];
			}
			else
			{
				return File.separator;
			}
		}
		else
		{
			return File.separator;
		}
		return documentPath;
	}

	/**
	 * Joins the volume mount path and the document path after trimming a trailing separator from
	 * each. For example, "/storage/emulated/0" and "Maps" give "/storage/emulated/0/Maps". An
	 * unknown volume yields null.
	 */
	public static String getTreeUriFullPath(Context context, Uri treeUri) {
		if (treeUri == null)
		{
			return null;
		}
		String volumePath = getVolumePath(context, getTreeVolumeId(treeUri));
		if (volumePath == null)
		{
			return null;
		}
		if (volumePath.endsWith(File.separator))
		{
			volumePath = volumePath.substring(0, volumePath.length() - 1);
		}

		String documentPath = getTreeDocumentPath(treeUri);
		if (documentPath.endsWith(File.separator))
		{
			documentPath = documentPath.substring(0, documentPath.length() - 1);
		}

		if (documentPath.length() > 0)
		{
			if (documentPath.startsWith(File.separator))
			{
				return volumePath + documentPath;
			}
			else
			{
				return volumePath + File.separator + documentPath;
			}
		}
		else
		{
			return volumePath;
		}
	}

	/**
	 * Returns null when neither route yields a stream or any exception occurs; otherwise the
	 * caller receives an open stream and must close it.
	 */
	public static OutputStream getOutputStream(Context context, File file)
	{
		OutputStream outputStream = null;
		try
		{
			if (isWritable(file))
			{
				outputStream = new FileOutputStream(file);
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				DocumentFile documentFile = findDocumentFile(context, file, false, true);
				if (documentFile != null)
				{
					outputStream = context.getContentResolver().openOutputStream(documentFile.getUri());
				}
			}
		}
		catch (Exception ex)
		{
			return null;
		}
		return outputStream;
	}

	/**
	 * For example, "primary:Maps" gives "primary", which is the id getVolumePath matches against.
	 */
	public static String getTreeVolumeId(Uri treeUri)
	{
		String DOCUMENT_SEPARATOR = ":";
		String documentPath = DocumentsContract.getTreeDocumentId(treeUri);
		String[] parts = documentPath.split(DOCUMENT_SEPARATOR);
		if (parts.length > 0)
		{
			return parts[0];
		}
		else
		{
			return null;
		}
	}

	/**
	 * getVolumeList and the StorageVolume methods are reached by reflection. A volume matches when
	 * it is primary and the id is "primary", or when its UUID equals the id. No match or any
	 * reflection failure gives null.
	 */
	public static String getVolumePath(Context context, String volumeId)
	{
		try
		{
			StorageManager mStorageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
			Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
			Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
			Method getUuid = storageVolumeClazz.getMethod("getUuid");
			Method getPath = storageVolumeClazz.getMethod("getPath");
			Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
			Object result = getVolumeList.invoke(mStorageManager);
			int length = Array.getLength(result);
			boolean checkPrimary;
			for (int i = 0; i < length; i++)
			{
				Object storageVolumeElement = Array.get(result, i);
				String uuid = (String)getUuid.invoke(storageVolumeElement);
				checkPrimary = (Boolean)isPrimary.invoke(storageVolumeElement);
				if (checkPrimary && "primary".equals(volumeId))
				{
					return (String)getPath.invoke(storageVolumeElement);
				}
				if (uuid != null && uuid.equals(volumeId))
				{
					return (String)getPath.invoke(storageVolumeElement);
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
		return null;
	}

	/**
	 * Probes writability by opening the file in append mode, which creates it if absent. The file
	 * is deleted again only if it did not exist before, so existing content is untouched. Missing
	 * parent directories are created as a side effect and are not removed.
	 */
	public static boolean isWritable(File file)
	{
		boolean isExisting = file.exists();
		FileOutputStream output = null;
		try
		{
			File parent = file.getParentFile();
			if (!parent.exists())
			{
				parent.mkdirs();
			}
			output = new FileOutputStream(file, true);
		}
		catch (FileNotFoundException e)
		{
			return false;
		}
		try
		{
			output.close();
		}
		catch (IOException e)
		{
			// ignored
		}
		boolean result = file.canWrite();
		if (!isExisting)
		{
			file.delete();
		}
		return result;
	}

	/**
	 * An existing path succeeds only if it is a directory. Otherwise plain mkdirs is tried first,
	 * and only on failure is the document-tree route used, which also creates intermediate
	 * folders.
	 */
	public static boolean createDirectory(Context context, File file) {
		if (file.exists()) {
			return file.isDirectory();
		}
		if (file.mkdirs()) {
			return true;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			DocumentFile documentFile = findDocumentFile(context, file, true, true);
			return documentFile != null && documentFile.e();
		}
		return false;
	}
}
