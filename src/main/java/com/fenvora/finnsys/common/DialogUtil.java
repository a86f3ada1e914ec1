/*
 * Static helpers that build and immediately show alert dialogs, so callers need a live Activity or
 * Context on the UI thread. They differ mainly in what a button does: finish the activity, trigger
 * a back press, just dismiss, launch another app through an Intent, or pass the choice to an
 * IDialogCallback. Where a button's colour or click handling is changed, that happens after
 * show(), because the button views exist only then.
 */
package com.fenvora.finnsys.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvora.finnsys.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogUtil {

    /**
     * Cancel is disabled, so Back and outside taps are ignored and Close, which finishes the
     * activity, is the only way out.
     */
    public static void showErrorDialog(final Activity activity, String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(errorMessage)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * Same as showErrorDialog except Close calls onBackPressed, leaving the activity's own back
     * handling to decide what happens.
     */
    public static void showErrorDialogAndPressBack(final Activity activity, String title, String errorMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(errorMessage)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.onBackPressed();
                    }
                })
                .show();
    }

    /**
     * The empty listener still lets the button's built-in dismissal close the dialog; the activity
     * is left as it was.
     */
    public static void showDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * context must be an Activity because of the cast below; with cancel disabled the callback
     * only fires from OK.
     */
    public static void dialogOKWithCallback(Context context, String title, final String message, final IDialogCallback dialogCallback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The callback receives an empty string first and the shown message
                        // second, after dismissal.
                        dialogCallback.dialogResponse("", message);
                    }
                });
        android.app.AlertDialog dialog = builder.create();

        // Nothing is shown while the activity is finishing, and then the callback never fires.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        }
    }

    /**
     * Cancelable is left at its default, so Back or an outside tap closes it as well as the
     * close_dialog view.
     */
    public static void showFeatureNotEnabledDialog(Context context) {
        final AlertDialog alertDialog;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        alertDialog = dialogBuilder.create();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View dialogView = layoutInflater.inflate(R.layout.not_enabled_dialog_view, null);

        dialogView.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Unlike showErrorDialog this stays cancelable: Back dismisses it without finishing the
     * activity.
     */
    public static void showNoInternetConnectionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("No internet connection!!")
                .setMessage("This application requires internet access. Please connect to the internet and try again.")
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * A null helpline drops the helpline text, its bold span and the Call button.
     */
    public static void showCustomAppAvailableDialog(final Activity activity, String appName,
                                                    final String appUrl, final String helpline) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        String message = "We are pleased to inform that our new App with name '" + appName
                + "' is on play store. Please download it now - its quick and easy."
                + (helpline == null ? "" : "\n\nHelpline: " + helpline);

        Spannable sb = new SpannableString(message);
        // The fixed text before the name is 53 characters with the opening quote at index 52, so
        // for appName "Abc" the span runs 52 to 57 and bolds 'Abc' with both quotes; rewording
        // that text shifts these offsets.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 52, 53 + appName.length() + 1, 0);
        if (helpline != null)
            sb.setSpan(new StyleSpan(Typeface.BOLD), message.length() - helpline.length(), message.length(), 0);

        builder.setMessage(sb)
                .setPositiveButton("Download Now!", null)
                .setCancelable(false);
        if (helpline != null)
            builder.setNegativeButton("Call HelpLine", null);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // Setting the listener on the button view replaces the dialog's own click handling, so
        // Download leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the text between the first "id=" and the next "&": "...?id=abc&hl=en"
                // gives "abc"; an appUrl without "id=" makes the [1] index throw.
                String appId = appUrl.split("id=")[1].split("&")[0];
                try {
                    // If no app handles the market: scheme, the catch opens the full appUrl
                    // instead.
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
                }
            }
        });

        if (helpline != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only fills the number into the dialer; the user still places the
                    // call.
                    Intent dailIntent = new Intent(Intent.ACTION_DIAL);
                    dailIntent.setData(Uri.parse("tel:" + helpline));
                    activity.startActivity(dailIntent);
                }
            });
    }

    /**
     * A missing flag or SCHEME_NAME key makes getString throw JSONException before anything is
     * shown.
     */
    public static void showCartActionNotAllowedDialog(final Activity activity, JSONObject schemeObject, String operation)
            throws JSONException {
        List<String> allowedOperations = new ArrayList<>();
        // Only a case-insensitive "Y" counts as allowed.
        if ("Y".equalsIgnoreCase(schemeObject.getString("PURCHASE_ALLOWED")))
            allowedOperations.add("Lumpsum Purchase");
        if ("Y".equalsIgnoreCase(schemeObject.getString("SIP_ALLOWED")))
            allowedOperations.add("SIP Purchase");
        if ("Y".equalsIgnoreCase(schemeObject.getString("REDEMPTION_ALLOWED")))
            allowedOperations.add("Redemption");
        if ("Y".equalsIgnoreCase(schemeObject.getString("SWITCH_ALLOWED")))
            allowedOperations.add("Switch");

        String title;
        // "S", "R" and "W" pick their titles; any other value, null included, gets the lumpsum
        // title.
        if ("S".equalsIgnoreCase(operation))
            title = "SIP Purchase not allowed";
        else if ("R".equalsIgnoreCase(operation))
            title = "Redemption not allowed";
        else if ("W".equalsIgnoreCase(operation))
            title = "Switch not allowed";
        else
            title = "Lumpsum Purchase not allowed";

        String message;
        if (!allowedOperations.isEmpty())
            message = "Only " + TextUtils.join(",", allowedOperations) + " is allowed for scheme : \n";
        else
            message = "No Operations allowed on scheme : \n";
        message += schemeObject.getString("SCHEME_NAME");

        new android.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * A tap dismisses the list and passes the label and the caller's tag to the callback; Back
     * dismisses it with no callback.
     */
    public static void dialogTakePhoto(Context context, final String tag, final IDialogCallback callback) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle("Select an option");
        builder.setItems(new CharSequence[]{"Camera", "Gallery"}, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        callback.dialogResponse("Camera", tag);
                        break;
                    case 1:
                        callback.dialogResponse("Gallery", tag);
                        break;
                }
            }
        });
        builder.create().show();
    }

}
