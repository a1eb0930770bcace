/*
 * Runs a rating flow of up to two custom dialogs. It first shows a star-rating dialog, then a
 * feedback dialog for ratings below 4 or an app-store dialog for higher ones. Every button press
 * goes to AppRatingDialogResponse along with the Dialog it came from. Nothing here dismisses a
 * dialog, so the listener must close each one, including the rating dialog left open beneath a
 * follow-up. mCurrentRating is shared between the star listeners and the rating dialog's positive
 * button.
 */
package com.mirinix.wunderkauf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

public class AppRatingDialog {

    private Context mContext;
    private final AppRatingDialogResponse dialogResponse;
    /**
     * -1 means no star is chosen yet. Once a star is tapped, it holds a value from 1 up to the
     * number of star views.
     */
    private int mCurrentRating = -1;


    public enum ButtonResponse {
        Positive,
        Negative
    }

    public enum FeedbackResponse {
        Next,
        Later
    }

    public enum AppStoreResponse {
        Next,
        Later
    }

    /**
     * Receives every user choice from all three dialogs; each call carries the Dialog it came
     * from.
     */
    public interface AppRatingDialogResponse {
        void dialogDidShow(Dialog alertDialog);
        void dialogDidPressButton(Dialog alertDialog, ButtonResponse button, String rating);
        void didSelectFeedback(Dialog alertDialog, FeedbackResponse feedback);
        void didSelectAppstore(Dialog alertDialog, AppStoreResponse response);
    }

    public AppRatingDialog(Context context, AppRatingDialogResponse dialogResponse) {
        this.mContext = context;
        this.dialogResponse = dialogResponse;
    }

    public void show() {
        final Dialog alertDialog = new Dialog(mContext);
        // Called before the layout is set and before the dialog is displayed, so the listener
        // receives a Dialog that is not yet visible.
        dialogResponse.dialogDidShow(alertDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.rating_dialog_rate);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.wk_blue)));

        final ViewGroup ratingStars = (ViewGroup) alertDialog.findViewById(R.id.rating_stars);
        final TextView positiveButton = (TextView) alertDialog.findViewById(R.id.positive_button);

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before any star is chosen do nothing.
                if (mCurrentRating >= 0) {
                    // The rating goes out as text; for example, three stars send "3".
                    dialogResponse.dialogDidPressButton(alertDialog, ButtonResponse.Positive, String.valueOf(mCurrentRating));

                    // Ratings 1–3 lead to feedback and 4 or more to the app store. For example,
                    // rating 3 opens the feedback dialog and rating 4 opens the store dialog.
                    if (mCurrentRating < 4) {
                        showFeedbackDialog();
                    } else {
                        showAppStoreDialog();
                    }
                }
            }
        });

        final TextView negativeButton = (TextView) alertDialog.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Negative press always carries a null rating and opens no follow-up dialog.
                dialogResponse.dialogDidPressButton(alertDialog, ButtonResponse.Negative, null);
            }
        });

        // Every child of rating_stars is cast to ImageView; any other kind of view there would
        // make this cast fail.
        for (int i = 0; i < ratingStars.getChildCount(); i++) {
            ImageView ratingStar = (ImageView) ratingStars.getChildAt(i);

            // A final copy is taken because the click listener needs a fixed index for each star.
            final int starIndex = i;
            ratingStar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Star positions start at 0, so tapping the first star gives rating 1.
                    setRating(ratingStars, starIndex + 1);
                    // Turns the positive button's text white once any star is chosen; nothing
                    // turns it back.
                    positiveButton.setTextColor(mContext.getResources().getColor(android.R.color.white));
                }
            });
        }


        alertDialog.show();
    }

    /**
     * Fills the first `rating` stars and outlines the rest. For rating 3 of five stars, indices
     * 0–2 are filled and 3–4 are outlined.
     */
    private void setRating(ViewGroup ratingStars, int rating) {
        mCurrentRating = rating;
        for (int i = 0; i < ratingStars.getChildCount(); i++) {
            ImageView ratingStar = (ImageView) ratingStars.getChildAt(i);

            if (i < rating) {
                ratingStar.setImageResource(R.drawable.dialog_rate_icon_star);
            } else {
                ratingStar.setImageResource(R.drawable.dialog_rate_icon_star_outline);
            }
        }
    }

    /**
     * Shows the dialog for ratings 1–3. Each of its buttons sends Next or Later to the listener,
     * and neither closes the dialog.
     */
    private void showFeedbackDialog() {
        final Dialog alertDialog = new Dialog(mContext);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.rating_dialog_feedback);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.wk_blue)));

        final TextView positiveButton = (TextView) alertDialog.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogResponse.didSelectFeedback(alertDialog, FeedbackResponse.Next);
            }
        });

        final TextView negativeButton = (TextView) alertDialog.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogResponse.didSelectFeedback(alertDialog, FeedbackResponse.Later);
            }
        });

        alertDialog.show();
    }

    /**
     * Shows the dialog for ratings of 4 or more. Its buttons report Next or Later and leave
     * closing the dialog to the listener.
     */
    private void showAppStoreDialog() {
        final Dialog alertDialog = new Dialog(mContext);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.rating_dialog_appstore);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(mContext.getResources().getColor(R.color.wk_blue)));

        final TextView positiveButton = (TextView) alertDialog.findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogResponse.didSelectAppstore(alertDialog, AppStoreResponse.Next);
            }
        });

        final TextView negativeButton = (TextView) alertDialog.findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogResponse.didSelectAppstore(alertDialog, AppStoreResponse.Later);
            }
        });

        alertDialog.show();
    }
}
