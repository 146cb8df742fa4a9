/*
 * Shows one company's detail screen. It fetches the company record for the id passed in the
 * intent, and on success stacks header sections (image pager, title, rating, description, opening
 * hours, promotion board, contacts, address, static map, feedback form, rating button) into
 * mHeaderLayout, which becomes the ListView header above the reviews. The fetched AnucStruct is
 * kept in mDetailStruct, and the share intent, gallery and map launcher read it from there, so
 * they depend on a successful fetch. Reviews are fetched three at a time, and a footer row loads
 * the next page until the reported total is reached. Camera or gallery photos are resized by
 * ImageProcessTask and uploaded, and rating needs an account, which is chosen or logged in before
 * RatingCompanyActivity opens.
 */
package cz.obrirel.firmy;

import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.telsavan.app.AnuActivity;
import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.telsavan.location.AnuLocation;
import cz.obrirel.libmapy.util.MapMath;
import cz.telsavan.os.AnuAsyncTask;
import cz.telsavan.widget.AnuShareActionProvider;
import cz.telsavan.widget.AnuViewPager;
import cz.obrirel.anuc.AnucArray;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountListener;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.SznAuthorizedApplication;
import cz.obrirel.firmy.adapter.ReviewAdapter;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.detail.GalleryItem;
import cz.obrirel.firmy.detail.OpenHours;
import cz.obrirel.firmy.net.AddPhotoTask;
import cz.obrirel.firmy.net.GetCompanyDetailTask;
import cz.obrirel.firmy.net.ListReviewTask;
import cz.obrirel.firmy.net.SendFirmFeedbackTask;
import cz.obrirel.firmy.net.SimpleHttpClient;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.firmy.review.Review;
import cz.obrirel.firmy.utils.ImageProcessTask;
import cz.obrirel.firmy.widget.CustomLinearLayout;
import cz.obrirel.firmy.widget.CustomViewPager;
import cz.obrirel.firmy.widget.DetailMapImageView;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailActivity extends AnuActivity  {
    /**
     * Template filled by getMapImage in this order: centre x and y, pixel width and height, scale,
     * and the z value.
     */
    private static final String DETAIL_MAP_URL = "http://mapserver.mapy.cz/compose?cx=%f&cy=%f&w=%d&h=%d&scale=%f&z=%d";
    private Menu mMenu;
    private double 			mRating;
    private String 			mDesc;
    private String mCompanyName;
    /**
     * Detail record from the last successful fetch. It stays null until then, and while it is null
     * onCreateOptionsMenu keeps the share item hidden.
     */
    private AnucStruct mDetailStruct;
    private ListView 		mList;
    /**
     * Container inflated in onCreate. Each create* method appends its section here, and the first
     * successful fetch attaches it as the ListView header.
     */
    private LinearLayout  	mHeaderLayout;
    private AnuShareActionProvider	mShareProvider;
    private MenuItem 		mSharedTextMemuItem;
    private ImageViewLoader mImageViewLoader;
    private OnContanctItemClickListener mContactItemClickListener;
    private LayoutInflater mLayoutInflater;
    private SznAuthorizedApplication mSznAuthApplication;
    private int[] mMark;
    /**
     * Company id from the "id" intent extra, or -1 when the extra is missing; sendFirmFeedback
     * sends nothing while it is -1.
     */
    private int mId = -1;
    /**
     * Gallery entries read from the detail record. When non-empty, onCreateOptionsMenu shows the
     * take-photo item.
     */
    private GalleryItem[] mGalleryItems = null;
    /**
     * Flags set while createDetail builds the sections and reported together in the page-view
     * stats event at its end.
     */
    private boolean mHasWWW = false;
    private boolean mHasPhone = false;
    private boolean mHasEmail = false;
    private boolean mHasOpeningHours = false;
    private boolean mHasGallery = false;
    private boolean mIsPaid;
    
    
    private AnuViewPager mGallery = null;
    private GalleryAdapter mGalleryAdapter = null;
    private EditText mEmailFeedbackView = null;
    private EditText mTextFeedbackView = null;
    private Button mSendFeadbackBtn = null;
    /**
     * File Uri given to the camera in startCameraForResult and opened again in onActivityResult,
     * because the camera writes the photo to this file.
     */
    private Uri mCameraImageUri = null;
    /**
     * Current account. While it is null, tapping the rating button runs account selection first.
     */
    private SznAccount mSznAccount = null;
    private FirmyApplication mApp = null;
    private ReviewAdapter mReviewAdapter = null;
    private View mMapImageLayout = null;
    private boolean mHasBoard = false;
    private boolean mIsPhoto = false;
    /**
     * Raw "comeFrom" intent extra, parsed as JSON each time a stats event needs it.
     */
    private String mComeFrom;
    
    /**
     * Request codes that let onActivityResult tell the gallery, camera and rating results apart.
     */
    private static final int REQUEST_TAKE_PHOTO_FROM_GALLERY = 100;
    private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 101;
    private static final int REQUEST_RATE_COMPANY = 102;
    /**
     * Number of reviews loaded so far. It is sent as the offset of the next page request and reset
     * to 0 on a full reload.
     */
    private int mReviewOffset = 0;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.detail_fragment_layout);
		mList = (ListView) this.findViewById(R.id.detail_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        mApp = (FirmyApplication) getApplication();
		mSznAccount = mApp.getAccount();
		mLayoutInflater = this.getLayoutInflater();
        
        // init basics
        mHeaderLayout = (LinearLayout)this.getLayoutInflater().inflate(R.layout.company_detail_layout, null); 
		mImageViewLoader = ImageViewLoader.getInstance();
        // The id must be read before readDetail runs, because readDetail sends it with the
        // request.
        mId = this.getIntent().getIntExtra("id", -1);
        mComeFrom = getIntent().getStringExtra("comeFrom");
        mGallery = (AnuViewPager) mHeaderLayout.findViewById(R.id.detailHeaderImage);
        mContactItemClickListener = new OnContanctItemClickListener();

		// readDetail only starts the asynchronous fetch; the header sections are built later in
		// its success callback.
		readDetail();
		checkCameraIntent();
    }
    
    /**
     * May run before or after the detail arrives. createDetail invalidates the menu, so this
     * method runs again and recalculates the share and take-photo visibility from mDetailStruct
     * and mGalleryItems.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.detail_menu, menu);
        mMenu = menu;
        
        mSharedTextMemuItem = menu.findItem(R.id.menu_share);
        mShareProvider = (AnuShareActionProvider) MenuItemCompat.getActionProvider(mSharedTextMemuItem);
        if( mShareProvider != null ){
			mShareProvider.setShowDefaultActivity(false);
			mShareProvider.setShareIntent(getShareIntent());	
			mShareProvider.setOnShareTargetSelectedListener( new AnuShareActionProvider.OnShareTargetSelectedListener() {
				
				@Override
				public boolean onShareTargetSelected(AnuShareActionProvider source, Intent intent) {
					// Logs a share-click event with the id and company name each time a share
					// target is chosen.
					StatsEvent event = FirmyStatsEvent.createEClickShare(mId, mCompanyName);
					SznStats.logEvent(event);
					return false;
				}
			});
        }
        
        // Sharing is offered only once a detail record exists, because the share text is built
        // from it.
        if( mDetailStruct == null ){
        	mSharedTextMemuItem.setVisible(false);
        }else{
        	mSharedTextMemuItem.setVisible(true);
        }
        if(mGalleryItems != null && mGalleryItems.length > 0){
        	mMenu.findItem(R.id.menu_take_photo).setVisible(true);
        } else {
        	mMenu.findItem(R.id.menu_take_photo).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

	/**
	 * Builds the collapsible opening-hours section and returns true only when it was added. A
	 * section is added when the record has either a day list or an info text; with neither, or
	 * with no opening-hours data at all, nothing is added and the method returns false.
	 */
	private boolean createOpenHours( final AnucStruct struct ){
		boolean toReturn = false;
		OpenHours openhours = GetCompanyDetailTask.getOpenHours(struct);
		if( openhours == null ){
		}
		else{
			if( openhours.getDays() == null && openhours.getInfo() == null ){
			}
			else{
				toReturn = true;
				String closed;
				View view = mLayoutInflater.inflate(R.layout.detail_opening, null);
				
				final ViewGroup daysLayout = (ViewGroup) view.findViewById(R.id.detailOpeningDays);
				final TextView todayView = (TextView) view.findViewById(R.id.detailOpeningToday);
				String today;
				if( openhours.getDays() == null ){
					todayView.setText(R.string.txt_openhours);
					today = getResources().getString(R.string.txt_openhours);
				}
				else{
					// currentDay indexes both the day list and the R.array.detail_days names, so
					// the names must follow the same day order as the data.
					int currentDay = openhours.getCurrentDay();
					String days[] = getResources().getStringArray(R.array.detail_days);
					closed = getResources().getString(R.string.txt_closed);
					// An empty string for a day means closed, so the closed text replaces it; for
					// example, a blank entry for today puts the closed text into the today line.
					today = String.format(
									getResources().getString(R.string.detail_opening_today), 
									("".equals(openhours.getDay(currentDay)) ? closed : openhours.getDay(currentDay)));
					int dayCount = openhours.getDays().length;
					todayView.setText(today);
					
					for( int i = 0; i < openhours.getDays().length; i++ ){
						 RelativeLayout day = (RelativeLayout)mLayoutInflater .inflate(R.layout.detail_opening_day, null);
						((TextView)day.findViewById(R.id.detailOpeningDayName)).setText(days[i]);
						 ((TextView)day.findViewById(R.id.detailOpeningDayHours)).setText("".equals(openhours.getDay(i)) ? closed :openhours.getDay(i));
						 if( i == currentDay ){
							 ((TextView)day.findViewById(R.id.detailOpeningDayName)).setTextColor(getResources().getColor(R.color.detail_color_current_day));
							 ((TextView)day.findViewById(R.id.detailOpeningDayHours)).setTextColor(getResources().getColor(R.color.detail_color_current_day));
							 day.setBackgroundColor(getResources().getColor(R.color.detail_color_current_day_background));
						 }
						 daysLayout.addView(day);
						 // Dividers go only between rows: with 7 days, a divider follows each of
						 // rows 0 to 5 and none follows row 6.
						 if( i < dayCount - 1 ) mLayoutInflater.inflate(R.layout.detail_opening_day_divider,daysLayout);
					}
				}
				if( openhours.getInfo() != null && openhours.getInfo().length() > 0 ){
					// The info row comes after the day rows, so it needs its own divider only when
					// day rows were added above it.
					if( openhours.getDays() != null ) mLayoutInflater.inflate(R.layout.detail_opening_day_divider,daysLayout);
					RelativeLayout day = (RelativeLayout)mLayoutInflater.inflate(R.layout.detail_opening_day, null);
					((TextView)day.findViewById(R.id.detailOpeningDayName)).setText(openhours.getInfo());
					((TextView)day.findViewById(R.id.detailOpeningDayHours)).setVisibility(View.GONE);
					daysLayout.addView(day);
				}
				
				// When collapsed, the title shows today's hours; when expanded, it shows the
				// generic title. The today text is kept here so the collapse can restore it.
				final String todayCopy = today;
				view.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if( daysLayout.getVisibility() == View.VISIBLE ){
												daysLayout.setVisibility(View.GONE);
												todayView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow, 0);
												todayView.setText(todayCopy);
											}
											else{
												daysLayout.setVisibility(View.VISIBLE);
												todayView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow_up, 0);
												todayView.setText(R.string.txt_openhours);
											}
										}
				});
				mHeaderLayout.addView(view);
			}
		}
		return toReturn;
	}
	/*
	 * create add firm info layout
	 * 
	 */
	private boolean createCompanyFeedback(){
		// Reuses the opening-hours layout as a collapsible shell: its days container holds the
		// feedback form, and its today text becomes the section title.
		View view = mLayoutInflater.inflate(R.layout.detail_opening, null);
		final ViewGroup feadbackView = (ViewGroup) view.findViewById(R.id.detailOpeningDays);
		final TextView titleView = (TextView) view.findViewById(R.id.detailOpeningToday);
		titleView.setText(getString(R.string.txt_add_firm_info));
		LinearLayout ll = (LinearLayout) mLayoutInflater.inflate(R.layout.company_feedback_layout,null);
		feadbackView.addView(ll);
		
		view.findViewById(R.id.detailOpening).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if( feadbackView.getVisibility() == View.VISIBLE ){						
					// The toggle is posted to the view's message queue, so the visibility and
					// arrow change run after the current click has finished.
					feadbackView.post(new Runnable() {
						
						@Override
						public void run() {
							feadbackView.setVisibility(View.GONE);
							titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow, 0);
						}
					});
				}
				else{							
					feadbackView.post(new Runnable() {
						
						@Override
						public void run() {
							feadbackView.setVisibility(View.VISIBLE);
							titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow_up, 0);
						}
					});
				}
			}
		});
		
		mSendFeadbackBtn = (Button) view.findViewById(R.id.send_firm_feedback);
		// Starts disabled. The text watcher below enables it only while the message text is
		// non-empty.
		mSendFeadbackBtn.setEnabled(false);
		mSendFeadbackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendFirmFeedback();
			}
		});
		
		mEmailFeedbackView = (EditText) view.findViewById(R.id.email_address_feedback);
		SznAccount account = ((FirmyApplication)getApplication()).getAccount();
		// When an account is present, its toString() value prefills the email field, which stays
		// editable.
		if( account != null ) mEmailFeedbackView.setText(account.toString());
		mTextFeedbackView = (EditText) view.findViewById(R.id.text_feedback);
		mTextFeedbackView.setHint(getString(R.string.txt_change_info));
		mTextFeedbackView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if( s.length() == 0 ) mSendFeadbackBtn.setEnabled(false);
				else mSendFeadbackBtn.setEnabled(true);
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				
			}
		});
		// The section is appended at the moment of this call, so its place in the header follows
		// the call order in createDetail.
		mHeaderLayout.addView(view);
		CustomLinearLayout layout = (CustomLinearLayout) view.findViewById(R.id.detailOpening);
		layout.setOnSizeChangedListener(new CustomLinearLayout.OnSizeChangedListener() {
			
			@Override
			public void onSizeChanged(int w, int h, int oldw, int oldh) {
				
			}
		});
		return true;
	}
	/**
	 * 
	 * @param title specific title
	 * @param list list of contacts 
	 * @param type one of web, email.. see ContactItemType
	 */
	private void createContacts( String title, String[] list, ContactItemType type ){
		// The first entry fills the main row. With two or more entries, the rest go into an
		// expandable list that the arrow toggles.
		View view = mLayoutInflater.inflate(R.layout.detail_contact_layout,null);
		ViewGroup moreCtLayout = null;
		// With a single entry moreCtLayout stays null. The loop below then does not run, and the
		// arrow handler checks for null.
		if( list.length > 1 ) moreCtLayout = (ViewGroup) view.findViewById(R.id.detail_more_contacts_layout);
		TextView titleVidew = (TextView) view.findViewById(R.id.detail_contact_title_type);
		titleVidew.setText(title);
		TextView mainContact = (TextView)view.findViewById(R.id.detail_contact_title);
		mainContact.setText(list[0]);
		// The type tag tells the shared click listener whether to dial, send mail or open a link
		// with the tapped view's text.
		mainContact.setTag(type);
		mainContact.setOnClickListener(mContactItemClickListener);
		for( int i = 1; i < list.length; i++ ){
			LinearLayout item = (LinearLayout)mLayoutInflater.inflate(R.layout.detail_contact_item_layout,null);
			TextView textView = ((TextView)item.findViewById(R.id.detail_contact_item_title));
			textView.setText(list[i]);
			textView.setTag(type);
			// Extra entries get ids 1, 2, and so on, matching their position in the list.
			textView.setId(i);
			textView.setOnClickListener(mContactItemClickListener);
			moreCtLayout.addView(item);
		}
		
		final TextView arrow = (TextView)view.findViewById(R.id.detail_contact_arrow);
		// With one entry the arrow icon is removed, and a click on it does nothing because
		// ctLayout is null.
		if( list.length < 2 ) arrow.setCompoundDrawables(null, null, null, null);
		final ViewGroup ctLayout = moreCtLayout;
		arrow.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if( ctLayout != null ){
												if( ctLayout.getVisibility() == View.VISIBLE ){
													ctLayout.setVisibility(View.GONE);
													arrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow, 0);
												}
												else{
													ctLayout.setVisibility(View.VISIBLE);
													arrow.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_detail_arrow_up, 0);
												}
											}
										}
				});
		mHeaderLayout.addView(view);
	}
	
	/**
	 * Starts the asynchronous fetch with the company id and the image size from getParams_2.
	 * Success builds the screen; failure shows the error overlay, whose retry button calls this
	 * method again.
	 */
	public void readDetail() {
		GetCompanyDetailTask task = new GetCompanyDetailTask();
		task.setOnGetDetailListener(new GetCompanyDetailTask.OnGetDetailListener() {
			
			@Override
			public void onGetDetailSuccess(AnucStruct result) {
				// The header is attached before setAdapter, because older Android ListView
				// versions reject addHeaderView once an adapter is set.
				mList.addHeaderView(mHeaderLayout);
                // An empty adapter lets the header show at once. createDetail then calls
                // loadReviews(true), which drops this adapter and creates a new one when the first
                // page of reviews arrives.
                mReviewAdapter = new ReviewAdapter(CompanyDetailActivity.this,0,new LinkedList<Review>());
                mReviewAdapter.setOnReviewClickListener(new ReviewAdapter.OnReviewClickListener() {
					
					@Override
					public void onShareReviewClick(Review item) {
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						// The shared text is the reviewer's first name, a fixed phrase, then the
						// review text.
						sendIntent.putExtra(Intent.EXTRA_TEXT, item.firstName + " napsal: " + item.text);
						sendIntent.setType("text/plain");
						startActivity(sendIntent);						
					}

					@Override
					public void onLikeClick(View v, Review review) {
						v.setEnabled(false);						
					}
				});
                mList.setAdapter(mReviewAdapter);
                mList.setVisibility(View.VISIBLE);
				progressHide();
                // mDetailStruct must be set before createDetail, because createGallery and later
                // callbacks read the field rather than the argument.
                mDetailStruct = result;
                createDetail(result);
			}
			
			@Override
			public void onGetDetailFail() {
				showAllert();
			}
		});
		HashMap<String,Object> version = new HashMap<String, Object>();
		version.put("version", "1.0");
		task.executeMethod(version, mId, getParams_2());
	}
	
	@SuppressLint("NewApi")
	private Object getParams_2(){
		HashMap<String,Object> params = new HashMap<String, Object>();
		int width = (int) getResources().getDisplayMetrics().widthPixels;
		int height = (int) (width / 3.0 * 2.0);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		width = size.x;
		height = (int) (width / 3.0 * 2.0);
		
		params.put("width", width);
		params.put("height", height);
		return params;
	}
	
	
	private void createDetail(AnucStruct struct){
		
		// createGallery reads mDetailStruct, so this relies on readDetail having stored the record
		// first.
		createGallery();
		// Invalidating the menu makes onCreateOptionsMenu run again now that mDetailStruct and
		// mGalleryItems are set.
		supportInvalidateOptionsMenu();
        supportInvalidateOptionsMenu();

        boolean useTitleAlternative = struct.getBoolean("title_use_alternative", false);
        String titleAlternative = struct.getString("title_alternative",null);
        String title = struct.getString("title",null);
        String titleAddition = struct.getString("title_addition",null);
		String subTitle = null;
		mCompanyName = null;
		// When title_use_alternative is set, the name is the alternative title alone. Otherwise a
		// non-empty alternative becomes the name and title plus title_addition becomes the
		// subtitle, and with no alternative the name is title plus title_addition. For example,
		// title "A", addition " B" and no alternative give the name "A B" and no subtitle.
		if( useTitleAlternative == true ){
			mCompanyName = titleAlternative;
		}
		else{
			if( titleAlternative != null && titleAlternative.length() > 0 ){
				mCompanyName = titleAlternative;
				subTitle = title;
				if( subTitle != null && titleAddition != null )subTitle += titleAddition;
			}
			else{
				mCompanyName = title;
				if( mCompanyName != null && titleAddition != null ) mCompanyName +=titleAddition;
			}
		}
		if( mCompanyName != null ) //just in case
			((TextView)mHeaderLayout.findViewById(R.id.detail_title)).setText(mCompanyName);
		// The share intent set in onCreateOptionsMenu had no name or record yet, so it is rebuilt
		// with them here.
		if( mShareProvider != null && mSharedTextMemuItem != null ) mShareProvider.setShareIntent(getShareIntent());
        if( subTitle != null && subTitle.length() > 0 ){
        	((TextView)mHeaderLayout.findViewById(R.id.detail_subtitle)).setText(subTitle);
        	((TextView)mHeaderLayout.findViewById(R.id.detail_subtitle)).setVisibility(View.VISIBLE);
        }
        else
        	((TextView)mHeaderLayout.findViewById(R.id.detail_subtitle)).setVisibility(View.GONE);
        // A missing "stars" key shows zero stars; only a value of exactly -1 hides the rating bar.
        mRating = struct.containsKey("stars") ? struct.getDouble("stars") : 0;
        if( mRating != -1 ){
        	((RatingBar) mHeaderLayout.findViewById(R.id.detail_ratingbar)).setRating((float)mRating);
        	mHeaderLayout.findViewById(R.id.detail_ratingbar).setVisibility(View.VISIBLE);
        }
        else{
        	mHeaderLayout.findViewById(R.id.detail_ratingbar).setVisibility(View.GONE);
        }

        mDesc = GetCompanyDetailTask.getString(struct,"description");
        if( mDesc != null ) ((TextView)mHeaderLayout.findViewById(R.id.detail_desc)).setText(mDesc);
        
        // Sections are appended in call order, so the order of these calls is the on-screen order
        // from top to bottom.
        mHasOpeningHours = createOpenHours(struct);        
        
        View board = createActionBoard(struct);
        if( board != null ) mHeaderLayout.addView(board);
        
        String[] phones = GetCompanyDetailTask.getPhones( struct, "phones_obj");
        if( phones != null && phones.length > 0 ) {
        	createContacts("Telefon", phones, ContactItemType.CIT_PHONE );
        	mHasPhone = true;
        }
        
        String[] emails = GetCompanyDetailTask.getEmails( struct, "emails_obj");
        if( emails != null && emails.length > 0 )  {
        	createContacts("Email", emails, ContactItemType.CIT_EMAIL );
        	mHasEmail = true;
        }
        
        String web = GetCompanyDetailTask.getString(struct,"url_visible");
        // The single visible URL is wrapped in a one-element array so it can go through
        // createContacts. A missing or empty URL adds no web row.
        String[] webs = web != null && web.length() > 0 ? new String[]{web}: null;
        if( webs != null && webs.length > 0 )  {
        	createContacts("Web", webs, ContactItemType.CIT_WEB);
        	mHasWWW = true;
        }
        String street = GetCompanyDetailTask.getString(struct,"addr_street");
        String house = GetCompanyDetailTask.getString(struct,"addr_house_num");
        String city = GetCompanyDetailTask.getString(struct,"addr_city");
        String zip = GetCompanyDetailTask.getString(struct,"addr_zip");
        
        // Each address line joins its non-empty parts with one space, so street "S" and house "12"
        // give "S 12". Missing parts are skipped without leaving stray spaces, and city with zip
        // forms the second line the same way.
        String tmp1 = "";
        if( street != null && street.length() > 0 ){
        	tmp1 += street;
        }if( house != null && house.length() > 0 ){
        	if( tmp1.length() > 0 ) tmp1 +=" ";
        	tmp1 += house;
        }
        
        String tmp2 = "";
        if( city != null && city.length() > 0 ){
        	tmp2 += city;
        }if( zip != null && zip.length() > 0 ){
        	if( tmp2.length() > 0 ) tmp2 +=" "; 
        	tmp2 += zip;
        }
        
        // The address section is always added, even when both lines come out empty.
        createAddress(tmp1, tmp2);
        
        AnuLocation location = GetCompanyDetailTask.getGpsPosition(struct);
        
        /*create map image*/
        mMapImageLayout  = mLayoutInflater.inflate(R.layout.detail_address_image_layout, null);
        DetailMapImageView imageView = ((DetailMapImageView)mMapImageLayout.findViewById(R.id.detail_address_image));
        // The map logo and balloon overlays appear only after an image has been set on the view,
        // so they never sit on the loading placeholder.
        imageView.setOnSetImageDrawable(new DetailMapImageView.OnSetImageDrawableListener() {
			
			@Override
			public void onSetImageDrawable() {
				mMapImageLayout.findViewById(R.id.detail_map_logo_image).setVisibility(View.VISIBLE);
				mMapImageLayout.findViewById(R.id.detail_map_baloon_image).setVisibility(View.VISIBLE);
			}
		});
        imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startMapActivity();
			}
		});
        // Without a GPS position no map is requested, but the map layout is still added below.
        if( location != null ){
	        int[] is = new int[]{location.getVSX(), location.getVSY()};
	        
	        getMapImage( location, imageView );
        }
        mHeaderLayout.addView(mMapImageLayout);
        

        // These run after the contact and map sections, so the feedback form and the rating button
        // sit at the bottom of the header. loadReviews(true) resets paging and fetches the first
        // page.
        createCompanyFeedback();
		loadReviewHeader();
		loadReviews(true);
        
        // These values are used only for the stats event below.
        AnucArray array = struct.getArray("photos_premise_url", null) ;
        mIsPhoto = array != null && array.getLength() > 0;
        mHasBoard = struct.getBoolean("has_board",false);
        mIsPaid = struct.getBoolean("is_paid", false);
        AnucArray premises = struct.getArray("premises_id", null);
        boolean hasBranches = premises != null ? premises.getLength() > 0 : false;
        
        JSONObject comeFromJson = null;
        // If mComeFrom is not valid JSON, the exception is caught and the event gets a null
        // origin.
        try {
			comeFromJson = new JSONObject(mComeFrom);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        StatsEvent event = FirmyStatsEvent.createPvDetailStatsEvent("detail", mId, mCompanyName, "", 0, mHasPhone, mHasWWW, mHasEmail, mHasOpeningHours, mHasGallery, mHasBoard, mIsPhoto, mIsPaid, (float)mRating, comeFromJson, hasBranches);
		SznStats.logEvent(event);
	}
	
	private void reateActionBoard(){
		
	}
	
	/**
	 * Adds the two-line address block; either line may be empty text.
	 */
	private void createAddress(String string1, String string2){
		View view = mLayoutInflater.inflate(R.layout.detail_address_layout,null);
		((TextView)view.findViewById(R.id.detail_address_1)).setText(string1);
		((TextView)view.findViewById(R.id.detail_address_2)).setText(string2);
		mHeaderLayout.addView(view);
	}
        
	/**
	 * download image
	 * @param location
	 * @param imageView
	 */
	@SuppressLint("NewApi")
	private void getMapImage( AnuLocation location, ImageView imageView ){
		HashMap<String,Object> params = new HashMap<String, Object>();
		int width = (int) getResources().getDisplayMetrics().widthPixels;
		int height = (int) (width / 3.0 * 2.0);
		
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		size.x = display.getWidth();
		size.y = display.getHeight();
		width = size.x;
		height = (int) (width / 3.0 * 2.0);
		
		// Setting the height before the load reserves the final box, for example 720 pixels for a
		// 1080-pixel width.
		imageView.getLayoutParams().height = height;
		params.put("width", width);
		params.put("height", height);
		HashMap<String,Object> version = new HashMap<String, Object>();
		version.put("version", "1.0");
		// Locale.US keeps a decimal point in the coordinates and the scale; in a locale that uses
		// a decimal comma, %f would put commas into the query. Longitude fills cx and latitude
		// fills cy, followed by width, height, scale 1.0 and 15 for z.
		String url = String.format( Locale.US, DETAIL_MAP_URL, location.getLongitude(), location.getLatitude(),width, height, 1.0, 15);
		// The grey balloon drawable is shown until the download completes.
		mImageViewLoader.loadImageAtUrl(url, imageView, R.drawable.balonek_sedy_long );
		
		
	}
	
	private void loadMapImage( ByteBuffer buffer, String key, ImageView imageView ){
		mImageViewLoader.loadImageFromRawData(key,buffer.array(), imageView, R.drawable.balonek_sedy_long );
	}
	
	private void startMapActivity(){
		// The map page-view event is logged on every tap, but the map opens only when both stored
		// coordinates are non-zero. A missing coordinate defaults to 0 and so prevents it.
		StatsEvent event = FirmyStatsEvent.createPvMapStatsEvent(mId,mCompanyName);
		SznStats.logEvent(event);
    	double lat = mDetailStruct.getDouble("gps_latitude", 0);
    	double lon = mDetailStruct.getDouble("gps_longitude", 0);
    	if( lon != 0 && lat != 0 ){
    		MapMath.wgs2pp(lat, lon);
	        Intent intent = new Intent(this, MapActivity.class);
	        Bundle bundle = new Bundle();
			bundle.putDouble("x", lat);
			bundle.putDouble("y", lon);
			bundle.putInt("id", mId);
			intent.putExtras(bundle);
	        startActivity(intent);
    	}
	}
	
	private void loadGallery(){
		View view  = mLayoutInflater.inflate(R.layout.detail_gallery_layout,null);
		
		GalleryItem[] items = GetCompanyDetailTask.getGalleryItem(mDetailStruct);
		int[] ids = new int[]{R.id.detail_gallery_image_1, R.id.detail_gallery_image_2, R.id.detail_gallery_image_3,};
		if( items != null ){
			for( int i = 0; i < items.length && i < 3; i++ ){
				ImageView imageView = (ImageView)view.findViewById(ids[i]);
				imageView.setVisibility(View.VISIBLE);
				mImageViewLoader.loadImageAtUrl(items[i].mThumbUrl, imageView, 0);
			}
			
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
		String photosStr = getResources().getQuantityString(R.plurals.photo_count,items.length,items.length);
		((TextView)view.findViewById(R.id.detail_gallery_count_text)).setText(photosStr);
		mHeaderLayout.addView(view);
	}
	
	/**
	 * GalleryActivity receives the detail record's source data and the index of the tapped page.
	 */
	private void startGallery( int currentItem, List<String> urls){
		Bundle bundle = new Bundle();
		bundle.putSerializable("gallery", mDetailStruct.getSourceData());
		bundle.putInt("index", currentItem);   
		Intent intent = new Intent(this, GalleryActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Replaces the loading spinner with an error message and a retry button. Retry restores the
	 * spinner, hides the message and runs readDetail again.
	 */
	private void showAllert(){
		findViewById(R.id.overlayProgressBar).setVisibility(View.GONE);
		findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.overlayProgressRetry).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				findViewById(R.id.overlayProgressBar).setVisibility(View.VISIBLE);
				TextView text = (TextView) findViewById(R.id.overlayProgressMessage);
				text.setText(getString(R.string.txt_detail_fail));
				findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.GONE);
				readDetail();
			}
		});
	}
	
	private void openLink(String link) {
		Intent webIntent = new Intent(Intent.ACTION_VIEW);
		webIntent.setData(Uri.parse(link));
		startActivity(webIntent);
	}

	/**
	 * Does something only when some activity handles ACTION_DIAL; otherwise the tap is ignored.
	 * ACTION_DIAL only fills in the number in the dialer and needs no call permission.
	 */
	private void call(String phoneNumber) {
		PackageManager manager = getPackageManager();
		Intent dialer = new Intent(Intent.ACTION_DIAL);
		List<ResolveInfo> infos = manager.queryIntentActivities( dialer, PackageManager.MATCH_DEFAULT_ONLY);
		if( infos.size() != 0 ){
			String uri = "tel:" + phoneNumber;
			Intent callIntent = new Intent();
			callIntent.setAction( Intent.ACTION_DIAL );
			callIntent.setData(Uri.parse(uri));
			startActivity(callIntent);
		}
	}
	
	private void sendEmail( String email ){
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// EXTRA_EMAIL expects an array of addresses, so the single address is wrapped in one.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email });

		startActivity(emailIntent);
	}
	

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private static String SZN_SERVICE_ID = "firmy";
	@Override
	protected void onStart() {
		super.onStart();
		// The stats session opened here is closed in onStop, so the pair covers the time the
		// screen is visible.
		SznStats.onStart(this, "YOUR_STATS_APP_ID", null, WebAnalyticsDefines.getConfig());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		SznStats.onStop(this);
	}
	
	
	/**
	 * Stored as the tag on each contact view by createContacts and switched on in
	 * OnContanctItemClickListener.
	 */
	public enum ContactItemType{
		CIT_EMAIL,
		CIT_WEB,
		CIT_PHONE
	};
	
	private void progressHide(){
		findViewById(R.id.read_detail_progress).setVisibility(View.GONE);
	}

	/**
	 * Builds the promotion board from the board_* keys. It returns null when both the description
	 * and the image URL are empty, and the caller then adds nothing.
	 */
	private View createActionBoard( final AnucStruct struct ){
		String boardImage = null;
		if( struct.containsKey("board_url") ) boardImage = struct.getString("board_url");
		String boardDesc = null;
		if( struct.containsKey("board_description") ) boardDesc = struct.getString("board_description");
		String boardValidation = null;
		if( struct.containsKey("board_valid_until") ) boardValidation = struct.getString("board_valid_until");
		SimpleDateFormat valid  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if( boardValidation != null ) try {
			Date dateUntil = valid.parse(boardValidation);
			
			// Remaining time in days as a float, split into whole days and leftover hours. For
			// example, 1.5 days ahead gives days 1 and hours (int)(0.5 * 24) = 12, so the text is
			// the days phrase, " a ", then the hours phrase; 0.25 days gives days 0, so only the
			// hours phrase appears.
			float dd = ((float) dateUntil.getTime() - System.currentTimeMillis()) / 86400000f;
			int days = (int)dd;
			int hours = (int)((dd - days) * 24);
			String tday = getResources().getQuantityString(R.plurals.plural_days,days,days);
			String thours = getResources().getQuantityString(R.plurals.plural_hours,hours,hours);
			boardValidation = "";
			if( days != 0 ) boardValidation += String.format("Vyprší za %s", tday);
			if( hours != 0 ){
				if( boardValidation.length() == 0 ){
					boardValidation += String.format("Vyprší za %s", thours);
				}
				else{
					boardValidation += String.format(" a %s", thours);
				}
			}
			
		} catch (ParseException e) {
		}
		
		View boardLayout = null;
		if( (boardDesc != null && boardDesc.length() > 0 ) || (boardImage != null && boardImage.length() > 0 ) ){
			boardLayout = this.getLayoutInflater().inflate(R.layout.detail_akce_layout, null);
			((TextView)boardLayout.findViewById(R.id.akce_subtitle)).setText(boardValidation);
			((TextView)boardLayout.findViewById(R.id.akce_description)).setText(boardDesc);
			
			ImageView imageView = ((ImageView)boardLayout.findViewById(R.id.akce_image));
			mImageViewLoader.loadImageAtUrl(boardImage, imageView, 0);
		}
		
		return boardLayout;
	}
	
	private void createGallery(){
        // The URL list puts the main image first and then each thumbnail, so pager page i shows
        // URL i.
        mGalleryItems = GetCompanyDetailTask.getGalleryItem(mDetailStruct);
        String url = GetCompanyDetailTask.getString(mDetailStruct,"mainImgUrl");
        final List<String> urls = new ArrayList<String>();
        if( url != null ) urls.add(url);
        if(mGalleryItems != null && mGalleryItems.length > 0 ){
        	for( int i = 0; i < mGalleryItems.length; i++ ){
        		urls.add(mGalleryItems[i].mThumbUrl);
        	}
        }
        
        if(urls.size() > 0 ){
        	
        	final CustomViewPager gallery = (CustomViewPager) mHeaderLayout.findViewById(R.id.detailHeaderImage);
        	gallery.setVisibility(View.VISIBLE);
        	// The adapter starts with one empty bitmap slot per URL, and HeaderImageDownloader
        	// fills the slots as images arrive.
        	mGalleryAdapter = new GalleryAdapter(this,new Bitmap[urls.size()]);
        	HeaderImageDownloader imageDownloader = new HeaderImageDownloader(mGalleryAdapter);
        	imageDownloader.executeAnu(urls.toArray());
    		gallery.setPagerAdapter(mGalleryAdapter);
    		gallery.setOnClickListener(new CustomViewPager.ViewPagerOnClickListener() {
				
				@Override
				public void onItemClick(int item) {
					// Tapping a page opens GalleryActivity at that page's index.
					startGallery(item, urls);
				}
			});
        }else{
        	// With no images at all, a placeholder button opens the same take-photo popup as the
        	// action-bar item.
        	View button = mHeaderLayout.findViewById(R.id.detailHeaderNoImage);
        	button.setVisibility(View.VISIBLE);
        	button.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			createPopupMenu(R.id.detailHeaderNoImage);
        		}
        	});
        }
	}
	
	/**
	 * The subject is the company name when known. The body is added only once the record exists
	 * and is formatted from the name, the "address" value (empty if missing) and the id.
	 */
	private Intent getShareIntent(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		if( mCompanyName != null ){
			intent.putExtra(Intent.EXTRA_SUBJECT, mCompanyName);
		}
		if( mDetailStruct != null ){
			String address = mDetailStruct.getString("address","");
			String tmp = String.format( getString(R.string.txt_firm_shared_text), mCompanyName, address, mId);
			intent.putExtra(Intent.EXTRA_TEXT,tmp );
		}
		return intent;
	}
	
	
	/**
	 * Downloads the URLs in order on a background thread and publishes each decoded bitmap with
	 * its position. The adapter is held through a weak reference so it can be garbage-collected
	 * while downloads are still running.
	 */
	private class HeaderImageDownloader extends AnuAsyncTask<Object, ImageHolder, Void>{
		private WeakReference<GalleryAdapter> mGalleryAdapter; 
		public HeaderImageDownloader( GalleryAdapter galleryAdapter ) {
			mGalleryAdapter = new WeakReference<GalleryAdapter>(galleryAdapter);
		}
		@Override
		protected Void doInBackground(Object... imageUrls) {
			SimpleHttpClient client = new SimpleHttpClient();
			try{
				int i = 0;
				for( Object url : imageUrls ){
					// A failed decode publishes nothing but still advances i, so later images keep
					// their own slots; if the second of three fails, only slots 0 and 2 are
					// filled.
					Bitmap image = BitmapFactory.decodeStream(client.get((String)url));
					if( image != null ){
						ImageHolder imageHolder = new ImageHolder();
						imageHolder.index = i;
						imageHolder.image = image;
						publishProgress(imageHolder);
					}
					i++;
				}
			}catch( OutOfMemoryError e ){
			}
			return null;
		}
		@Override
		protected void onProgressUpdate(ImageHolder... images) {
			// If the adapter has already been collected, the bitmap is dropped.
			GalleryAdapter adapter = mGalleryAdapter.get();
			if( adapter != null ){
				adapter.setPhoto(images[0].index, images[0].image);
			}
		}
	}
	
	/**
	 * Pairs a bitmap with its slot index so both travel through publishProgress.
	 */
	private static class ImageHolder{
		Bitmap image;
		int index;
	}
	
	/**
	 * Sends only when the id is known, the form views exist and the message text is non-empty; the
	 * email may be empty.
	 */
	private void sendFirmFeedback(){ 
		if( mId != -1 && mEmailFeedbackView != null && mTextFeedbackView != null ){			
			String email = mEmailFeedbackView.getText().toString();
			String text = mTextFeedbackView.getText().toString();
			if( text.length() == 0 ) return;
			sendFirmFeedback(mId, email, text);
		}
	}
	
	/**
	 * Shows a dialog that cannot be cancelled and is closed only by its positive button.
	 */
	private void showMessageDialog( String text, String positiveBtn, String negativeBtn ){
		final Dialog dlg = new Dialog(getLayoutInflater().getContext());
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide dialog title
		dlg.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_full_holo_light);//Set background
		dlg.setContentView(R.layout.custom_dialog_layout);
		dlg.setCancelable(false);
		TextView view = (TextView) dlg.findViewById(R.id.dialog_title);
		view.setText(text);
		Button btn = (Button)dlg.findViewById(R.id.dialog_positive_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				
			}
		});
		dlg.show();
	}
	
	/**
	 * Shows a blocking progress dialog, then sends. Success clears both fields, shows a thank-you
	 * message and logs an update event; failure shows a generic error. Both paths dismiss the
	 * progress dialog first.
	 */
	private void sendFirmFeedback( final int id, String email, String text ){
		SendFirmFeedbackTask task = new SendFirmFeedbackTask();		
		final Dialog dlg = createProgressDialog(getString(R.string.txt_send_feedback));		
		task.setSendFirmFeedbackListener(new SendFirmFeedbackTask.OnSendFirmFeedbackListener() {
			
			@Override
			public void onSendFeedbackSuccess() {
				mEmailFeedbackView.setText("");
				mTextFeedbackView.setText("");
				dlg.dismiss();
				showMessageDialog(getString(R.string.txt_thanks_for_feedback), null, null);
				StatsEvent event = FirmyStatsEvent.createEUpdateCompanyData(mId, mCompanyName);
				SznStats.logEvent(event);
			}
			
			@Override
			public void onSendFeedbackFail(int responseCode) {
				dlg.dismiss();
				showMessageDialog(getString(R.string.txt_error_something_wrong), null, null);
			}
		});
		dlg.show();
		HashMap<String,Object> version = new HashMap<String, Object>();
		version.put("version", "1.0");
		task.executeMethod(version, mId, email, text);
	}
	
	private void checkCameraIntent(){
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
	}
	
	private int isCallable( Intent intent ){
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size();
	}
	
	private Intent[] getIntents(){
		List<Intent> intentsList = new ArrayList<Intent>();
		Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(cameraIntent, 0);
		for (ResolveInfo res : listCam) {
		    Intent finalIntent = new Intent(cameraIntent);
		    finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		    intentsList.add(finalIntent);
		}
		
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		List<ResolveInfo> listGall = getPackageManager().queryIntentActivities(galleryIntent, 0);
		for (ResolveInfo res : listGall) {
		    Intent finalIntent = new Intent(galleryIntent);
		    finalIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
		    intentsList.add(finalIntent);
		}
		
		Intent[] intents = new Intent[intentsList.size()];
		return intentsList.toArray(intents);
	}
	
	/**
	 * Up navigation finishes this activity, and the take-photo item opens the camera or gallery
	 * popup.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean toReturn = false;
		switch( item.getItemId() ){
		case android.R.id.home:
			finish();
			toReturn = true;
			break;
		case R.id.menu_take_photo:
			toReturn = createPopupMenu(R.id.menu_take_photo);
			break;
		default:
			break;
		}
		return toReturn;
	}
	
	/**
	 * Anchors the popup to the view whose id equals menuId: the action-bar item's view for the
	 * menu item, or the placeholder button when there is no image. The choices start the camera or
	 * the gallery for a result.
	 */
	private boolean createPopupMenu( int menuId ){
		View menuItemView = findViewById(menuId); // SAME ID AS MENU ID
		PopupMenu popupMenu = new PopupMenu(this, menuItemView);
		popupMenu.inflate(R.menu.take_photo_menu);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				boolean toReturn = true;
				switch( item.getItemId() ){
				case android.R.id.home:
					finish();
					break;
				case R.id.menu_camera_photo:
					startCameraForResult();
					break;
				case R.id.menu_gallery_photo:
					startGalleryForResult();
					break;
				default:
					toReturn = false;
				}
				return toReturn;
			}
		});
		popupMenu.show();
		return true;
	}
	
	private void startCameraForResult(){
		Intent  cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera saves to pic.jpg in external storage through EXTRA_OUTPUT. onActivityResult
        // reads that file through mCameraImageUri, not through the result intent.
        File file = new File(Environment.getExternalStorageDirectory(),
        "pic.jpg");
        mCameraImageUri = Uri.fromFile(file);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
        cameraIntent.putExtra("return-data", false);
		startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO_FROM_CAMERA);
	}
	
	private void startGalleryForResult(){
		Intent galleryIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(galleryIntent,REQUEST_TAKE_PHOTO_FROM_GALLERY);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch( requestCode ){
		case REQUEST_TAKE_PHOTO_FROM_GALLERY:
			// A gallery pick needs a data Uri; a cancelled pick or a missing Uri is ignored.
			if (resultCode == RESULT_OK && data != null && data.getData() != null){
				InputStream inputStream = null;
				try{
					inputStream = getContentResolver().openInputStream(data.getData());
				}catch( Exception e ){
					showMessageDialog(getString(R.string.txt_error_something_wrong), null, null);
					break;
				}
				Dialog dlg = createProgressDialog(getString(R.string.txt_send_firm_photo));
				resizePhoto(inputStream, dlg);
			}
			break;
		case REQUEST_TAKE_PHOTO_FROM_CAMERA:
			if (resultCode == RESULT_OK){				
				// Only a Uri set by startCameraForResult is read.
				if( mCameraImageUri != null ){
					InputStream inputStream = null;
					try{
						inputStream = getContentResolver().openInputStream(mCameraImageUri);
					}catch( Exception e ){
						showMessageDialog(getString(R.string.txt_error_something_wrong), null, null);
						break;
					}
					Dialog dlg = createProgressDialog(getString(R.string.txt_send_firm_photo));
					resizePhoto(inputStream, dlg);
				}
			}
			break;
		case REQUEST_RATE_COMPANY:
			if( resultCode == RESULT_OK ){
				loadReviews(true);
			}
			break;
		default:
				break;
		}
	}
	
	/**
	 * Accepts either processed bytes or a raw stream. A stream is read fully through getBytes, and
	 * a read failure leaves binary null, in which case no upload task runs.
	 */
	private void sendPhoto( final Object data, final Dialog dlg ){
		AddPhotoTask task = new AddPhotoTask();
		byte[] binary = null;
		if( data instanceof byte[]) {
			binary = (byte[]) data;
			binary = (byte[])binary;
		} else if( data instanceof InputStream ){
			try {
				binary = getBytes((InputStream)data);
			} catch (Exception e) {
			}
		}
		
		task.setSendAppFeedbackListener(new AddPhotoTask.OnAddPhotoListener() {
			
			@Override
			public void onAddPhotoSuccess() {
				// Each outcome dismisses the progress dialog opened in onActivityResult before
				// showing its message.
				dlg.dismiss();
				StatsEvent event = FirmyStatsEvent.createEPhotoAdded(mId, mCompanyName);
				SznStats.logEvent(event);
				showMessageDialog(getString(R.string.txt_thanks_for_photo), null, null);
			}
			
			@Override
			public void onAddPhotoFail(int responseCode) {
				dlg.dismiss();
				showMessageDialog(getString(R.string.txt_error_something_wrong), null, null);
			}
		});
		if( binary != null ){
			HashMap<String,Object> version = new HashMap<String, Object>();
			version.put("version", "1.0");
			task.executeMethod(version, mId, binary);
		}
	}
	
	/**
	 * Copies the stream into memory in 1024-byte chunks until read returns -1; an empty stream
	 * gives a zero-length array. The stream is not closed here.
	 */
	public byte[] getBytes(InputStream inputStream) throws IOException {
	    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
	    int bufferSize = 1024;
	    byte[] buffer = new byte[bufferSize];

	    int len = 0;
	    while ((len = inputStream.read(buffer)) != -1) {
	        byteBuffer.write(buffer, 0, len);
	    }
	    return byteBuffer.toByteArray();
	}
	
	/**
	 * Builds a dialog without a title that cannot be cancelled, but does not show it; callers show
	 * it and dismiss it in their result callbacks.
	 */
	private Dialog createProgressDialog(String text){
		final Dialog dlg = new Dialog(this);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE); //Hide dialog title
		dlg.getWindow().getDecorView().setBackgroundResource(R.drawable.dialog_full_holo_light);//Set background
		dlg.setContentView(R.layout.progress_dialog_layout);
		dlg.setCancelable(false);
		TextView view = (TextView) dlg.findViewById(R.id.progress_message);
		view.setText(text);
		return dlg;
	}
	
	public static File createFile(Context context) {
		File outputFile;
		File outputDir = context.getCacheDir();
		outputFile = null;
		try {
			outputFile = File.createTempFile("temp","jpg", outputDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outputFile;
	}
	/**
	 * Shows the progress dialog and processes the stream in ImageProcessTask. The processed image
	 * goes to sendPhoto, which keeps the dialog open until the upload finishes; a processing
	 * failure dismisses it.
	 */
	private void resizePhoto( InputStream inputStream, final Dialog dlg ){

		ImageProcessTask imageProcessTask = new ImageProcessTask(this,new ImageProcessTask.ImageProcessTaskCallback(){
			@Override
			public  void onImageProcessTaskFinish(ImageProcessTask.DataContainer dataContainer) {
				sendPhoto( dataContainer.image, dlg );
			}
			@Override
			public void onImageProcessTaskFail() {
				dlg.dismiss();
			}
		});
		dlg.show();
		imageProcessTask.setRatioOriginal2Preview(5);
		imageProcessTask.setSizeAndAspect( 1920, 1.5 );
		imageProcessTask.execute(inputStream);
	}

	/**
	 * Started for a result with REQUEST_RATE_COMPANY, so that a successful rating makes
	 * onActivityResult reload the reviews.
	 */
	public void startRatingCompanyActivity(){
		Intent intent = new Intent(this, RatingCompanyActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("id",mId);
		bundle.putString("name",mCompanyName);
		intent.putExtras(bundle);
		startActivityForResult(intent,REQUEST_RATE_COMPANY);
	}
	
	/**
	 * Stores the account in the field and in the application so later taps skip selection, then
	 * continues to the rating screen.
	 */
	private void onAccountObtained(SznAccount account) {
		mSznAccount = account;
		mApp.saveAccount(account);
		startRatingCompanyActivity();
	}

    private class AccountSelectionListener implements SznAccountListener {

		@Override
		public void onAccountSelected(SznAccount account) {
            AccountManager amgr = AccountManager.get(CompanyDetailActivity.this);
            // An account with a stored password is used directly. Otherwise a login starts with
            // this same listener, so onAccountLoggedIn completes the flow.
            String passwd = amgr.getPassword(account);
            if (passwd != null) {
                onAccountObtained(account);
            } else {
                SznAuthorizationUtils.logInAccount(CompanyDetailActivity.this, account, "firmy", this, 0);
            }
        }

		@Override
		public void onAccountCreated(SznAccount account) {
            onAccountObtained(account);
		}

		@Override
		public void onCancel() {
			// Cancelling account selection closes the whole detail screen.
			finish();
		}

		@Override
		public void onAccountLoggedIn(SznAccount account) {
            onAccountObtained(account);
		}
    }

	/**
	 * Adds the rating button to the header. Without an account, account selection runs first; with
	 * one, the rating screen opens directly.
	 */
	private void loadReviewHeader(){

		View vv = getLayoutInflater().inflate(R.layout.detail_add_review_header_layout, null );
		vv.findViewById(R.id.detail_rating_firm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if( mSznAccount == null ){
					SznAuthorizationUtils.selectAccount(CompanyDetailActivity.this, SZN_SERVICE_ID, new AccountSelectionListener());
				}else
					startRatingCompanyActivity();
			}
		});

        mHeaderLayout.addView(vv);
	}
	
	/**
	 * Loads one page of three reviews from mReviewOffset. When reload is true, paging is reset and
	 * the list is cleared first; otherwise the footer spinner is shown while the next page loads.
	 */
	public void loadReviews( boolean reload ){
		if( reload ){
        	mReviewOffset = 0;
    		removeFooterView();
    		mList.setAdapter(null);
    		// Detaching the adapter makes the success callback create a fresh one instead of
    		// appending to old rows.
    		mReviewAdapter = null;
        }else{
        	// The flag keeps the spinner from being shown twice; both callbacks clear it and
        	// restore the label.
        	if( !mNextResultLoading ){
        		mNextResultLoading  = true;
        		showNextResultProgress();
        	}
        }
		ListReviewTask task = new ListReviewTask();
		task.setOnGetReviewList(new ListReviewTask.OnGetReviewListListener() {

			@Override
			public void onGetReviewSuccess(List<Review> reviews,
					int totalmatches) {
			   mList.clearAnimation();
               // Example with 7 matches: the first page brings the offset to 3 and the footer is
               // added; the second brings it to 6 and the footer stays; the third brings it to 7,
               // equal to the total, so the footer is removed.
               mReviewOffset += reviews.size();
               if( reviews.size() > 0 ){
            	   if( mFoorerView == null && totalmatches > mReviewOffset ){
   					generateFooterView();
   				}else{
   					if( totalmatches == mReviewOffset ){
   						removeFooterView();
   					}
   				}
   				// The first non-empty page creates the adapter; later pages are appended to it and
   				// the list is refreshed.
   				if( mReviewAdapter == null )
            	{
   					mReviewAdapter = new ReviewAdapter(CompanyDetailActivity.this,0,reviews);
   					mList.setAdapter(mReviewAdapter);
            	}
   				else{
   					for (int index = 0; index < reviews.size(); index++) {
   						mReviewAdapter.add(reviews.get(index));						
   					}
   					mReviewAdapter.notifyDataSetChanged();	   				
            	}
               }
			   if( mNextResultLoading ){					
					mNextResultLoading = false;
					hideNextResultProgress();
				}
			}

			@Override
			public void onGetCategoriesFail() {				
			   if( mNextResultLoading ){					
					mNextResultLoading = false;
					hideNextResultProgress();
				}
			}
		});
		
		HashMap<String, Object> version = new HashMap<String, Object>();
        version.put("version", "1.0");
        
        // Requests 3 reviews starting at the current offset.
        task.executeMethod(version,mId,mReviewOffset,3);
	}
	
	/**
	 * Footer row; it is non-null only while attached, which lets loadReviews know whether one
	 * already exists.
	 */
	private View mFoorerView = null;
	private View mNextResultLabel = null;
	private View mNextResultProgress = null;
	private boolean mNextResultLoading = false;
	/**
	 * Adds the "next results" footer, whose click loads the next page.
	 */
	private void generateFooterView(){

		mFoorerView = (ViewGroup) getLayoutInflater().inflate(R.layout.search_list_footer, null);
		mList.addFooterView(mFoorerView);
		mNextResultProgress = (ProgressBar)(mFoorerView.findViewById(R.id.nextSearchResult_progress));
		mNextResultLabel = (TextView)(mFoorerView.findViewById(R.id.nextSearchResult));
		((TextView)mNextResultLabel).setText(getString(R.string.txt_next_result));
		((TextView)mNextResultLabel).setTextColor(Color.BLACK);
		((TextView)mNextResultLabel).setTypeface(Typeface.DEFAULT);
		mFoorerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadReviews( false );
			}
		});
	}
	private void showNextResultProgress(){
		if( mNextResultProgress != null && mNextResultLabel != null ){
			mNextResultLabel.setVisibility(View.GONE);
			mNextResultProgress.setVisibility(View.VISIBLE);			
		}
	}
	private void hideNextResultProgress(){
		if( mNextResultProgress != null && mNextResultLabel != null ){
			mNextResultProgress.setVisibility(View.GONE);
			mNextResultLabel.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Clearing the field lets generateFooterView add a fresh footer after a reload.
	 */
	private void removeFooterView(){
		if( mList != null && mFoorerView != null ){
			mList.removeFooterView(mFoorerView);
			mFoorerView = null;
		}
	}
	
	/**
	 * Reads the type tag set by createContacts, logs the matching click event, then acts on the
	 * text of the tapped view.
	 */
	private class OnContanctItemClickListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			TextView textView = (TextView) v;
			ContactItemType type = (ContactItemType) v.getTag();
			switch( type ){
				case CIT_EMAIL:
					StatsEvent eClickEmail = FirmyStatsEvent.createEClickEmailStatsEvent(mId, mCompanyName);
					SznStats.logEvent(eClickEmail);
					sendEmail(textView.getText().toString());
					break;
				case CIT_PHONE:
					StatsEvent eClickPhone = FirmyStatsEvent.createEClickPhoneStatsEvent(mId, mCompanyName);
					SznStats.logEvent(eClickPhone);
					call(textView.getText().toString());
					break;
				case CIT_WEB:
					// The web click event also carries the parsed origin, or null when mComeFrom
					// is not valid JSON.
					JSONObject comeFrom = null;
			        try {
						comeFrom = new JSONObject(mComeFrom);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					StatsEvent eClickWWW = FirmyStatsEvent.createEClickWWWStatsEvent("companyUrl", mId, mCompanyName, textView.getText().toString(), comeFrom);
					SznStats.logEvent(eClickWWW);
					openLink(textView.getText().toString());
					break;
				default:
					break;
				
			}
			
		}
	}
}
