/*
 * Serves as the home screen: it shows a page in an embedded WebView, sends every button tap to one
 * click handler, and routes those taps to the map, gallery, save, share and info screens. onCreate
 * opens the LocationDBAdapter once and onDestroy closes it, so every database call in between
 * relies on that open state. onResume calls initUI each time the screen returns. That recomputes
 * whether a saved map location or a matching photo exists and syncs the two toggle buttons with
 * the values kept in SharedPreferences. The toggle state lives only in those preferences, and the
 * buttons just mirror it.
 */
package com.meldarel.findmycar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.Set;

public class MainActivity extends Activity implements View.OnClickListener {
	
	private ImageButton btnViewMap;
	private ImageButton btnViewPhoto;
	private ImageButton btnSave;
	private ImageButton btnShare;
	private ImageButton btnGPS;
	private ImageButton btnPhoto;
	private ImageButton btnHelp;
	private ImageButton btnCompany;
	
	private AdView adView;

	/**
	 * Set by initUI on each resume; onClick reads them to choose between opening a screen and
	 * showing an empty-data alert, so they can lag behind changes made while this screen stays in
	 * front.
	 */
	private boolean existMap;
	private boolean existPhoto;
	
	/**
	 * Opened in onCreate and closed in onDestroy; every query from this class runs between those
	 * two calls.
	 */
	private LocationDBAdapter locationDBAdapter;
	private Set<String> paths;
	
	private SharedPreferences syspref;
	/**
	 * Created once and reused by both setters; each put is followed by commit, so the value is
	 * written before the button state is changed.
	 */
	private SharedPreferences.Editor sysprefedit;
	
	private WebView webview;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        webview = (WebView)findViewById(R.id.wv_myhome);
		// Routing navigation through WebClient keeps link taps inside this view, except links
		// whose URL starts with app.
		webview.setWebViewClient(new WebClient());
		WebSettings set = webview.getSettings();
		set.setJavaScriptEnabled(true);
		set.setBuiltInZoomControls(true);
		set.setSupportZoom(true);
		
		webview.loadUrl("http://www.appvendor.example/kor/appbiz/findmycar/findmycar.html");

        btnViewMap=(ImageButton)findViewById(R.id.viewmap);
        btnViewPhoto=(ImageButton)findViewById(R.id.viewphoto);
        
        btnSave=(ImageButton)findViewById(R.id.save);
        btnShare=(ImageButton)findViewById(R.id.share);
        
        btnGPS=(ImageButton)findViewById(R.id.gps);
        btnPhoto=(ImageButton)findViewById(R.id.photo);
        
        btnHelp=(ImageButton)findViewById(R.id.help);
        btnCompany=(ImageButton)findViewById(R.id.company);
        
        btnViewMap.setOnClickListener(this);
        btnViewPhoto.setOnClickListener(this);
        
        btnSave.setOnClickListener(this);
        btnShare.setOnClickListener(this);
        
        btnGPS.setOnClickListener(this);
        btnPhoto.setOnClickListener(this);
        
        btnHelp.setOnClickListener(this);
        btnCompany.setOnClickListener(this);
        
        // These views have no fields; onClick sends their ids to showInfoDlg or showHelpDlg.
        findViewById(R.id.infoparking).setOnClickListener(this);
        findViewById(R.id.infomyloc).setOnClickListener(this);
        
        findViewById(R.id.infosetting).setOnClickListener(this);
        
        findViewById(R.id.infohelp).setOnClickListener(this);

        // initUI and the toggle cases in onClick use the same key names and the same default of
        // true; changing one place without the others splits their view of the setting.
        syspref = this.getSharedPreferences("SYS_Pref", MODE_PRIVATE);
        sysprefedit = syspref.edit();
        
        locationDBAdapter=new LocationDBAdapter(this);
        
        // Must run before onResume, since initUI queries the adapter right away.
        locationDBAdapter.open();
    }
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Runs on every return to this screen, so data saved by other activities is reflected in
		// existMap, existPhoto and the toggles.
		initUI();
	}
	
	@Override
	public void onDestroy()
	{
		locationDBAdapter.close();
		
		super.onDestroy();
	}
	
	public void initUI()
	{
		//Map
		int mapcount = locationDBAdapter.getMapCount();
		
		if(mapcount>0)
			existMap = true;
		else
			existMap = false;
		
		existPhoto = isExistPhoto();
		
		// A missing key reads as true, so both methods count as switched on until the user turns
		// one off.
		boolean gps = syspref.getBoolean("preference_method_gps", true);
		boolean photo = syspref.getBoolean("preference_method_photo", true);
		
		setGPSBtnByValue(gps);
		setPhotoBtnByValue(photo);
	}
	
	public void setGPSmethod(boolean onoff)
	{
		sysprefedit.putBoolean("preference_method_gps", onoff);
		sysprefedit.commit();
	}
	
	public void setPhotomethod(boolean onoff)
	{
		sysprefedit.putBoolean("preference_method_photo", onoff);
		sysprefedit.commit();
	}
	
	public void setGPSBtnByValue(boolean onoff)
	{
		btnGPS.setSelected(onoff);
	}
	
	public void setPhotoBtnByValue(boolean onoff)
	{
		btnPhoto.setSelected(onoff);
	}

	private void viewMapList(){

		Intent intent = new Intent(this, GoogleMapActivity.class);
		startActivity(intent);
		
	}
	
	private void makeStart()
	{
    	Intent intent = new Intent(this, TransparentActivity.class);
    	// Passes a manual flag of true to TransparentActivity.
    	intent.putExtra("manual", true);
    	
    	startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		long id;
		LocationInfo locinfo;
		Intent intent;
		switch(v.getId())
		{
		case R.id.viewmap:
			if(existMap)
			{
				// Loads the newest map entry by id and hands it to the map screen as the locinfo
				// extra.
				id = locationDBAdapter.getLatestMapLocationID();
				locinfo = locationDBAdapter.getLocationInfo(id);
			
				intent = new Intent(this, GoogleMapActivity.class);
			
				intent.putExtra("locinfo", locinfo);
	
				startActivity(intent);
			}
			else
			{
				(new AlertDialog.Builder(this)).setMessage(R.string.no_data_map).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
					}}).show();
			}
			
			break;
		// All three ids share one dialog builder, which picks the title colour, title and message
		// by id.
		case R.id.infoparking:
		case R.id.infomyloc:
		case R.id.infosetting:
			showInfoDlg(v.getId());
			break;
		case R.id.viewphoto:
			if(existPhoto)
			{
				intent = new Intent(this, ImageGalleryActivity.class);
				
				startActivity(intent);
			}
			else
			{
				(new AlertDialog.Builder(this)).setMessage(R.string.no_data_photo).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton) {
					}}).show();
			}
			break;
		case R.id.save:
			makeStart();
			break;
		case R.id.share:
			intent = new Intent(this, MyLocationActivity.class);
			startActivity(intent);
			
			break;
		case R.id.gps:
			// Reads the stored value rather than the button state, flips it, saves it, then
			// mirrors it on the button; for example, a stored true becomes false and the button is
			// deselected.
			final boolean gps = syspref.getBoolean("preference_method_gps", true);
			setGPSmethod(!gps);
			setGPSBtnByValue(!gps);
			break;
		case R.id.photo:
			final boolean photo = syspref.getBoolean("preference_method_photo", true);
			setPhotomethod(!photo);
			setPhotoBtnByValue(!photo);
			break;
		case R.id.help:
			// Opens the page in whatever app handles ACTION_VIEW, not in the embedded WebView.
			Intent intentb = new Intent(Intent.ACTION_VIEW);
			Uri uriUrl = Uri.parse("http://www.appvendor.example/kor/appbiz/findmycar/adpage.html");
			intentb.setData(uriUrl);
			startActivity(intentb);
			
			break;
		case R.id.infohelp:
			showHelpDlg(v.getId());
			break;
		case R.id.company:
			Intent intentc = new Intent(Intent.ACTION_VIEW);
			Uri uriUrlc = Uri.parse("http://www.appvendor.example/kor/appbiz/findmycar/company.html");
			intentc.setData(uriUrlc);
			startActivity(intentc);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Inflates a custom title view, then colours and labels it by the clicked id and sets a plain
	 * message. For infohelp, the message gets the app version appended on a new line. An unknown
	 * id leaves the title as inflated and sets no message.
	 */
	void showInfoDlg(int id)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		View mViewDialogTitle;
		LayoutInflater mInflater1 = (LayoutInflater) getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		
		mViewDialogTitle = mInflater1.inflate( R.layout.alert_dialog_title,null);
	
		TextView title = (TextView)mViewDialogTitle.findViewById(R.id.dlgtitle);
		
		switch(id)
		{
		case R.id.infoparking:
			title.setBackgroundColor(0xffe94638);
			title.setText(R.string.dlg_title_parking);
			alt_bld.setMessage(R.string.dlg_content_parking);
			break;
		case R.id.infomyloc:
			title.setBackgroundColor(0xff21a197);
			title.setText(R.string.dlg_title_myloc);
			alt_bld.setMessage(R.string.dlg_content_myloc);
			break;
		case R.id.infosetting:
			title.setBackgroundColor(0xff3962ad);
			title.setText(R.string.dlg_title_setting);
			alt_bld.setMessage(R.string.dlg_content_setting);
			break;
		case R.id.infohelp:
			title.setBackgroundColor(0xffe73176);
			title.setText(R.string.dlg_title_help);
			
			String content = getString(R.string.dlg_content_help);
			content += "\nApp Ver " + getSWVersion();
			
			alt_bld.setMessage(content);
			break;
		default:
			break;
		}
		
		alt_bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int id) {
			}})
			.setCustomTitle(mViewDialogTitle)
			.create().show();
	}
	
	/**
	 * Unlike showInfoDlg, puts the help text and the version into separate TextViews of a custom
	 * content layout. Only infohelp fills them; any other id shows both layouts unchanged.
	 */
	void showHelpDlg(int id)
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		
		LayoutInflater mInflater1 = (LayoutInflater) getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
		
		View mViewDialogTitle = mInflater1.inflate( R.layout.alert_dialog_title,null);
		TextView title = (TextView)mViewDialogTitle.findViewById(R.id.dlgtitle);
		
		View mViewDialogContent = mInflater1.inflate( R.layout.alert_dialog_content_version,null);
		TextView content = (TextView)mViewDialogContent.findViewById(R.id.txtcontent);
		TextView version = (TextView)mViewDialogContent.findViewById(R.id.txtversion);
		
		
		switch(id)
		{
		case R.id.infohelp:
			title.setBackgroundColor(0xffe73176);
			title.setText(R.string.dlg_title_help);
			content.setText(R.string.dlg_content_help);
			version.setText("\nVersion " + getSWVersion());
			
			break;
		default:
			break;
		}
		
		alt_bld.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

			public void onClick(DialogInterface dialog, int id) {
			}})
			.setCustomTitle(mViewDialogTitle)
			.setView(mViewDialogContent)
			.create().show();
	}
	
	/**
	 * Scans all external images, newest _ID first, and stops at the first one whose file path
	 * contains FindMyCar and whose display name is not null. Returns false when the query yields
	 * no cursor or no rows.
	 */
	public boolean isExistPhoto() {
		
		boolean ret = false;
		String photoPath;
		
		String[] proj = {MediaStore.Images.ImageColumns._ID,
						  MediaStore.Images.ImageColumns.DATA,
						  MediaStore.Images.ImageColumns.DISPLAY_NAME};
		
		int[] idx = new int[proj.length];
		ContentResolver resolver = getContentResolver();
		String sortOrderDESC = MediaStore.Images.ImageColumns._ID + " COLLATE LOCALIZED DESC";

		Cursor cursor = MediaStore.Images.Media.query(resolver,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, null, null, sortOrderDESC);

		if(cursor == null)
			return false;
		
		if (cursor.moveToFirst()) {
			// Column indexes are looked up once, after a first row is known to exist.
			idx[1] = cursor.getColumnIndex(proj[1]);
			idx[2] = cursor.getColumnIndex(proj[2]);

			// any image stored under a FindMyCar path counts
			do {
				photoPath = cursor.getString(idx[1]);
				String displayName = cursor.getString(idx[2]);
				
				if(photoPath != null && photoPath.contains("FindMyCar") && (displayName!=null))
				{
					ret = true;
					break;
				}
			} while (cursor.moveToNext());
		}
		// Reached on both the match and no-match paths, since break only leaves the loop.
		cursor.close();
		
		return ret;
	}
	
	/**
	 * Reads the versionName of this app's own package from PackageManager.
	 */
	private String getSWVersion(){
		PackageInfo pi = null;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return pi.versionName;
	}

	/**
	 * Links whose URL starts with app open the ad page in an external viewer; all other links load
	 * in this same WebView.
	 */
	class WebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if(url.startsWith("app")){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uriUrl = Uri.parse("http://www.appvendor.example/kor/appbiz/findmycar/adpage.html");
				intent.setData(uriUrl);
				startActivity(intent);
		    }
			else{
				view.loadUrl(url);
			}
			return true;	// keeps navigation inside this WebView instead of handing it to the browser
			} 
	}

	
}
