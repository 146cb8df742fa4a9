/*
 * Shows and manages one promotional offer for a premise inside a single frame that holds one of
 * three pre-inflated layouts: the active offer card, the new-offer form or the edit form. The host
 * passes the boards, premise and paying flag through setActionBoards, and only the first board in
 * the list is ever shown, edited or deleted. Publishing or deleting runs an asynchronous network
 * task that needs the account from setUserAccout; after a successful add or edit the host activity
 * is asked to fetch the active board again. Photo picking is started through the host activity,
 * and the image bytes arrive through setImage and are kept for addBoard. The mEditActiveBoard flag
 * is shared state: it decides which form the calendar dialog writes into, whether the new-form
 * publish rule applies and what the back key does.
 */
package cz.obrirel.firmy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.AnucDefines;
import cz.obrirel.firmy.net.actionboard.ActivateBoardTask;
import cz.obrirel.firmy.net.actionboard.AddBoardWithFileTask;
import cz.obrirel.firmy.net.actionboard.DeleteBoardTask;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.widget.CustomCalendarView;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The host must be a UserPremiseActivity, because several handlers cast getActivity() to it.
 */
public class ActionBoardFragment extends Fragment {
    public static interface OnActionBoardListener {
        void onActionBoardAdd();
        void onActionBoardRemove();
        void onActionBoardEdit();
    }

    private View mActiveBoard;
    private View mNewBoard;
    private FrameLayout mLayout;
    private TextView mTitle;
    private TextView mDescription;
    private TextView mValidUntil;
    private TextView mTime;
    private Button mNewPublish;
    private Button mEditPublish;
    private ImageView mImageView;
    private ImageViewLoader mImageViewLoader;
    private Context mContext;
    private List<ActionBoard> mActionBoards;
    private View mEditBoard;
    /**
     * True while the edit form is on screen; set by the edit button and cleared on back, after a
     * successful add or edit, and after a delete.
     */
    private boolean mEditActiveBoard = false;
    private SznAccount mAccount;
    private long mDayOffset = 0;
    /**
     * Image bytes for a new offer; set only through setBitmapImage and sent by addBoard together
     * with the description.
     */
    private byte[] mFile = null;
    private static final int REQUEST_TAKE_PHOTO_FROM_GALLERY = 100;
    private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 101;
    private Uri mCameraImageUri = null;
    /**
     * Date the calendar dialog opens at; it is null until the first edit, back press, delete or
     * dialog confirmation.
     */
    private Calendar mSelectedDate;
    private boolean mIsPaying = false;
    private SearchItem mPremise;
    private int mPremiseId;
    private String mPremiseName;
    private LayoutInflater mLayoutInflater;

    /**
     * Inflates all three child layouts once, wires their listeners and then places the active card
     * or the new form in the frame, depending on whether mActionBoards already holds a board.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        mImageViewLoader = ImageViewLoader.getInstance();

        View view = inflater.inflate(R.layout.actionboard_fragment_layout, null);
        mContext = getActivity();

        View.OnClickListener onEditInWebClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // mPremise is only assigned in setActionBoards, so that method must have run
                // before this button is tapped; a non-positive id opens nothing.
                if (mPremise.mId > 0) {
                    openLink("https://admin.company-directory.example/pobocka-menu/" + String.valueOf(mPremise.mId));
                }
            }
        };
        view.findViewById(R.id.edit_in_web).setOnClickListener(onEditInWebClickListener);

        FrameLayout layout = (FrameLayout)view.findViewById(R.id.actionboard_framelayout);

        mLayout = layout;
        mActiveBoard = inflater.inflate(R.layout.actionboard_active_action_layout, null);
        mEditBoard = inflater.inflate(R.layout.actionboard_edit_action_layout, null);
        mTitle = (TextView)mActiveBoard.findViewById(R.id.akce_title);
        mDescription = (TextView)mActiveBoard.findViewById(R.id.akce_description);
        mValidUntil = (TextView)mActiveBoard.findViewById(R.id.akce_subtitle);
        String tmp = "";
        // The paying flag is read only here, so its value at view-creation time decides whether
        // the not-paying notice stays visible.
        if (mIsPaying) {
            view.findViewById(R.id.actionboar_notpaying_info).setVisibility(View.GONE);
        }

        if (mActionBoards != null && mActionBoards.size() > 0) {
            tmp = expiryText(mActionBoards.get(0));
        }

        mValidUntil.setText(tmp);
        mImageView = (ImageView)mActiveBoard.findViewById(R.id.akce_image);
        mNewBoard = inflater.inflate(R.layout.actionboard_add_action_layout, null);
        mActiveBoard.findViewById(R.id.active_action_layout).setVisibility(View.VISIBLE);
        // Deletion always targets the first board, the same one shown on the card.
        mActiveBoard.findViewById(R.id.active_action_remove).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    deleteBoard(0);
                }
            }
        );

        mActiveBoard.findViewById(R.id.active_action_edit).setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (mActionBoards != null && mActionBoards.size() > 0)
                    {
                        // Setting the flag first makes the calendar dialog write into the edit
                        // form and makes onBackPressed return to the card.
                        mEditActiveBoard = true;
                        ActionBoard activeBoard = mActionBoards.get(0);
                        ((TextView)mEditBoard.findViewById(R.id.edit_action_desc)).setText(activeBoard.description);
                        TextView spinner= (TextView)mEditBoard.findViewById(R.id.actionboard_valid);
                        spinner.setText(getDate(activeBoard.validUntil.getTimeInMillis()));
                        // Seeding mSelectedDate with the board's expiry makes the calendar open on
                        // the current end date instead of today.
                        mSelectedDate = Calendar.getInstance();
                        mSelectedDate.setTimeInMillis(activeBoard.validUntil.getTimeInMillis());
                        layout.removeAllViews();
                        layout.addView(mEditBoard);


                        StatsEvent event = FirmyStatsEvent.createEPromoEditClick(mPremiseId,mPremiseName);
                        SznStats.logEvent(event);
                    }
                }
            }
        );

        mNewPublish = (Button)mNewBoard.findViewById(R.id.board_publish);
        mNewPublish.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    ((UserPremiseActivity)getActivity()).hideSoftKeyboards();
                    addBoard();
                }
            }
        );

        mEditPublish = (Button)mEditBoard.findViewById(R.id.board_publish);
        mEditPublish.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    ((UserPremiseActivity)getActivity()).hideSoftKeyboards();
                    // Edit publish always sends the first board's id, because the edit form can
                    // only be opened from the first board's card.
                    ActionBoard editedBoard = mActionBoards.get(0);
                    activateBoard(editedBoard);
                }
            }
        );

        View button = mNewBoard.findViewById(R.id.detailHeaderNoImage);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPopupMenu(button, R.id.detailHeaderNoImage);

            }
        });

        final TextView spinner= (TextView)mNewBoard.findViewById(R.id.actionboard_valid);
        // The new form starts with today's date; addBoard sends this label's text as the end date
        // unless the calendar replaces it.
        spinner.setText(getActualDate(0));
        spinner.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalendarDlg();
                }
            }
        );

        final TextView sp= (TextView)mEditBoard.findViewById(R.id.actionboard_valid);
        sp.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalendarDlg();
                }
            }
        );

        // If setActionBoards ran before the view existed, its stored list is used here to choose
        // the initial child.
        if (mActionBoards != null && mActionBoards.size() > 0) {
            layout.addView(mActiveBoard);
            ActionBoard board = mActionBoards.get(0);
            mTitle.setText("Aktuální akční nabídka");
            if (board.description != null && board.description.length() > 0) {
                mDescription.setText(board.description);
                mDescription.setVisibility(View.VISIBLE);
            }
            else {
                mDescription.setVisibility(View.GONE);
            }
            mImageViewLoader.loadImageAtUrl(board.url, mImageView, 0);
            mImageView.setVisibility(View.VISIBLE);
        }
        else {
            layout.addView(mNewBoard);
        }

        ((EditText)mNewBoard.findViewById(R.id.edit_action_desc)).addTextChangedListener(
            new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence str, int start, int before, int count) {
                    // A new offer needs both a description and a picked image, so every text
                    // change re-checks both through checkButtonState.
                    checkButtonState(str.toString());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {}
            }

        );

        ((EditText)mEditBoard.findViewById(R.id.edit_action_desc)).addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence str, int start, int before, int count) {
                        // Edits send no image, so only a non-empty description is needed.
                        mEditPublish.setEnabled(str.length() > 0);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void afterTextChanged(Editable s) {}
                }
        );


        return view;
    }

    /**
     * Swaps the frame back to the new-offer form.
     */
    private void showEditBoard(ActionBoard board, FrameLayout root) {
        root.removeAllViews();
        root.addView(mNewBoard);
    }

    /**
     * Stores the premise data and, if the views already exist, rebuilds the frame; premise must
     * not be null because its id and title are read at once.
     */
    public void setActionBoards(List<ActionBoard> list, SearchItem premise, boolean isPaying) {
        mActionBoards = list;
        mPremise = premise;
        mPremiseId = premise.mId;
        mIsPaying = isPaying;
        mPremiseName = premise.mTitile;
        // Before onCreateView both layouts are null, so only the fields are stored and
        // onCreateView applies them later.
        if (mActiveBoard == null && mNewBoard == null) return;

        mLayout.removeAllViews();
        if (mActionBoards != null && mActionBoards.size() > 0) {
            mLayout.addView(mActiveBoard);
            ActionBoard board = mActionBoards.get(0);
            mTitle.setText("Aktuální akční nabídka");
            mValidUntil.setText(expiryText(board));
            if (board.description != null && board.description.length() > 0) {
                mDescription.setText(board.description);
                mDescription.setVisibility(View.VISIBLE);
            }
            else {
                mDescription.setVisibility(View.GONE);
            }
            mImageViewLoader.loadImageAtUrl(board.url, mImageView, 0);
            mImageView.setVisibility(View.VISIBLE);
        }
        else {
            mLayout.addView(mNewBoard);
        }
    }

    public void setUserAccout(SznAccount account) {
        mAccount = account;
    }

    /**
     * Splits secToEnd into whole days and leftover hours, e.g. 200000 s gives 2.3148 days, so 2
     * days and (0.3148*24)=7.55, truncated to 7 hours, joined by " a ". An empty string is
     * returned when both parts are zero, and an hours-only value gets the "Vyprší za" prefix
     * itself.
     */
    private String expiryText(ActionBoard board) {
        // remaining seconds split into whole days and leftover hours
        float dd = board.secToEnd/86400.f;
        int days = (int)(dd);
        int hours = (int)((dd - days)*24);
        String tday = mContext.getResources().getQuantityString(R.plurals.plural_days, days, days);
        String thours = mContext.getResources().getQuantityString(R.plurals.plural_hours, hours, hours);

        String tmp = "";
        if (days != 0) tmp += String.format("Vyprší za %s", tday);
        if (hours != 0)
            if(tmp.length() == 0) tmp+=String.format("Vyprší za %s", thours);
            else tmp+=String.format(" a %s", thours);
        return tmp;
    }

    /**
     * Returns true when it handled the key by leaving the edit form for the active card; otherwise
     * it resets the calendar seed to now and returns false so the caller handles back.
     */
    public boolean onBackPressed() {
        boolean res = false;
        if (mEditActiveBoard) {
            mEditActiveBoard = false;
            mLayout.removeAllViews();
            mLayout.addView(mActiveBoard);
            res = true;
        }
        else mSelectedDate = Calendar.getInstance();


        return res;
    }

    private void addBoard() {
        // Publish stays disabled until a callback fires, which stops repeated submits while the
        // request is running.
        mNewPublish.setEnabled(false);
        AddBoardWithFileTask task = new AddBoardWithFileTask(mContext, mAccount, "firmy");
        task.setAddBoardWthFileTaskListener(new AddBoardWithFileTask.AddBoardWithFileListener() {
            @Override
            public void onAddBoardWithFileSuccess() {
                mEditActiveBoard = false;
                StatsEvent event = FirmyStatsEvent.createEPromoNew(mPremiseId, mPremiseName);
                SznStats.logEvent(event);
                mNewPublish.setEnabled(true);
                ((UserPremiseActivity)getActivity()).getActiveActionBoard(mPremise);
            }

            @Override
            public void onAddBoardWithFileFail(int statusCode) {
                Toast.makeText(mContext, "Nepovedlo se přidat akční nabídku", Toast.LENGTH_LONG).show();
                mNewPublish.setEnabled(true);
            }
        });

        HashMap<String, Object> version = new HashMap<String, Object>();
        version.put("version", "1.0");
        String description = ((TextView)mNewBoard.findViewById(R.id.edit_action_desc)).getText().toString();
        String datefrom = getActualDate(0);
        // The end date is whatever text the label holds, either today's date or the calendar
        // choice, in day.month.year form.
        String dateTo = ((TextView)mNewBoard.findViewById(R.id.actionboard_valid)).getText().toString();
        task.executeMethod(version, mPremiseId, datefrom, dateTo, description, mFile, "image");
    }

    private void deleteBoard(int index) {
        // The board is read before the request, so the list must be non-empty when this runs.
        final ActionBoard board = mActionBoards.get(index);
        DeleteBoardTask task = new DeleteBoardTask(mContext, mAccount, "firmy");
        task.setDeleteBoardTaskListener(new DeleteBoardTask.DeleteBoardWithFileListener() {
            @Override
            public void onDeleteBoardWithFileSuccess() {
                // After a delete, the new form is shown and the calendar seed is reset to now; on
                // failure the card stays as it was.
                mEditActiveBoard = false;
                mLayout.removeAllViews();
                mLayout.addView(mNewBoard);
                mSelectedDate = Calendar.getInstance();

                StatsEvent event = FirmyStatsEvent.createEPromoDeleteClick(mPremiseId, mPremiseName);
                SznStats.logEvent(event);
            }

            @Override
            public void onDeleteBoardWithFileFail(int statusCode) {
                Toast.makeText(mContext, "Nepovedlo se smazat akční nabídku", Toast.LENGTH_LONG).show();
            }
        });

        task.executeMethod(AnucDefines.getApiVersion(), board.id);
    }

    private void activateBoard(final ActionBoard board) {
        // Disabled until the activate callback answers, as in addBoard.
        mEditPublish.setEnabled(false);
        String description = ((TextView)mEditBoard.findViewById(R.id.edit_action_desc)).getText().toString();
        String datefrom = getActualDate(0);
        String dateTo = ((TextView)mEditBoard.findViewById(R.id.actionboard_valid)).getText().toString();

        ActivateBoardTask task = new ActivateBoardTask(mContext, mAccount, "firmy");
        task.setActivateBoardListener(new ActivateBoardTask.ActivateBoardListener() {
            @Override
            public void onActivateBoardSuccess() {
                mEditActiveBoard = false;
                StatsEvent event = FirmyStatsEvent.createEPromoEdited(mPremiseId, mPremiseName, board.id);
                SznStats.logEvent(event);
                mEditPublish.setEnabled(true);
                ((UserPremiseActivity)getActivity()).getActiveActionBoard(mPremise);
            }

            @Override
            public void onActivateBoardFail(int statusCode) {
                Toast.makeText(mContext, "Nepovedlo se upravit akční nabídku", Toast.LENGTH_LONG).show();
                mEditPublish.setEnabled(true);
            }
        });

        // Sends the edited description with today as the start date and the form's label as the
        // end date.
        task.executeMethod(AnucDefines.getApiVersion(), board.id, description, datefrom, dateTo);
    }

    /**
     * Formats today plus the given number of days as day.month.year without zero padding; zero or
     * negative days leave today. Calendar months start at 0, so MONTH 2 prints as 3.
     */
    public static String getActualDate(long days) {
        Calendar c1 = Calendar.getInstance();
        if (days > 0) c1.add(Calendar.DAY_OF_MONTH, (int)days);

        GregorianCalendar gc = new GregorianCalendar(c1.get(Calendar.YEAR),
                                c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));

        String date = String.format("%d.%d.%d",c1.get(Calendar.DAY_OF_MONTH),
                                               c1.get(Calendar.MONTH)+1, c1.get(Calendar.YEAR));
        return date;
    }

    /**
     * Formats a millisecond time like getActualDate; 0 is treated as now instead of the epoch.
     */
    public static String getDate(long time) {
        Calendar c1 = Calendar.getInstance();
        if (time != 0) c1.setTimeInMillis(time);

        GregorianCalendar gc = new GregorianCalendar(c1.get(Calendar.YEAR),
                c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));

        String date = String.format("%d.%d.%d",c1.get(Calendar.DAY_OF_MONTH),
                c1.get(Calendar.MONTH)+1, c1.get(Calendar.YEAR));
        return date;
    }

    /**
     * Opens the camera/gallery menu anchored to the view with the given id; each choice only asks
     * the host activity to start the matching pick, and the method always returns true.
     */
    private boolean createPopupMenu(View root, int id) {
        View menuItemView = root.findViewById(id);
        PopupMenu popupMenu = new PopupMenu(root.getContext(), menuItemView);

        popupMenu.inflate(R.menu.take_photo_menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean res = false;
                switch (item.getItemId()) {
                case R.id.menu_camera_photo:
                    ((UserPremiseActivity)getActivity()).startCameraForResult();
                    res = true;
                    break;
                case R.id.menu_gallery_photo:
                    ((UserPremiseActivity)getActivity()).startGalleryForResult();
                    res = true;
                    break;
                }
                return res;
            }
        });
        popupMenu.show();
        return true;
    }

    /**
     * INVISIBLE keeps the pick button's space in the layout while the progress indicator replaces
     * it.
     */
    public void showImageProgress(boolean show) {
        mNewBoard.findViewById(R.id.image_progress).setVisibility(show ? View.VISIBLE : View.GONE);
        mNewBoard.findViewById(R.id.detailHeaderNoImage).setVisibility(show ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Shows the picked image and reveals a reset button that clears the image and brings the pick
     * button back.
     */
    public void setImage(byte[] image) {
        showImageProgress(false);
        final View btn = (ImageButton)mNewBoard.findViewById(R.id.refresh_photo_btn);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn.setVisibility(View.GONE);
                setBitmapImage(null);
                mNewBoard.findViewById(R.id.detailHeaderNoImage).setVisibility(View.VISIBLE);
            }
        });
        setBitmapImage(image);
    }

    /**
     * Both a new image and a cleared one (null) pass through here, so mFile and the publish state
     * always follow the image on screen. If decoding fails, the bitmap is null and nothing is
     * drawn, but the bytes are still kept.
     */
    private void setBitmapImage(byte[] data) {
        mFile = data;
        ImageView imageView = (ImageView) mNewBoard.findViewById(R.id.akce_image);
        Bitmap bitmap = null;
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            imageView.setVisibility(View.VISIBLE);
        }
        else {
            imageView.setVisibility(View.GONE);
        }

        imageView.setImageBitmap(bitmap);

        // Re-checks publish, since adding or removing the image can change whether a new offer may
        // be sent.
        checkButtonState(((EditText)mNewBoard.findViewById(R.id.edit_action_desc)).getText().toString());
    }

    /**
     * Opens a date picker seeded from mSelectedDate; OK stores the choice and writes it into the
     * edit or new form according to mEditActiveBoard, and closing the dialog any other way changes
     * nothing.
     */
    private void showCalendarDlg() {
		View dialog_layout = mLayoutInflater.inflate(R.layout.calendar_dialog_layout, null);
		final CustomCalendarView calendarview = (CustomCalendarView)dialog_layout.findViewById(R.id.calendar);
        if (mSelectedDate != null) calendarview.setDate(mSelectedDate);
		AlertDialog.Builder db	= new AlertDialog.Builder(mContext);
		db.setView(dialog_layout);
		db.setTitle("Vyberte datum");

		db.setPositiveButton("OK", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
                mSelectedDate = calendarview.getSelectedDate();
				String date = getDate(mSelectedDate.getTimeInMillis());
                if (mEditActiveBoard) ((TextView)mEditBoard.findViewById(R.id.actionboard_valid)).setText(date);
                else ((TextView)mNewBoard.findViewById(R.id.actionboard_valid)).setText(date);

			}
		});
		db.show();
    }

    /**
     * Applies only in new-offer mode; the edit form's button is handled by its own text watcher.
     */
    private void checkButtonState(String desc) {
        if (!mEditActiveBoard) {
            boolean state = (mFile != null && desc.length() > 0);
            mNewPublish.setEnabled(state);
        }
    }

    private void openLink(String uri) {
        Intent web_intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        startActivity(web_intent);
    }

}
