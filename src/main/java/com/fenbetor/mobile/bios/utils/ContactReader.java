/*
 * Reads the device's contacts: for each contact row it runs a second query for the phone rows of
 * that contact's ID and gathers their numbers. It returns one single-entry map per contact, from
 * display name to number list. All column names of the contacts table are logged first. If the
 * contacts query returns null, the list comes back empty.
 */
package com.fenbetor.mobile.bios.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactReader {

    public static List<Map<String,List<String>>> readContracts(Context context){
        List<Map<String,List<String>>> res=new ArrayList<Map<String,List<String>>>();

        ContentResolver cr=context.getContentResolver();
        Cursor cs=cr.query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
        if(cs!=null){
            for(int i=0;i<cs.getColumnCount();i++){
                String cn=cs.getColumnName(i);
                Log.d("readTXT","column name:"+cn);
            }
            while (cs.moveToNext()) {
                // Each contact gets its own one-key map, so two contacts with the same name stay
                // as separate list entries instead of overwriting each other.
                Map<String,List<String>> p=new HashMap<String, List<String>>();
                List<String> ps=new ArrayList<String>();

                int nameFieldColumnIndex = cs.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                String PhoneName=cs.getString(nameFieldColumnIndex);//获取联系人的名字
                String ContactId=cs.getString(cs.getColumnIndex(ContactsContract.Contacts._ID));//获取联系人的ID号
                // One phone query runs per contact, filtered by that contact's ID. A contact with
                // no numbers still gets an entry with an empty list.
                Cursor phoneCursor=cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + ContactId, null, null);
                while(phoneCursor.moveToNext())  //逐条取出该联系人的全部号码
                {	int phoneColumnIndex = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    String strPhoneNumber = phoneCursor.getString(phoneColumnIndex);
                    ps.add(strPhoneNumber);
                }
                // The per-contact cursor is closed before moving to the next contact, so only one
                // phone cursor is open at a time.
                phoneCursor.close();

                p.put(PhoneName,ps);
                res.add(p);

            }
            cs.close();
        }
        return res;
    }


}
