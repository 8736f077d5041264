/*
 * Reads contact data through a ContentResolver. loadContact and findContactByEmail each find a
 * contact row, take its name, an email and a photo id, and pass that id to loadPhoto, which
 * decodes the stored image into a Bitmap. Each returns a ContactInfo holding the three values, or
 * null when the query yields no row.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

public class ContactUtils {

    public static final String[] PHOTO_PROJECTION = new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO };

    /**
     * Swallows any exception from the query or from decoding and returns null, so a missing or
     * undecodable photo yields a contact without a picture.
     */
    public static Bitmap loadPhoto(int photoId, ContentResolver contentResolver){
        Cursor cursor = null;
        Bitmap bit = null;
        try {
            // The photo id is appended to the data table URI, so the query targets that single
            // data row and reads only its photo column.
            cursor = contentResolver.query(
                    ContentUris.withAppendedId(
                            ContactsContract.Data.CONTENT_URI, photoId),
                    PHOTO_PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final byte[] data = cursor.getBlob(0);
                if (data != null) {
                    bit = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return bit;
    }

    public static ContactInfo loadContact(Uri uri, ContentResolver contentResolver) {
        Cursor cursor = contentResolver
                .query(uri, null, null, null, null);
        String name = null;
        String email = null;
        ContactInfo contact = null;
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            String id = cursor
                    .getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            // The selection is built by concatenating the contact id; every email row of that
            // contact is read and the loop keeps only the last one, leaving email null when there
            // are none.
            Cursor emailCursor = contentResolver.query(
                    ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + id,
                    null, null);
            while (emailCursor != null && emailCursor.moveToNext()) {
                email = emailCursor
                        .getString(emailCursor
                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
            if (emailCursor!=null)
                emailCursor.close();

            // The photo id comes from the contact row itself and is resolved separately by
            // loadPhoto.
            int pid = cursor
                    .getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            Bitmap bit = loadPhoto(pid,contentResolver);
            contact = new ContactInfo(name,email,bit);
        }
        if (cursor!=null)
            cursor.close();
        return contact;
    }

    public static ContactInfo findContactByEmail(String email, ContentResolver contentResolver) {
        // The email is passed as a bound argument instead of being concatenated; only the first
        // matching row is used, and the returned contact keeps the caller's email string rather
        // than the stored one.
        Cursor cursor = contentResolver
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.DATA + " =?",
                        new String[] { email }, null);
        String name = null;
        ContactInfo contact = null;
        if (cursor != null && cursor.moveToFirst()) {
            name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));

            int pid = cursor
                    .getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            Bitmap bit = loadPhoto(pid,contentResolver);
            contact = new ContactInfo(name, email, bit);
        }

        if (cursor!=null)
            cursor.close();
        return contact;
    }

    public static class ContactInfo {

        public final String name;
        public final String email;
        public final Bitmap photo;
        public ContactInfo(String name, String email, Bitmap photo) {
            this.name = name;
            this.email = email;
            this.photo = photo;
        }
    }

}
