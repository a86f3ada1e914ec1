/*
 * Covers goal planning in two forms: the goals tab with its card list, and the goal category,
 * result and My Goals screens. Each test logs in as the same single-mobile investor and plans a
 * goal through its form. It then checks the future cost and the monthly saving shown, which follow
 * from the inflation and return rates the screens apply. Later steps link a holding to a goal,
 * change the assumed return and delete goals, checking that a goal already there stays listed. The
 * last test checks, kind by kind, the form's local refusals and a refusal passed on from the
 * server.
 */
package com.fenvora.finnsys.plan;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenvora.finnsys.R;
import com.fenvora.finnsys.activity.CreateGoalActivity;
import com.fenvora.finnsys.activity.GoalCategoriesActivity;
import com.fenvora.finnsys.activity.GoalResultActivity;
import com.fenvora.finnsys.activity.GoalsActivity;
import com.fenvora.finnsys.activity.MyGoalsActivity;
import com.fenvora.finnsys.activity.MyInvestmentsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GoalsTest extends PlanRun {

    /** The goal's card in the list, opened. */
    private View goalCard(String name) {
        RecyclerView goals = (RecyclerView) screen().findViewById(R.id.rvGoals);
        // Scrolls to the last item first, so that a goal just added is laid out and can be found.
        goals.scrollToPosition(goals.getAdapter().getItemCount() - 1);
        settle();
        View card = find(goals, name);
        // Climbs from the matched text up to the enclosing card.
        while (card.getId() != R.id.cvGoal) {
            card = (View) card.getParent();
        }
        // The card is clicked only when its expanded view is hidden, which keeps an already open
        // card open.
        if (card.findViewById(R.id.rlExpandedView).getVisibility() != View.VISIBLE) {
            card.performClick();
            settle();
        }
        return card;
    }

    private String cardText(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** Goals tab: a goal planned, saved, listed with what it needs, linked to a holding and deleted. */
    @Test
    public void goalIsPlannedSavedLinkedAndDeleted() throws Exception {
        login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.llGoals);
        clickText("Other Goals");
        GoalsActivity goals = next(GoalsActivity.class);
        type(R.id.goal_name, "New Car");
        type(R.id.value_today, "800000");
        // 8 lakh at the advisor's 6% inflation over the 15 years preset
        assertEquals("Rs 19.17 Lakh", text(R.id.future_value));
        click(R.id.rlProceed);
        assertTrue(dialogText().contains("Goal created successfully"));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        View card = goalCard("New Car");
        assertEquals("\u20b9 19.17 Lakh", cardText(card, R.id.tvGoalAmount));
        // 19.17 lakh saved monthly at the assumed 12% for 180 months
        assertEquals("\u20b93,838", cardText(card, R.id.tvSavingsPerMonth));

        card.findViewById(R.id.rlProceed).performClick();
        next(MyInvestmentsActivity.class);
        String scheme = ((TextView) around("MAP TO GOAL", R.id.scheme_name).findViewById(R.id.scheme_name)).getText().toString();
        clickText("MAP TO GOAL");
        // Mapping finishes the investments screen, so the goals screen is back on top.
        assertTrue(screen().isFinishing());
        backTo(goals);
        // The card is looked up again after returning, because the list now shows the linked
        // scheme.
        card = goalCard("New Car");
        assertEquals(scheme, cardText(card, R.id.tvSchemeName));

        ((View) card.findViewById(R.id.imgModify).getParent()).findViewById(R.id.imgDelete).performClick();
        settle();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(shown().contains("New Car"));
        // Only the new goal is removed; the goal already listed stays.
        assertTrue(shown().contains("Dream Home"));
    }

    /**
     * The older goal screens, opened as DashboardActivity opens its goal card: a goal planned, its result shown and
     * recalculated at another return, then found in My Goals and deleted.
     */
    @Test
    public void goalCategoriesPlanShowsItsResultAndIsDeletedFromMyGoals() throws Exception {
        login(SINGLE_MOBILE, "Meera Iyer");
        // Opens the categories screen directly, as the dashboard's goal card does.
        host.open(new Intent(screen(), GoalCategoriesActivity.class));
        click(R.id.education_goal_container);
        next(CreateGoalActivity.class);
        type(R.id.child_name, "Anika");
        type(R.id.child_age, "8");
        type(R.id.value_today, "1500000");
        click(R.id.rlProceed);
        next(GoalResultActivity.class);
        // 15 lakh at 6% inflation for 10 years, saved at 12%
        assertEquals("Rs 26.86 Lakh", text(R.id.goal_cost));
        assertEquals("11,677", text(R.id.required_monthly_savings));
        assertEquals("MODERATE", text(R.id.risk_approach));

        click(R.id.assumed_roi_container);
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.roi_seekbar)).setProgress(8);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("16%", text(R.id.assumed_roi));
        assertEquals("HIGH", text(R.id.risk_approach));
        assertEquals("9,182", text(R.id.required_monthly_savings));

        click(R.id.rlProceed);
        next(GoalCategoriesActivity.class);
        click(R.id.goal_container);
        next(MyGoalsActivity.class);
        // The view opens on goal 1 of 2, and next_goal moves to the education plan just made.
        assertEquals("Goal 1 of 2", text(R.id.goal_number_label));
        click(R.id.next_goal);
        assertTrue(shown().contains("Education Plan"));
        click(R.id.delete_goal);
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // After the delete the count drops to one, and the education plan is no longer shown.
        assertEquals("Goal 1 of 1", text(R.id.goal_number_label));
        assertFalse(shown().contains("Education Plan"));
    }

    /** What the goal form checks before it is sent, for each kind of goal, and a plan the server refuses. */
    @Test
    public void goalFormRefusesMissingInputsAndShowsTheServersRefusal() throws Exception {
        Activity home = login(SINGLE_MOBILE, "Meera Iyer");
        click(R.id.llGoals);
        clickText("Other Goals");
        next(GoalsActivity.class);
        click(R.id.rlProceed);
        assertEquals("Goal Name is required.", toast());
        type(R.id.goal_name, "Trip");
        click(R.id.rlProceed);
        assertEquals("Current cost of goal is required.", toast());
        // The missing cost also turns the field's hint red.
        assertEquals(Color.RED, ((TextView) screen().findViewById(R.id.value_today)).getCurrentHintTextColor());
        type(R.id.value_today, "200000");
        ((SeekBar) screen().findViewById(R.id.years_seekbar)).setProgress(0);
        click(R.id.rlProceed);
        // Zero years passes the local checks. The server's refusal is shown as sent, as a JSON
        // array of messages.
        assertEquals("[\"Years to goal must be at least 1.\"]", toast());

        screen().finish();
        backTo(home);
        clickText("Child Education Planning");
        next(GoalsActivity.class);
        type(R.id.value_today, "500000");
        click(R.id.rlProceed);
        // The child education form asks for the kid's name and then the age, and these are checked
        // after the cost is filled.
        assertEquals("Kid's Name is required.", toast());
        type(R.id.child_name, "Anika");
        click(R.id.rlProceed);
        assertEquals("Kid's Age is required.", toast());

        screen().finish();
        backTo(home);
        click(R.id.llDashboard);
        click(R.id.rlGoalPresent);
        next(GoalsActivity.class);
        clickText("CREATE NEW GOAL");
        clickText("Retirement Planning");
        tapTop(R.id.rlProceed);
        // The retirement form checks its monthly requirement before anything else.
        assertEquals("Monthly requirement value is required.", toast());
    }
}
