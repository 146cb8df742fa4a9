/*
 * Holds one company review, including author, text, image link, rating percentage and date, plus
 * an expand flag for the list UI. fromStruct fills every field except reply from a struct, and it
 * returns null when the struct is null.
 */
package cz.obrirel.firmy.review;

import cz.obrirel.anuc.AnucStruct;

public class Review {
    public String firstName, surname, email, imageUrl, text, date;
    public int id, reviewPercentage;
    /**
     * fromStruct never sets this, so it stays null unless assigned after parsing.
     */
    public Reply reply;
    /** Whether item is expanded or collapsed */
    public boolean expand;

    public Review() {
        // A new review, including one built by fromStruct, starts expanded.
        expand = true;
    }

    public static Review fromStruct(AnucStruct struct) {
        if (struct == null)
            return null;

        Review review = new Review();
        review.firstName = struct.getString("firstName");
        review.surname = struct.getString("surname");
        review.email = struct.getString("email");
        review.id = struct.getInt("id");
        review.imageUrl = struct.getString("imageUrl");
        review.text = struct.getString("text");
        review.reviewPercentage = struct.getInt("reviewPercentage");
        // The struct key createDate fills the date field.
        review.date = struct.getString("createDate");

        return review;
    }
}
