/*
 * Decides on each launch whether to show a rate-the-app dialog, using counters and dates kept in
 * the apprater SharedPreferences. app_launched treats launch_count as a state: -2 waits one day
 * after the first launch, -1 waits for a stored date or seven counted launches, and any other
 * value runs a recurring check every seven days or seven launches. All edits go into one editor,
 * which is passed to showRateDialog so its buttons can add dontshowagain and commit. Choosing No
 * opens a feedback dialog that saves the text through UserResponse and shows a thank-you message
 * whether the save succeeds or fails.
 */
package com.selsatec.app.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentReference;
import com.selsatec.app.R;
import com.selsatec.app.db.UserResponse;

import java.util.Calendar;
import java.util.Date;

public class AppRater {
	/**
	 * Package id that the Rate button opens in the Play Store.
	 */
	private final String APP_PNAME = "com.selsatec.app";
	private final int DAYS_UNTIL_PROMPT = 7;

    private final int INITIAL_DAYS_UNTIL_PROMPT= 1;

    private final int LAUNCHES_UNTIL_PROMPT = 7;

	Context mContext;
	public Dialog rateDialog;
	public Dialog noResponse;
    UserResponse userResponse;
	/**
	 * Both dialogs are built here, but they are created again each time they are shown.
	 */
	public AppRater(Context context) {
        mContext = context;
        userResponse = new UserResponse();
        rateDialog = new Dialog(mContext);
        noResponse = new Dialog(mContext);
    }

    /**
     * date_firstLaunch is in epoch milliseconds. forced shows the dialog even after dontshowagain
     * was set. Any exception, such as a stored value of the wrong type, is swallowed before apply,
     * so none of the edits are saved.
     */
    public void app_launched(long date_firstLaunch, boolean forced)
	{
        try
        {
            SharedPreferences prefs = mContext.getSharedPreferences("apprater", 0);
            if (prefs.getBoolean("dontshowagain", false) && !forced)
                return;

            SharedPreferences.Editor editor = prefs.edit();

            // A missing count reads as 1, which selects the recurring branch.
            long launch_count = prefs.getLong("launch_count", 1);

            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date()); // Now
            Calendar calendarStart = Calendar.getInstance();
            calendarStart.setTimeInMillis(date_firstLaunch);

            if (forced)
            {
                // A forced show changes no stored value, so the apply at the end writes nothing
                // new.
                showRateDialog(editor);
            }
            else if (launch_count == -2) // Initial dialog
            {
                // Example: a first launch on day 0 makes the prompt due from day 1. If the app is
                // opened on day 2, the dialog shows and the next date becomes day 8.
                calendarStart.add(Calendar.DATE, INITIAL_DAYS_UNTIL_PROMPT);
                if (calendarNow.getTimeInMillis() >= calendarStart.getTimeInMillis()) {
                    calendarNow.add(Calendar.DATE, 6); // show next dialog in 6 days
                    editor.putLong("launch_date", calendarNow.getTimeInMillis());
                    showRateDialog(editor);
                    editor.putLong("launch_count", 1);
                }
                else
                {
                    // Launch date (next launch check time)
                    editor.putLong("launch_date", calendarStart.getTimeInMillis());
                    // Not yet due: the due date is saved, and the state moves to -1, which also
                    // counts launches.
                    editor.putLong("launch_count", -1);
                }
            }
            else if (launch_count == -1) // waiting for the stored launch date or enough launches
			{
                // A separate launch counter for the waiting state. It defaults to 1 and goes up by
                // one on every call in this branch.
                long launch_count24 = prefs.getLong("launch_count24", 1);


                long launch_date = prefs.getLong("launch_date", 0);
                // With no stored date, the prompt is due now.
                if (launch_date == 0)
                    launch_date = new Date().getTime();
                calendarStart.setTimeInMillis(launch_date);


                // Seven launches or reaching the date, whichever comes first, shows the dialog and
                // switches to the recurring state with launch_count set to 1.
                if (launch_count24>=LAUNCHES_UNTIL_PROMPT || calendarNow.getTimeInMillis() >= calendarStart.getTimeInMillis())
                {
                    calendarNow.add(Calendar.DATE, 6); // show next dialog in 6 days
                    editor.putLong("launch_date", calendarNow.getTimeInMillis());
                    showRateDialog(editor);
                    editor.putLong("launch_count", 1);
                }
                launch_count24++;
                editor.putLong("launch_count24", launch_count24);
            }
            else  // Recurring dialog every DAYS_UNTIL_PROMPT days or LAUNCHES_UNTIL_PROMPT launches
            {
                // Get date of next rate prompt
                long launch_date = prefs.getLong("launch_date", 0);
                if (launch_date == 0)
                {
                    launch_date = new Date().getTime();
                    calendarStart.setTimeInMillis(launch_date);
                    // With no stored date, the first recurring prompt is due seven days from now.
                    calendarStart.add(Calendar.DATE, DAYS_UNTIL_PROMPT);
                }
                else {
                    calendarStart.setTimeInMillis(launch_date);
                }

                // Wait at least n days before opening
                if (launch_count>=LAUNCHES_UNTIL_PROMPT || calendarNow.getTimeInMillis() >= calendarStart.getTimeInMillis())
                {
                    // The next date counts from the previous due date, not from today: due on day
                    // 10 and opened on day 12 gives day 17.
                    calendarStart.add(Calendar.DATE, DAYS_UNTIL_PROMPT);
                    editor.putLong("launch_date", calendarStart.getTimeInMillis());
                    showRateDialog(editor);
                }
                // The counter runs from 1 to 7 and wraps. At 6 it becomes 7; the next call sees 7,
                // shows the dialog and resets it to 1.
                if (launch_count>= LAUNCHES_UNTIL_PROMPT)
                    launch_count = 1;
                else
                    launch_count++;
                editor.putLong("launch_count", launch_count);
            }
            // apply writes the whole batch asynchronously. Nothing is saved if an exception is
            // thrown before this line.
            editor.apply();
        }catch (Exception ignored){}
	}

	public void showRateDialog(final SharedPreferences.Editor editor)
	{
		// A new dialog is built on each call. It is not cancelable, so it closes only through one
		// of its three buttons.
		rateDialog = new Dialog(mContext);
		rateDialog.setContentView(R.layout.dialog_rateus);
		rateDialog.setCancelable(false);

		Button btnRate = (Button) rateDialog.findViewById(R.id.btnRateUs);
		btnRate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the Play Store listing through the market scheme. commit writes
				// dontshowagain synchronously, so later unforced app_launched calls return early.
				mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
				if (editor != null) {
					editor.putBoolean("dontshowagain", true);
					editor.commit();
				}
				rateDialog.dismiss();
			}
		});

		Button btnNo = (Button) rateDialog.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No leads to the feedback dialog. dontshowagain is set only when that dialog's
				// Close button is used.
				showNoResponse(editor);
				rateDialog.dismiss();
			}
		});

		Button btnMaybeLater = (Button) rateDialog.findViewById(R.id.btnMaybeLater);
		btnMaybeLater.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maybe later only dismisses the dialog; the schedule app_launched already saved
				// decides the next prompt.
				rateDialog.dismiss();
			}
		});
        if (rateDialog.getWindow() != null) {
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        rateDialog.show();
	}

    public void showNoResponse(final SharedPreferences.Editor editor)
    {
        noResponse = new Dialog(mContext);
        noResponse.setContentView(R.layout.dialog_noresponse);
        if (noResponse.getWindow() != null) {
            // A full-screen feedback dialog. The loading overlay, spinner, thank-you text and
            // close button start hidden.
            noResponse.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }

        final View loadingBackground = noResponse.findViewById(R.id.loadingBackground);
        loadingBackground.setVisibility(View.GONE);
        final ProgressBar spinner = (ProgressBar) noResponse.findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
        final EditText text = ((EditText) noResponse.findViewById(R.id.txtResponse));
        final TextView tellUsMore = (TextView) noResponse.findViewById(R.id.txtTellUsMore);
        final TextView thankYou = (TextView) noResponse.findViewById(R.id.txtThankYou);
        thankYou.setVisibility(View.GONE);
        final Button btnClose = (Button) noResponse.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noResponse.dismiss();
                if (editor!=null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
            }
        });

        btnClose.setVisibility(View.GONE);
        final Button btnSubmit = (Button) noResponse.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String response = text.getText().toString();
                // Blank or whitespace-only text is ignored: nothing is sent and no spinner
                // appears.
                if (!response.trim().equals("")) {
                    loadingBackground.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.VISIBLE);
                    // addNew reports through these two listeners. Both switch the dialog to the
                    // same thank-you state with Close shown, so the user sees no difference when
                    // saving fails.
                    userResponse.addNew(response, new OnSuccessListener<DocumentReference>() { // done
                        @Override
                        public void onSuccess(DocumentReference documentReference) {
                            loadingBackground.setVisibility(View.GONE);
                            spinner.setVisibility(View.GONE);
                            tellUsMore.setVisibility(View.GONE);
                            text.setVisibility(View.GONE);
                            btnSubmit.setVisibility(View.GONE);

                            thankYou.setVisibility(View.VISIBLE);
                            btnClose.setVisibility(View.VISIBLE);
                        }
                    }, new OnFailureListener() { // error
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            loadingBackground.setVisibility(View.GONE);
                            spinner.setVisibility(View.GONE);
                            tellUsMore.setVisibility(View.GONE);
                            text.setVisibility(View.GONE);
                            btnSubmit.setVisibility(View.GONE);

                            thankYou.setVisibility(View.VISIBLE);
                            btnClose.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        });

        noResponse.show();
    }
}
