/*
 * Shows a dialog that cannot be cancelled, telling the user a newer version exists and sending
 * them to the store listing. Callers use start, passing a Bundle under "appDetails". Its
 * "is_force_update" flag decides whether a CANCEL button is offered and whether the activity
 * finishes after UPDATE is pressed. On a forced update the dialog stays up, so updating is the
 * only action it offers.
 */
package com.fenvora.finnsys.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class AppUpdateActivity extends AppCompatActivity {

    AlertDialog alert;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this screen from a context that is not an
     * activity, such as an application context.
     */
    public static void start(Context context, Bundle appDetails) {

        Intent intent = new Intent(context, AppUpdateActivity.class);
        intent.putExtra("appDetails", appDetails);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra is required: without it appDetails is null and getBoolean throws.
        final Bundle appDetails = getIntent().getBundleExtra("appDetails");
        final boolean isForceUpdate = appDetails.getBoolean("is_force_update");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle("Newer Version available");

        // A null listener here is replaced after show(), because a handler set on the builder
        // would dismiss the dialog on every click.
        builder.setPositiveButton("UPDATE", null);

        if (isForceUpdate) {
            builder.setMessage("There is a newer version available for download. Please update the app");
        }
        else {
            builder.setMessage("There is a newer version available for download. Please update the app");
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        }

        alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setCancelable(false);
        alert.show();

        // getButton returns null until the dialog is shown, so this must follow show(). This
        // listener does not dismiss the dialog, so a forced-update dialog remains visible when the
        // user returns.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                gotoPlayStore();

                if (!isForceUpdate) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving its activity.
        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Tries the store app with an https link first, then any handler of a market: link, then a
     * plain web link; the last start is not wrapped in a catch.
     */
    private void gotoPlayStore() {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(
                Uri.parse("https://play.google.com/store/apps/details?id=com.example.fundapp"));
        intent.setPackage("com.android.vending");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.fundapp"));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e1) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "http://play.google.com/store/apps/details?id=com.example.fundapp"
                )));
            }
        }
    }
}
