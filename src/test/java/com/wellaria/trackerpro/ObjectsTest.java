/*
 * Exercises the object screens against the accounts of the StandIn that TestUtil.standIn()
 * returns. This covers ObjectListActivity's list, search, group filter and drawer, the deletions
 * in ObjectDetailsActivity, and the add, rename and pricing-plan flows of ObjectEditorActivity.
 * Each test starts from a new account that the @Before method fills with two objects: Truck, in
 * group Fleet, and Bike, with no group. Screens are chained the way the app opens them: next takes
 * the intent that one activity started and builds the target from it. TestUtil.waitFor covers
 * results that arrive later, and outcomes are read back from GpsHome's cached data and from the
 * StandIn's accounts.
 */
package com.wellaria.trackerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandIn;

/** The object list, details and editor against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class ObjectsTest {
    /**
     * A new instance is made for each test. Its accounts field ends sessions, checks them and sets
     * balances.
     */
    private final StandIn standIn = TestUtil.standIn();
    private String login;
    /**
     * The id that addObject returned for Truck, used later to look the object up in the cached
     * map.
     */
    private long truck;
    /**
     * IMEIs are drawn at random for each test, and the van's IMEI is used only by the add test.
     */
    private final String truckImei = randomImei();
    private final String vanImei = randomImei();

    private static String randomImei() {
        // The result is always "35" followed by 13 zero-padded digits, 15 characters in all: a
        // draw of 42 gives "350000000000042". The cast truncates, so the digits run from 0 to
        // 9999999999999.
        return String.format("35%013d", (long) (Math.random() * 1e13));
    }

    @Before
    public void account() throws Exception {
        login = TestUtil.newAccount();
        // Truck gets group Fleet and zone Europe/London, which the details test reads back as
        // "Group: Fleet" and "London (UTC+00:00)".
        truck = GpsHome.addObject(truckImei, "Truck", 2L, null, "Fleet", 2L, "Europe/London", null);
        GpsHome.addObject(randomImei(), "Bike", 2L, null, null, null, null, null);
        // Called after the additions, as the list test does again after adding Car.
        GpsHome.updateUserObjects();
    }

    private static <T extends Activity> T next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails at once if a different screen was started, before trying to build it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the started intent, so its extras, such as the object id, reach the new
        // screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static String names(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item's toString is followed by a ';', so two rows give "Truck;Bike;" and an
            // empty list gives "".
            names.append(list.getAdapter().getItem(i)).append(';');
        }
        return names.toString();
    }

    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick runs the listener even on a disabled view, so the enabled state is asserted
        // first.
        assertTrue(view.isEnabled());
        view.performClick();
    }

    @Test
    public void theListShowsTheAccountsObjectsWithSearchAndGroupFilter() throws Exception {
        ActivityController<ObjectListActivity> controller = Robolectric.buildActivity(ObjectListActivity.class).setup();
        ObjectListActivity list = controller.get();
        ListView objects = list.findViewById(R.id.objectsListView);
        // Rows arrive later, so the test waits for both of them.
        TestUtil.waitFor(() -> objects.getAdapter().getCount() == 2);
        assertEquals("Truck;Bike;", names(objects));
        View truckRow = objects.getAdapter().getView(0, null, objects);
        TextView status = truckRow.findViewById(R.id.objectsListItemStatus);
        // Keeps binding row 0 into the same view until that view is reused and its status reads
        // "no data", which arrives after the row itself.
        TestUtil.waitFor(() -> objects.getAdapter().getView(0, truckRow, objects) == truckRow
                && "no data".equals(status.getText().toString()));

        // an object added elsewhere has no icon and no grid entry yet; its row may be the truck's
        GpsHome.addObject(randomImei(), "Car", 2L, null, null, 0L, null, null);
        GpsHome.updateUserObjects();
        // Pausing and resuming reloads the list, so Car appears third.
        controller.pause().resume();
        assertEquals("Truck;Bike;Car;", names(objects));
        // Car is bound into Truck's row, so the checks below show that binding clears Truck's
        // status and location image instead of leaving them behind.
        View carRow = objects.getAdapter().getView(2, truckRow, objects);
        assertEquals("", status.getText().toString());
        assertNull(((ImageView) carRow.findViewById(R.id.objectsListItemLocation)).getDrawable());
        // Without an icon of its own, the row shows object_icon_1.
        assertEquals(R.drawable.object_icon_1, shadowOf(((ImageView) carRow.findViewById(R.id.objectsListItemIcon))
                .getDrawable()).getCreatedFromResId());

        SearchView search = (SearchView) MenuItemCompat.getActionView(shadowOf(list).getOptionsMenu().findItem(R.id.action_search));
        // "BI" finds Bike, so the search ignores case, and the filter applies at once.
        search.setQuery("BI", false);
        assertEquals("Bike;", names(objects));
        // An empty query brings back all rows before the group filter is tried.
        search.setQuery("", false);

        Spinner groups = (Spinner) MenuItemCompat.getActionView(shadowOf(list).getOptionsMenu().findItem(R.id.action_group));
        // Position 0 is the all-groups entry, and the account's groups follow it, with Fleet
        // first.
        assertEquals("All groups", groups.getSelectedItem().toString());
        assertEquals("Fleet", groups.getAdapter().getItem(1).toString());
        groups.setSelection(1);
        // Only Truck is in Fleet, and the filtered list arrives later, so the test waits.
        TestUtil.waitFor(() -> names(objects).equals("Truck;"));
    }

    @Test
    public void aFailedRefreshSignsInAgainFromTheStoredAccountAndRetries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Storing the account and marking it as last used gives the app credentials to sign in
        // again with.
        StoredCredentials.add(login, TestUtil.PASSWORD, prefs);
        StoredCredentials.updateLastUsedAccount(login, prefs);
        standIn.accounts.endSessions(); // as a restarted server does
        // Kept so that later cached data can be told apart by reference.
        GpsHome.CachedData dead = GpsHome.getCachedData();
        ObjectListActivity list = Robolectric.buildActivity(ObjectListActivity.class).setup().get();
        // The first refresh fails, and a dialog offers to retry it.
        TestUtil.waitFor(() -> TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing());
        AlertDialog retry = TestUtil.latestDialog();
        assertEquals(list.getString(R.string.failed_to_update_objects_title), shadowOf(retry).getTitle().toString());
        assertEquals(list.getString(R.string.failed_to_update_data_repeat), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // Meanwhile the app signs in again from the stored account, and this replaces the cached
        // data.
        TestUtil.waitFor(() -> GpsHome.isLoggedIn() && GpsHome.getCachedData() != dead);
        GpsHome.CachedData signedIn = GpsHome.getCachedData();
        // Retrying must fetch once more, which shows up as yet another cached-data object, and it
        // must close the dialog.
        TestUtil.clickPositive(retry);
        TestUtil.waitFor(() -> GpsHome.getCachedData() != signedIn);
        assertFalse(retry.isShowing());
        assertEquals("Truck;Bike;", names(list.findViewById(R.id.objectsListView)));
    }

    @Test
    public void removingTheAccountFromTheDrawerLogsOutAndLeavesTheList() {
        ActivityController<ObjectListActivity> controller = Robolectric.buildActivity(ObjectListActivity.class).setup();
        ObjectListActivity list = controller.get();
        assertTrue(standIn.accounts.hasSession(login));
        ListView drawer = list.findViewById(R.id.navigationList);
        // The fourth entry from the end of the drawer is the remove-account item.
        int remove = drawer.getAdapter().getCount() - 4;
        assertEquals(list.getString(R.string.login_remove_account), drawer.getAdapter().getItem(remove));
        drawer.performItemClick(null, remove, remove);
        // Confirms the removal in the dialog it opens.
        TestUtil.clickPositive(TestUtil.latestDialog());
        TestUtil.waitFor(list::isFinishing);
        assertFalse(GpsHome.isLoggedIn());
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Logging out also ends the account's session on the server.
        assertFalse(standIn.accounts.hasSession(login));
        // Completes the lifecycle of the finished screen.
        controller.pause().stop().destroy();
    }

    @Test
    public void detailsShowTheObjectAndDeleteItAfterConfirmation() {
        ObjectListActivity list = Robolectric.buildActivity(ObjectListActivity.class).setup().get();
        ListView objects = list.findViewById(R.id.objectsListView);
        // Row 0 is Truck, as the list test shows.
        objects.performItemClick(null, 0, 0);
        ObjectDetailsActivity details = next(list, ObjectDetailsActivity.class);
        assertEquals("Truck", ((TextView) details.findViewById(R.id.objectName)).getText().toString());
        assertEquals("ID (IMEI): " + truckImei, ((TextView) details.findViewById(R.id.objectImei)).getText().toString());
        assertEquals("Group: Fleet", ((TextView) details.findViewById(R.id.objectGroup)).getText().toString());
        assertEquals("Pricing plan: Free", ((TextView) details.findViewById(R.id.objectCurrentPricingPlan)).getText().toString());
        assertEquals("London (UTC+00:00)", ((TextView) details.findViewById(R.id.objectTimezone)).getText().toString());

        // Called as the button's handler would be, with no view. The deletion waits for the
        // confirmation that follows.
        details.deleteObject(null);
        TestUtil.clickPositive(TestUtil.latestDialog());
        TestUtil.waitFor(details::isFinishing);
        // Object ids are the keys of the cached objects map.
        assertFalse(GpsHome.getCachedData().userObjects.objects.containsKey(truck));
    }

    @Test
    public void aRefusedDeleteIsShown() throws Exception {
        ObjectListActivity list = Robolectric.buildActivity(ObjectListActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, 0, 0);
        ObjectDetailsActivity details = next(list, ObjectDetailsActivity.class);
        // Truck is removed from the account while the details screen is still open.
        GpsHome.deleteObject(truck); // meanwhile, elsewhere

        details.deleteObject(null);
        AlertDialog confirmation = TestUtil.latestDialog();
        TestUtil.clickPositive(confirmation);
        // Once the server refuses, a new dialog replaces the confirmation.
        TestUtil.waitFor(() -> TestUtil.latestDialog() != confirmation);
        assertEquals(details.getString(R.string.delete_object_error_title), shadowOf(TestUtil.latestDialog()).getTitle().toString());
        assertEquals("This object is not in your account.", shadowOf(TestUtil.latestDialog()).getMessage().toString());
        // After a refused delete the screen stays open.
        assertFalse(details.isFinishing());
    }

    @Test
    public void theEditorAddsAnObjectWithANewGroup() {
        ObjectListActivity list = Robolectric.buildActivity(ObjectListActivity.class).setup().get();
        ListView drawer = list.findViewById(R.id.navigationList);
        // The second entry from the end of the drawer opens the editor to add an object.
        int add = drawer.getAdapter().getCount() - 2;
        drawer.performItemClick(null, add, add);
        ObjectEditorActivity editor = next(list, ObjectEditorActivity.class);

        // Next stays disabled until a name is typed, and click asserts that it is enabled again.
        assertFalse(editor.findViewById(R.id.nameNext).isEnabled());
        ((EditText) editor.findViewById(R.id.objectName)).setText("Van");
        click(editor, R.id.nameNext);
        Spinner models = editor.findViewById(R.id.trackerSpinner);
        assertEquals("Phone tracker app", models.getSelectedItem().toString());
        // The first model is selected by default, and the test picks position 2 instead.
        models.setSelection(2);
        editor.trackerNext(null);
        ((EditText) editor.findViewById(R.id.imeiEditText)).setText(vanImei);
        click(editor, R.id.imeiNext);
        // Moving past the IMEI page completes later, so the test waits for page 3.
        TestUtil.waitFor(() -> editor.mViewPager.getCurrentItem() == 3);
        editor.tzNext(null);

        Spinner groups = editor.findViewById(R.id.groupSpinner);
        // The last group entry asks for a new group name in a dialog.
        groups.setSelection(groups.getAdapter().getCount() - 1);
        TestUtil.waitFor(() -> TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing());
        ((EditText) shadowOf(TestUtil.latestDialog()).getView()).setText("Vans");
        TestUtil.clickPositive(TestUtil.latestDialog());
        // Once the dialog is confirmed, the new group is the selected one.
        assertEquals("Vans", groups.getSelectedItem().toString());
        editor.groupNext(null);

        ListView plans = editor.findViewById(R.id.pricingPlansListView);
        // Plan 0, which the final check reads back as Free.
        plans.performItemClick(null, 0, 0);
        editor.pricingPlanDetailsChoose(null);
        // Choosing a plan leads to the confirmation page, which is page 8.
        assertEquals(8, editor.mViewPager.getCurrentItem());
        click(editor, R.id.confirmCreate);
        TestUtil.waitFor(editor::isFinishing);

        GpsHome.UserObj van = null;
        // The new object is found by name, because its id is not known here.
        for (GpsHome.UserObj o : GpsHome.getCachedData().userObjects.objects.values()) {
            if (o.name.equals("Van")) van = o;
        }
        assertEquals(vanImei, van.imei);
        assertEquals("Vans", van.groupName);
        assertEquals("Free", van.currentPricingPlan);
    }

    @Test
    public void theGroupSpinnerTellsOfTheShownGroupChosenAgain() {
        // The editor is opened directly, without the list, with only the mode extra for adding.
        Intent intent = new Intent().putExtra("edit_mode", "add");
        // setClassName gives the intent its component in the app's package.
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, intent.setClassName(
                "com.wellaria.trackerpro", ObjectEditorActivity.class.getName())).setup().get();
        NoDefaultSpinner groups = editor.findViewById(R.id.groupSpinner);
        // An array, so that the anonymous listener can count into it.
        int[] told = {0};
        groups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                told[0]++;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // as Android does, the spinner itself tells only of a change
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Reselects the position already shown, and NoDefaultSpinner must still call the
            // listener.
            groups.setSelection(groups.getSelectedItemPosition());
        } finally {
            // Cleared in finally, so later tests get Robolectric's default spinner behaviour even
            // if the selection throws.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Exactly one call, for the one reselection.
        assertEquals(1, told[0]);
    }

    @Test
    public void theEditorRenamesAnObject() {
        Intent intent = new Intent().putExtra("object_id", truck).putExtra("edit_mode", "edit");
        ObjectEditorActivity editor = Robolectric.buildActivity(ObjectEditorActivity.class, intent.setClassName(
                "com.wellaria.trackerpro", ObjectEditorActivity.class.getName())).setup().get();
        // Edit mode fills the fields from the object, the IMEI included.
        assertEquals(truckImei, ((EditText) editor.findViewById(R.id.imeiEditText)).getText().toString());
        ((EditText) editor.findViewById(R.id.objectName)).setText("Big truck");
        // Jumps straight to the confirmation page.
        editor.mViewPager.setCurrentItem(8);
        assertEquals("Group: Fleet", ((TextView) editor.findViewById(R.id.confirmObjectGroup)).getText().toString());
        click(editor, R.id.confirmCreate);
        TestUtil.waitFor(editor::isFinishing);
        assertEquals("Big truck", GpsHome.getCachedData().userObjects.objects.get(truck).name);
        // Renaming keeps the object's group.
        assertEquals("Fleet", GpsHome.getCachedData().userObjects.objects.get(truck).groupName);
    }

    @Test
    public void aPaidPlanIsRefusedForMoneyUntilThereIsSome() {
        ObjectListActivity list = Robolectric.buildActivity(ObjectListActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.objectsListView)).performItemClick(null, 0, 0);
        ObjectDetailsActivity details = next(list, ObjectDetailsActivity.class);
        details.changePricingPlan(null);
        ObjectEditorActivity editor = next(details, ObjectEditorActivity.class);
        // Changing the plan opens the editor on the plan page, which is page 5.
        assertEquals(5, editor.mViewPager.getCurrentItem());

        ListView plans = editor.findViewById(R.id.pricingPlansListView);
        assertEquals("Standard", plans.getAdapter().getItem(1).toString());
        // Position 1 is Standard, which costs 300.
        plans.performItemClick(null, 1, 1);
        editor.pricingPlanDetailsChoose(null);
        TestUtil.waitFor(() -> TestUtil.latestDialog() != null && TestUtil.latestDialog().isShowing());
        // With a balance of 0, the plan costing 300 is refused with this message, and the object
        // keeps Free.
        assertEquals("Not enough money: the plan Standard costs 300, the balance is 0.",
                shadowOf(TestUtil.latestDialog()).getMessage().toString());
        assertEquals("Free", GpsHome.getCachedData().userObjects.objects.get(truck).currentPricingPlan);

        // Raising the balance to 1000, above the cost of 300, lets the same choice go through.
        standIn.accounts.setBalance(login, 1000);
        plans.performItemClick(null, 1, 1);
        editor.pricingPlanDetailsChoose(null);
        TestUtil.waitFor(editor::isFinishing);
        assertEquals("Standard", GpsHome.getCachedData().userObjects.objects.get(truck).currentPricingPlan);
    }
}
