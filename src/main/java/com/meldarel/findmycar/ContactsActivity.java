/*
 * Lets the user collect contacts picked from the phone's contacts, tick some, and return them to
 * the calling activity as a parcelable list under the extra "contacts". The list is loaded from
 * shared preferences as a JSON array in onCreate and written back in onDestroy. ContactAdapter
 * edits this same ArrayList instance. A data-set observer re-evaluates the add form after every
 * adapter notification, keeping its visibility in step with the list size.
 */
package com.meldarel.findmycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Shared with ContactAdapter, which removes entries and sets checked flags on it in place.
	 */
	ArrayList<ContactItem> contactsList = new ArrayList<ContactItem>();
	private ContactAdapter contactAdapter;
	
	RelativeLayout addform;
	ListView list;
	
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		
		contactAdapter = new ContactAdapter(this, R.layout.contactitem, contactsList);	
		contactAdapter.registerDataSetObserver(new DataSetObserver(){
			@Override
			public void onChanged() {
				super.onChanged();				
				updateAddForm();
			}
		});
		
		// Must be assigned before loadContacts, whose notifyDataSetChanged calls reach
		// updateAddForm through the observer registered above.
		addform = (RelativeLayout)findViewById(R.id.relativeEmpty);
		list = (ListView)findViewById(R.id.contacts_listView);
		
		Button btnOpenContacts = (Button) findViewById(R.id.btnOpenContacts);
		Button btnSendAll = (Button) findViewById(R.id.btnSendAll);
		Button btnSend = (Button) findViewById(R.id.btnSend);
		Button btnSendSelected = (Button) findViewById(R.id.btnSendSelected);
		
		btnOpenContacts.setOnClickListener(this);
		btnSendAll.setOnClickListener(this);
		btnSend.setOnClickListener(this);
		btnSendSelected.setOnClickListener(this);
		
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		list.setAdapter(this.contactAdapter);
		
		//Load contacts from preference
		loadContacts(contactsList);
	}

	@Override
	protected void onDestroy() {
		
		// Stores the list as it stands when the activity is destroyed, including after finish()
		// from one of the send buttons.
		saveContacts(contactsList);
		
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		case R.id.btnOpenContacts:
			
		    // ACTION_PICK on the phone content URI returns one phone data row, read in
		    // onActivityResult; request code 0 is not checked there.
		    Intent intent = new Intent(Intent.ACTION_PICK);
		    intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
		    startActivityForResult(intent, 0);
		    	
			break;
		case R.id.btnSendAll:
			
			// The whole list, ticked or not, is returned.
			if(contactsList.size() > 0){
				
				Intent i = new Intent();
				i.putParcelableArrayListExtra("contacts", contactsList);
				setResult(RESULT_OK, i);
				finish();
			}
			else {//show msgbox
				showDlg(v.getId());				
			}
			break;
		case R.id.btnSend:
			
			// Returns an empty list as the result, whatever items are ticked.
			Intent i = new Intent();
			ArrayList<ContactItem> checkedList = new ArrayList<ContactItem>();
			i.putParcelableArrayListExtra("contacts", checkedList);
			setResult(RESULT_OK, i);
			finish();
			
			break;
		case R.id.btnSendSelected:
			
			// Only ticked items are copied, each rebuilt from its name and phone, so the returned
			// entries are new objects rather than the adapter's.
			int selectedCount = 0;
			checkedList = new ArrayList<ContactItem>();
			for(ContactItem c : contactsList){
				if(c.checked == 1){
					checkedList.add(new ContactItem(c.name,c.phone));
					selectedCount++;
				}
			}
			if(selectedCount > 0){
				i = new Intent();
				i.putParcelableArrayListExtra("contacts", checkedList);
				setResult(RESULT_OK, i);
				finish();
			}
			else		
				showDlg(v.getId());
			
			break;
		}
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
	    if (resultCode == RESULT_OK) {
	    		    	
	    	// The projection has just DISPLAY_NAME and NUMBER, so column 0 is the name and column
	    	// 1 the number.
	    	Cursor cursor = getContentResolver().query(data.getData(),
	    			new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
	    	cursor.moveToFirst();
	    	
	    	ContactItem contact = new ContactItem(cursor.getString(0),cursor.getString(1));
	    	
	    	// A picked number already in the list, compared as a string ignoring case, is not
	    	// added again, and nothing is shown to the user.
	    	boolean existedNumber = false;
			for(ContactItem c : contactsList)
				if(c.phone.equalsIgnoreCase(contact.phone)){
					existedNumber = true;					
					break;
				}
			if(!existedNumber){
				contactsList.add(contact);
				contactAdapter.notifyDataSetChanged();
			}
	      
	      cursor.close();    
	    }
	}

	//load contacts from preference to contact array list
	private void loadContacts(ArrayList<ContactItem> contacts) {
		
		// An empty or missing stored string skips parsing; a JSONException is logged and stops
		// loading, keeping the items already added.
		SharedPreferences syspref = getSharedPreferences(Constants.SYS_PREF, MODE_PRIVATE);		
        
        String data = syspref.getString(Constants.PREFERENCE_CONTACTS, "");
        
        if(!data.equalsIgnoreCase("")){
        	
        	 JSONArray jsonarr;
			try {
				jsonarr = new JSONArray(data);
				
				for(int i=0;i<jsonarr.length();i++){
					
					JSONObject obj = jsonarr.getJSONObject(i); 
					
					// A contact without a name was saved with no "name" key.
					ContactItem readed = new ContactItem(obj.optString("name", null), obj.getString("phone"));
					contacts.add(readed);
					contactAdapter.notifyDataSetChanged();
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
        
        }
	}
	
	//save contacts to preference from contact array list
	private void saveContacts(ArrayList<ContactItem> contacts) {
		
		SharedPreferences syspref = getSharedPreferences(Constants.SYS_PREF, MODE_PRIVATE);
        
        // Each item becomes an object with name and phone keys, and the whole array replaces any
        // previously stored value.
        JSONArray jsonarr = new JSONArray();
        
        for(ContactItem item : contacts){
        	
        	JSONObject obj = new JSONObject();
        	
        	try {
				obj.put("name", item.name);
				obj.put("phone", item.phone);
				
				jsonarr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        	
        }
        
        String data = jsonarr.toString();
        
        SharedPreferences.Editor editor = syspref.edit();
        editor.putString(Constants.PREFERENCE_CONTACTS,data);
        editor.commit();
	}

	private void updateAddForm(){
		// With 4 contacts the form is visible; adding a fifth hides it, and deleting one shows it
		// again.
		boolean show = contactsList.size() < 5;
		addform.setVisibility(show?View.VISIBLE:View.GONE);
	}
	
	void showDlg(int id){

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        
    	LayoutInflater mInflater1 = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mViewDialogTitle = mInflater1.inflate(R.layout.alert_dialog_title, null);
        TextView title = (TextView)mViewDialogTitle.findViewById(R.id.dlgtitle);

        View mViewDialogContent = mInflater1.inflate(R.layout.alert_dialog_content, null);
        TextView content = (TextView)mViewDialogContent.findViewById(R.id.txtcontent);
        content.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

        //Black Title
        title.setBackgroundColor(Color.BLACK);
		// Only the two send buttons set texts here; any other id leaves title and content as
		// inflated from the layouts.
		switch(id){
		
		case R.id.btnSendAll:
	        title.setText(R.string.sendall);
			content.setText(R.string.nocontacts);
			break;
		case R.id.btnSendSelected:
        	title.setText(R.string.sendselected);
			content.setText(R.string.notselected);
			break;
		}
		
        // The OK handler does nothing beyond the dialog's default dismissal.
        alt_bld.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            })
            .setCustomTitle(mViewDialogTitle)
            .setView(mViewDialogContent);
        AlertDialog alert = alt_bld.create();
        alert.show();
	}

}
