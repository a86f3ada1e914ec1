package com.fenvora.finnsys.plan;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.fenvora.finnsys.AppRun;
import com.fenvora.finnsys.host.AppHost;

import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertNotNull;

/** What the goal, calculator and risk-profile tests add to AppRun. */
abstract class PlanRun extends AppRun {

    /** The view with this id in the fragment on top of the current screen's stack. */
    View top(int id) {
        List<Fragment> fragments = ((FragmentActivity) screen()).getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView().findViewById(id);
    }

    void tapTop(int id) {
        top(id).performClick();
        settle();
    }

    String dialogText() {
        return AppHost.screenText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** Taps a button of the dialog on screen, an app or a support AlertDialog. */
    void tapDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        settle();
    }

    /** The screen below comes back when the one on top has finished. */
    void backTo(Activity below) {
        host.current = below;
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(below);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        settle();
    }

    static View find(View view, String text) {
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

    /** The nearest view around the text that holds a view with this id. */
    View around(String text, int id) {
        View view = find(screen().getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\":\n" + shown(), view);
        while (view.findViewById(id) == null) {
            view = (View) view.getParent();
        }
        return view;
    }
}
