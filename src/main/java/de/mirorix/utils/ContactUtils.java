/*
 * Creates a device contact through the contacts provider by building a list of insert operations
 * and applying them as one batch. The first operation creates the raw contact. Every later one
 * comes from dataRow, which links its row to that first insert by back reference, so the order of
 * the list matters.
 */
package de.mirorix.utils;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

public class ContactUtils {

    /**
     * Inserts a new contact in one batch: a raw contact without account plus one data row each
     * for the name, work phone, work fax, email and work address. Null or empty values get no
     * row; the address row holds only the non-empty parts.
     */
    public static void addContact(Context ctx, String name, String phone, String fax, String email,
            String street, String city, String zip) throws RemoteException, OperationApplicationException {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // This must stay at index 0, because dataRow's back reference reads the id of operation 0;
        // any insert placed before it would attach the data rows to the wrong result.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null)
                .build());

        // TextUtils.isEmpty treats null and "" alike, so either one skips the row; the raw contact
        // is still inserted when every value is empty.
        if (!TextUtils.isEmpty(name)) {
            ops.add(dataRow(StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(StructuredName.DISPLAY_NAME, name)
                    .build());
        }
        if (!TextUtils.isEmpty(phone)) {
            ops.add(dataRow(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, phone)
                    .withValue(Phone.TYPE, Phone.TYPE_WORK)
                    .build());
        }
        // The fax shares the phone MIME type; only TYPE_FAX_WORK tells it apart from the phone
        // row.
        if (!TextUtils.isEmpty(fax)) {
            ops.add(dataRow(Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, fax)
                    .withValue(Phone.TYPE, Phone.TYPE_FAX_WORK)
                    .build());
        }
        if (!TextUtils.isEmpty(email)) {
            ops.add(dataRow(Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.ADDRESS, email)
                    .withValue(Email.TYPE, Email.TYPE_WORK)
                    .build());
        }
        // One address row covers all three parts. For example, a set street with a null city and
        // zip gives a work address that holds only STREET.
        if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city) || !TextUtils.isEmpty(zip)) {
            ContentProviderOperation.Builder postal = dataRow(StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK);
            if (!TextUtils.isEmpty(street))
                postal.withValue(StructuredPostal.STREET, street);
            if (!TextUtils.isEmpty(city))
                postal.withValue(StructuredPostal.CITY, city);
            if (!TextUtils.isEmpty(zip))
                postal.withValue(StructuredPostal.POSTCODE, zip);
            ops.add(postal.build());
        }

        // applyBatch runs the operations in list order. Its RemoteException or
        // OperationApplicationException goes straight to the caller, because nothing is caught
        // here.
        ctx.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    /** A data row of the raw contact inserted by operation 0. */
    private static ContentProviderOperation.Builder dataRow(String mimeType) {
        // withValueBackReference fills RAW_CONTACT_ID from the result of operation 0 when the
        // batch runs, since the raw contact id is not known while the list is built.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }
}
