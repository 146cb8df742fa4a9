/*
 * Renders each review as a list row with the reviewer's name, the quoted text, a star rating and
 * an optional reply with its author. Rows are recycled through a ReviewHolder stored as the view's
 * tag, so getView sets the content and visibility of every child on each call. The rating bar gets
 * the review percentage divided by 20, so 80 shows as 4 stars. A listener for like and share
 * clicks can be registered, and the two click handlers pass it the Review kept in the clicked
 * view's tag.
 */
package cz.obrirel.firmy.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import cz.obrirel.firmy.R;
import cz.obrirel.firmy.review.Review;

import java.util.List;

public class ReviewAdapter extends ArrayAdapter<Review> {
	
	private Context mContext;

	public ReviewAdapter(Context context, int textViewResourceId,
			List<Review> objects) {
		super(context, textViewResourceId, objects);
		mContext = context;
		
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is a previously used row offered for reuse, or null when a new row must be
		// inflated.
		View resView = convertView;
		
		Review reviewItem = getItem(position);
		
		ReviewHolder reviewHolder = null;
		if(resView == null)
		{
			resView = View.inflate(getContext(), R.layout.review_list_item_layout, null);
			
			reviewHolder = new ReviewHolder();
			reviewHolder.name = (TextView)resView.findViewById(R.id.review_name);
			reviewHolder.text = (TextView)resView.findViewById(R.id.review_text);
			reviewHolder.rating = (RatingBar) resView.findViewById(R.id.review_ratingbar);
			reviewHolder.replyView = (TextView)resView.findViewById(R.id.review_reply);
			// Storing the holder as the tag lets recycled rows skip the findViewById lookups.
			resView.setTag(reviewHolder);
		}else{
			reviewHolder = (ReviewHolder)resView.getTag();
		}
		
		
		//name
		String name = "";
		// The name is built from the first name and the surname, each used only when non-empty; a
		// first name "Jan" with an empty surname gives "Jan " with a trailing space.
		if(reviewItem.firstName != null && reviewItem.firstName.length() > 0)
			name = name + reviewItem.firstName + " ";
		
		if(reviewItem.surname != null && reviewItem.surname.length() > 0)
			name = name + reviewItem.surname;
		
		if(name != null && name.length() > 0)
		{
			reviewHolder.name.setVisibility(View.VISIBLE);
			reviewHolder.name.setText("d\u00e1v\u00e1 " + name);
		}else if(reviewItem.email!=null && reviewItem.email.length() > 0){
			reviewHolder.name.setVisibility(View.VISIBLE);
			String [] splitMail = reviewItem.email.split("@");
			reviewHolder.name.setText("d\u00e1v\u00e1 " + splitMail[0]);
		}else{
			// INVISIBLE rather than GONE keeps the name's space in the row layout.
			reviewHolder.name.setVisibility(View.INVISIBLE);
		}
		
		//text 
		if(reviewItem.text != null && reviewItem.text.length() > 0)
		{
			reviewHolder.text.setText("\"" + reviewItem.text + "\"");
			reviewHolder.text.setVisibility(View.VISIBLE);
		}else{
			// Every branch sets visibility explicitly because a recycled row may still carry the
			// state of another review.
			reviewHolder.text.setVisibility(View.GONE);
		}
		
		//rating
		reviewHolder.rating.setRating(reviewItem.reviewPercentage / 20);
		
		//reply
		if(reviewItem.reply != null && reviewItem.reply.getText() != null 
				&& reviewItem.reply.getText().length() > 0)
		{
			// The reply author follows the same order as the reviewer: first name and surname, or
			// the part of the e-mail before "@" when both are empty.
			reviewHolder.replyView.setVisibility(View.VISIBLE);
			String firstStr = reviewItem.reply.getFirstname();
			String surnameStr = reviewItem.reply.getSurname();
			String emailStr   = reviewItem.reply.getEmail();
			
			String repl = "";
			
			if(firstStr != null && firstStr.length() > 0)
				repl = repl + firstStr + " ";
			
			if(surnameStr != null && surnameStr.length() > 0)
				repl = repl + surnameStr;
			
			// The e-mail is used only when no name was assembled, so a reply that has a surname
			// never shows the address.
			if(repl.length() == 0 && emailStr != null && emailStr.length() > 0)
			{
				String [] splitMail = emailStr.split("@");
				repl = splitMail[0];
			}
			
			// Both the reply text and the author pass through htmlEncode, so characters such as
			// "<" or "&" in them display literally instead of being read as markup by
			// Html.fromHtml; only the grey italic styling of the author is markup.
			Spanned spanText = Html.fromHtml("\"" + TextUtils.htmlEncode(reviewItem.reply.getText()) + 
					"\" - <font color='#8E8E93'><i>" + TextUtils.htmlEncode(repl) + "</i></font>");
			
			reviewHolder.replyView.setText(spanText);
		}else{
			reviewHolder.replyView.setVisibility(View.GONE);
		}
		
		
		return resView;
	}
	
	/**
	 * Receives like and share clicks; until setOnReviewClickListener is called it stays null and
	 * both click handlers do nothing.
	 */
	private OnReviewClickListener mListener = null;
	public void setOnReviewClickListener(OnReviewClickListener listener)
	{
		mListener = listener;
	}
	
	/**
	 * Caches the four child views of one inflated row.
	 */
	private static class ReviewHolder
	{
		public TextView name;
		public TextView text;
		public RatingBar rating;
		public TextView replyView;
		
	}
	
	
	
	private OnLikeClickListener mLikeClickListener = new OnLikeClickListener();
	/**
	 * Expects the clicked view's tag to hold the Review it belongs to; a tag of another type would
	 * fail the cast.
	 */
	private class OnLikeClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(mListener != null)
				mListener.onLikeClick(v, (Review)v.getTag());
			
		}
		
	}
	
	
	
	private OnShareReviewClickListener mShareReviewClickListener = new OnShareReviewClickListener();
	/**
	 * Works like the like handler but passes only the Review taken from the tag.
	 */
	private class OnShareReviewClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if(mListener != null)
				mListener.onShareReviewClick( (Review)v.getTag());
			
		}
		
	}
	
	public interface OnReviewClickListener
	{
		public void onLikeClick(View v, Review review);
		public void onShareReviewClick(Review review);
	}
	
}
