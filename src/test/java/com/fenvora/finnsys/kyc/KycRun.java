package com.fenvora.finnsys.kyc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.ChooseUserActivity;
import com.fenvora.finnsys.activity.CreateClientActivity;
import com.fenvora.finnsys.activity.HomeActivity;
import com.fenvora.finnsys.activity.PanDetailsActivity;
import com.fenvora.finnsys.activity.ProfileActivity;
import com.fenvora.finnsys.activity.UserLoginActivity;
import com.fenvora.finnsys.activity.VideoKYCActivity;
import com.fenvora.finnsys.common.RetrofitUtil;
import com.fenvora.finnsys.host.AppHost;
import com.fenvora.finnsys.standin.StandInServer;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The KYC and client-creation journeys of Aarav (1003), who has no PAN, no KYC and no account: screens stacked as
 * fragments, the camera and gallery answering as their apps would, and the permissions the user allows when asked.
 */
abstract class KycRun extends AppRun {
    /** A PAN no KYC registry knows. */
    static final String NEW_PAN = "ABCDE1234F";

    private static Toast toastSeen;
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
            PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    /**
     * Runs the main looper, its clock moving on as the device's does, until it and the app's HTTP calls have been idle
     * for a moment. Every client of the app is built on RetrofitUtil's client, whose dispatcher counts a call until its
     * reply has been posted to the looper.
     */
    @Override
    protected void settle() {
        Dispatcher calls = dispatcher();
        long end = System.currentTimeMillis() + 20000, quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle() || calls.runningCallsCount() > 0;
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowToast.getLatestToast() != toastSeen) {
                toastSeen = ShadowToast.getLatestToast();
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 150) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private static Dispatcher dispatcher() {
        try {
            Field client = RetrofitUtil.class.getDeclaredField("client");
            client.setAccessible(true);
            return ((OkHttpClient) client.get(null)).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The fields of each call the back end received for the service, oldest first. */
    protected static List<Map<String, String>> calls(String svc) {
        List<Map<String, String>> calls = new ArrayList<>();
        for (Map<String, String> call : StandInServer.requests("master.service.asp")) {
            if (svc.equals(call.get("svc"))) {
                calls.add(call);
            }
        }
        return calls;
    }

    protected static Map<String, String> lastCall(String svc) {
        List<Map<String, String>> calls = calls(svc);
        assertFalse("no " + svc, calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

    /** Settles until the view on top shows the text; for work the app does off its HTTP client. */
    protected void await(String text) {
        long end = System.currentTimeMillis() + 20000;
        while (!shownOnTop().contains(text)) {
            if (System.currentTimeMillis() > end) {
                fail("\"" + text + "\" never shown on " + top().getClass().getSimpleName() + ":\n" + shownOnTop());
            }
            settle();
        }
    }

    /** Opens the screen the app asked for, as the host's next() does, without drawing the one it leaves. */
    protected <T extends Activity> T go(Class<T> expected) {
        long end = System.currentTimeMillis() + 20000;
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null
                && (next = shadowOf(screen()).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            settle();
        }
        assertNotNull("no screen after " + screen().getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        while (shadowOf(screen()).getNextStartedActivityForResult() != null) {
            continue;
        }
        host.current = Robolectric.buildActivity(expected, next).setup().get();
        settle();
        return expected.cast(screen());
    }

    /** Aarav logs in; his profile lacks an e-mail, which he gives on the way. */
    protected void loginAarav() throws Exception {
        host.launch();
        go(UserLoginActivity.class);
        enterOtp(FAMILY_MOBILE);
        go(ChooseUserActivity.class);
        clickText("Aarav Sharma");
        click(R.id.rlProceed);
        go(ProfileActivity.class);
        type(R.id.etEmail, "aarav.sharma@example.in");
        click(R.id.rlProceed);
        go(HomeActivity.class);
    }

    /** From the dashboard's KYC card, through the PAN check of a new PAN, to the video KYC screen. */
    protected void toVideoKyc() throws Exception {
        loginAarav();
        clickText("GET KYC DONE");
        go(PanDetailsActivity.class);
        type(R.id.etPan, NEW_PAN);
        click(R.id.rlProceed);
        assertEquals("COMPLETE KYC", text(R.id.tvProceed));
        click(R.id.rlProceed);
        go(VideoKYCActivity.class);
    }

    /** Starts the KYC and types the captcha the image shows. */
    protected void passCaptcha() {
        tap(R.id.rlProceed);
        enter(R.id.etCaptcha, StandInServer.lastCaptcha());
        tap(R.id.rlProceed);
    }

    /** Every step after the captcha, with the Aadhaar as address proof, up to the thanks. */
    protected void submitVideoKyc() throws Exception {
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        tap(R.id.rlProceed);
        tap(R.id.llUploadFront);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.llUploadBack);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        tap(R.id.rlProceed);
        tapInDialog("Yes, This is correct!");
        enter(R.id.inputMotherName, "Sunita Sharma");
        tap(R.id.rlProceed);
        tap(R.id.llUpload);
        pick("Gallery");
        galleryGivesPicture();
        tap(R.id.rlProceed);
        tap(R.id.llUpload);
        pick("Camera");
        cameraTakesPicture();
        tap(R.id.rlProceed);
        installCamera();
        tap(R.id.rlProceed);
        tapInDialog("RECORD NOW");
        cameraRecordsVideo();
        await("Thank you");
    }

    /** After the KYC, "INVEST NOW" leads to the account form. */
    protected void toCreateClient() throws Exception {
        toVideoKyc();
        passCaptcha();
        submitVideoKyc();
        tap(R.id.rlProceed);
        go(CreateClientActivity.class);
        awaitShown(R.id.page_container);
    }

    protected void awaitShown(int id) {
        long end = System.currentTimeMillis() + 20000;
        while (view(id).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            settle();
        }
        assertEquals(View.VISIBLE, view(id).getVisibility());
    }

    /** The fragment on top of the screen's stack. */
    protected Fragment top() {
        List<Fragment> fragments = ((FragmentActivity) screen()).getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    protected View view(int id) {
        View view = top().getView().findViewById(id);
        assertNotNull("no such view on " + top().getClass().getSimpleName(), view);
        return view;
    }

    protected void tap(int id) {
        view(id).performClick();
        settle();
    }

    /** The text of a field, or of the field in a TextInputLayout. */
    protected TextView field(int id) {
        View view = view(id);
        return (TextView) (view instanceof TextInputLayout ? ((TextInputLayout) view).getEditText() : view);
    }

    protected void enter(int id, String text) {
        field(id).setText(text);
    }

    protected String shownOnTop() {
        return AppHost.screenText(top().getView());
    }

    /** The step the screen's step bar shows, or null while the bar is hidden. */
    protected StateProgressBar.StateNumber step() throws Exception {
        View bar = screen().findViewById(R.id.state_progress);
        Field current = StateProgressBar.class.getDeclaredField("currentStateNumber");
        current.setAccessible(true);
        return bar.getVisibility() == View.VISIBLE ? (StateProgressBar.StateNumber) current.get(bar) : null;
    }

    protected Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    protected String dialogText() {
        return dialog().isShowing() ? AppHost.screenText(dialog().getWindow().getDecorView()) : "";
    }

    /** Taps the text shown in the dialog on screen, or the nearest tappable view around it. */
    protected void tapInDialog(String text) {
        View view = find(dialog().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog:\n" + dialogText(), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps an item of the list dialog on screen. */
    protected void choose(String item) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                settle();
                return;
            }
        }
        fail("no " + item + " in the dialog:\n" + dialogText());
    }

    /** Chooses camera or gallery; the user allows each permission the app then asks for. */
    protected void pick(String source) {
        choose(source);
        answerPermissions(true);
    }

    /** The user allows or denies what the app asks, and the system hands the answer back to the screen. */
    protected void answerPermissions(boolean allow) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(screen()).peekNextStartedActivityForResult()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            shadowOf(screen()).getNextStartedActivityForResult();
            shadowOf(screen()).getNextStartedActivity();
            String[] asked = request.intent.getStringArrayExtra(PERMISSION_NAMES);
            int[] answers = new int[asked.length];
            if (allow) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
            } else {
                Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
            }
            shadowOf(screen()).receiveResult(request.intent, Activity.RESULT_OK,
                    new Intent().putExtra(PERMISSION_NAMES, asked).putExtra(PERMISSION_RESULTS, answers));
            settle();
        }
    }

    /** What the screen asked of another app. */
    private ShadowActivity.IntentForResult asked(String action) {
        ShadowActivity.IntentForResult asked = null, next;
        while ((next = shadowOf(screen()).getNextStartedActivityForResult()) != null) {
            shadowOf(screen()).getNextStartedActivity();
            if (action.equals(next.intent.getAction())) {
                asked = next;
            }
        }
        assertNotNull("nothing asked of another app for " + action, asked);
        return asked;
    }

    private static void writePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 160));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The camera app takes the picture: it writes it where the intent says and answers OK. */
    protected void cameraTakesPicture() throws Exception {
        ShadowActivity.IntentForResult asked = asked(MediaStore.ACTION_IMAGE_CAPTURE);
        writePicture(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(screen()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        settle();
    }

    /** The gallery hands back the media store's entry of a picture on the device. */
    protected void galleryGivesPicture() throws Exception {
        ShadowActivity.IntentForResult asked = asked(Intent.ACTION_CHOOSER);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "signature.png");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri entry = screen().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (Cursor row = screen().getContentResolver().query(entry, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            writePicture(new File(row.getString(0)));
        }
        shadowOf(screen()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(entry));
        settle();
    }

    /** A camera app that records video is on the device. */
    protected void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Record";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), camera);
    }

    /** The camera app records a few bytes of video and hands back its file. */
    protected void cameraRecordsVideo() throws Exception {
        ShadowActivity.IntentForResult asked = asked(MediaStore.ACTION_VIDEO_CAPTURE);
        File video = new File(screen().getExternalFilesDir(Environment.DIRECTORY_DCIM), "kyc.mp4");
        video.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'i', 's', 'o', 'm'});
        }
        shadowOf(screen()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        settle();
    }
}
