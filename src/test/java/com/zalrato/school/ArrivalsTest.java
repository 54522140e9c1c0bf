/*
 * Drives the arrivals screen end to end under Robolectric, against the in-process backend that
 * BackendTestBase starts for each test, logged in as register code 1001. Each test opens the
 * screen through openArrivals, which waits for its three opening loads. It then acts through menu
 * items, filter dialogs, row buttons, pushes or the main looper's clock, and checks both the rows
 * the list adapter builds and what the backend store recorded. The row, text and menu helpers read
 * views straight from the adapter and the shadowed options menu, and waitUntil bridges the service
 * calls that answer on their own threads.
 */
package com.zalrato.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalrato.school.messaging.DEMessagingService;
import com.zalrato.school.views.DEArrivingView;
import com.zalrato.school.views.DEMainMenu2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest extends BackendTestBase {

    /** The trips by arrival time; a class filter shown as a token; hiding a trip. */
    @Test
    public void listsFiltersAndHidesTrips() throws Exception {
        DEArrivingView view = openArrivals().get();
        // Rows alternate a section header and a trip: three sections by time to arrival, one trip
        // each, six rows in all.
        assertEquals("Acabaram de chegar", text(row(view, 0), R.id.header_text));
        assertEquals("Pedro Henrique Alves", text(row(view, 1), R.id.student_name));
        assertEquals("Chegando agora", text(row(view, 2), R.id.header_text));
        assertEquals("Gabriel Santos", text(row(view, 3), R.id.student_name));
        assertEquals("Patrícia Santos", text(row(view, 3), R.id.responsible_name));
        assertEquals("Mãe", text(row(view, 3), R.id.responsible_kinship));
        assertEquals("Onix vermelho", text(row(view, 3), R.id.vehicle_model));
        assertEquals("Portão principal", text(row(view, 3), R.id.gate_name));
        assertEquals("+10 min", text(row(view, 4), R.id.header_text));
        assertEquals("Lucas Ferreira", text(row(view, 5), R.id.student_name));

        // The class filter opens a dialog whose items load from the backend; the pick becomes a
        // token and shows the classes header.
        shadowOf(view).clickMenuItem(R.id.menu_filter_class);
        pickInFilter("1º Ano A");
        ViewGroup tokens = view.findViewById(R.id.classes_tokens);
        assertEquals("1º Ano A", text(tokens.getChildAt(0), R.id.token_name));
        assertEquals(View.VISIBLE, view.findViewById(R.id.classes_header).getVisibility());
        // With the class filter, only one section and its trip remain, so there are two rows.
        waitUntil(() -> list(view).getCount() == 2);
        assertEquals("Gabriel Santos", text(row(view, 1), R.id.student_name));

        // Hiding asks for confirmation; the positive button sends the hide call, after which the
        // list is empty and the no-trips text shows.
        row(view, 1).findViewById(R.id.delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> list(view).getCount() == 0);
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_no_trips).getVisibility());
        // The backend records the hide in trip 1's hiddenBy array, whose first entry must be 1.
        assertEquals(1, backend.getStore().find("trips", "idTrip", 1).path("hiddenBy").path(0).asInt());
    }

    /** Gates filter the list; removing the token, or clearing, brings all trips back. */
    @Test
    public void filtersByGate() throws Exception {
        DEArrivingView view = openArrivals().get();

        shadowOf(view).clickMenuItem(R.id.menu_filter_gate);
        pickInFilter("Portão lateral");
        ViewGroup tokens = view.findViewById(R.id.gates_tokens);
        assertEquals("Portão lateral", text(tokens.getChildAt(0), R.id.token_name));
        // The side gate keeps one trip under its header: two rows.
        waitUntil(() -> list(view).getCount() == 2);
        assertEquals("Lucas Ferreira", text(row(view, 1), R.id.student_name));

        // Removing the only gate token hides the gates header, and the reload brings back all six
        // rows.
        tokens.getChildAt(0).findViewById(R.id.delete_token).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.gates_header).getVisibility());
        waitUntil(() -> list(view).getCount() == 6);
    }

    /** The sound switch: offered by the stand-in, turned off there, and shown off after the next load. */
    @Test
    public void switchesTheArrivalSound() throws Exception {
        DEArrivingView view = openArrivals().get();
        // Before any switch, the alarm item is shown and titled for the sound being on.
        MenuItem alarm = menu(view).findItem(R.id.menu_switch_alarm);
        assertTrue(alarm.isVisible());
        assertEquals("Som ligado", alarm.getTitle().toString());

        shadowOf(view).clickMenuItem(R.id.menu_switch_alarm);
        assertEquals("Desligando o som das chegadas…", ShadowToast.getTextOfLatestToast());
        // The switch only tells the backend, which adds one entry to soundOffProfessionals; the
        // title changes only when a refresh reads the setting back.
        waitUntil(() -> backend.getStore().root().path("arrivingSettings").path("soundOffProfessionals").size() == 1);
        shadowOf(view).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> "Som desligado".equals(menu(view).findItem(R.id.menu_switch_alarm).getTitle().toString()));
    }

    /** The refresh item counts 30 seconds down, then the list reloads; pausing stops the count. */
    @Test
    public void countsDownAndReloads() throws Exception {
        ActivityController<DEArrivingView> controller = openArrivals();
        DEArrivingView view = controller.get();
        // The countdown text lives in the refresh item's action view.
        TextView timer = menu(view).findItem(R.id.menu_refresh).getActionView().findViewById(R.id.timer_text);


        // One second in, the display reads 29: it shows the seconds left of 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("29", timer.getText().toString());
        // This is changed in the backend only, so only the timed reload can show it.
        backend.getStore().find("trips", "idTrip", 2).put("isFinished", true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(27));
        // At 28 seconds the toast count is still the 3 from the opening loads, so no load has run
        // yet.
        assertEquals("no reload before 30 s", 3, ShadowToast.shownToastCount());
        // Three more seconds pass the 30-second mark and the timer's completion reloads: the
        // finished trip now shows on row 1, one section goes, and five rows are left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> list(view).getCount() == 5);
        assertEquals("Lucas Ferreira", text(row(view, 1), R.id.student_name));

        // Pausing the activity pauses the timer, so the text stays frozen for the next five
        // seconds.
        controller.pause();
        String left = timer.getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(left, timer.getText().toString());
    }

    /** A push reloads the list; command 4 also shows the arrival toast and sounds the horn, a "reload" one neither. */
    @Test
    public void pushReloadsAndCommandFourToasts() throws Exception {
        DEArrivingView view = openArrivals().get();
        DEMessagingService service = Robolectric.setupService(DEMessagingService.class);

        // Every media player that is created is kept, so the horn can be checked and counted.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Giving every source a media info lets the shadow players prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // Trip 2 is now two minutes away, so the reload the push starts lists it in a nearer
        // section.
        backend.getStore().find("trips", "idTrip", 2).put("TTA", "00:02");
        ShadowToast.reset();
        // Command 4 with subCommand arrivingAtSchool builds the toast from kinship, student name
        // and TTA, plays the horn and reloads.
        service.onMessageReceived(push("4", "{\"subCommand\":\"arrivingAtSchool\",\"gender\":\"F\","
                + "\"kinship\":\"Mãe\",\"studentName\":\"Lucas Ferreira\",\"TTA\":\"em 2 min\"}"));
        assertEquals("A Mãe de Lucas Ferreira está chegando à escola em 2 min", ShadowToast.getTextOfLatestToast());
        assertEquals("the horn", ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Trip 2 leaving the ten-minute section empties it, so its header goes and five rows
        // remain, with that trip last.
        waitUntil(() -> list(view).getCount() == 5);
        assertEquals("Lucas Ferreira", text(row(view, 4), R.id.student_name));

        // Once hidden in the backend, trip 2 drops out at the next reload.
        backend.getStore().find("trips", "idTrip", 2).withArray("hiddenBy").add(1);
        ShadowToast.reset();
        // A reload subcommand only reloads: no toast and no new player.
        service.onMessageReceived(push("4", "{\"subCommand\":\"reload\"}"));
        assertNull(ShadowToast.getLatestToast());
        assertEquals("no second horn", 1, players.size());
        waitUntil(() -> list(view).getCount() == 4);
    }

    /** A trip gone from the stand-in can't be hidden, and a refused load keeps the list: both are told. */
    @Test
    public void tellsWhenHidingOrLoadingFails() throws Exception {
        DEArrivingView view = openArrivals().get();

        // With the first stored trip gone from the backend, hiding row 3's trip fails, and a toast
        // says so.
        backend.getStore().list("trips").remove(0);
        row(view, 3).findViewById(R.id.delete).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitUntil(() -> "Não foi possível ocultar a chegada".equals(ShadowToast.getTextOfLatestToast()));

        // A new password in the backend makes the stored login fail, so the refresh is refused and
        // the list keeps its six rows.
        backend.getStore().find("professionals", "registerCode", "1001").put("password", "nova");
        shadowOf(view).clickMenuItem(R.id.menu_refresh);
        waitUntil(() -> "Não foi possível carregar as chegadas".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(6, list(view).getCount());
    }

    /**
     * Logs in as the principal and starts the screen as the host would (nothing in the app starts it); returns
     * once the three loads the opening starts (two filters, resume) have shown all six rows.
     */
    private ActivityController<DEArrivingView> openArrivals() throws Exception {
        // Register code 1001 logs in as the principal; the screen is then built directly with an
        // intent from the main menu.
        DEMainMenu2 menu = openMainMenu("1001", "senha1");
        // Toasts are counted from here, so the wait below sees exactly the three that the opening
        // loads show.
        ShadowToast.reset();
        ActivityController<DEArrivingView> controller =
                Robolectric.buildActivity(DEArrivingView.class, new Intent(menu, DEArrivingView.class)).setup();
        waitUntil(() -> ShadowToast.shownToastCount() == 3 && list(controller.get()).getCount() == 6);
        return controller;
    }

    private static ListAdapter list(DEArrivingView view) {
        return ((ListView) view.findViewById(R.id.arriving_list_view)).getAdapter();
    }

    private static View row(DEArrivingView view, int position) {
        ListView list = view.findViewById(R.id.arriving_list_view);
        // Builds a fresh row from the adapter instead of reading the ListView's children, so no
        // layout pass is needed; clicks go to the listeners the adapter sets.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Menu menu(DEArrivingView view) {
        return shadowOf(view).getOptionsMenu();
    }

    /** In the open filter dialog: waits for the items, ticks the named one and confirms. */
    private static void pickInFilter(String name) throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView items = dialog.findViewById(R.id.item_list);
        // The items come from a service call, so the list stays empty until that call answers.
        waitUntil(() -> items.getAdapter().getCount() > 0);
        // Every item with the name is ticked, duplicates included; the dialog is confirmed even if
        // none matched.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (text(item, R.id.filter_item_name).equals(name)) {
                item.performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the confirmation posts, such as the reload the filter starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickDialogButton(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RemoteMessage push(String command, String parameters) {
        // Builds a push as the messaging service receives it: a command, its JSON parameters and
        // an empty message.
        return new RemoteMessage.Builder("school@fcm").addData("command", command)
                .addData("parameters", parameters).addData("message", "").build();
    }

    /** An arrival exactly on a section bound, 10 minutes away, is listed in the section it opens. */
    @Test
    public void arrivalOnASectionBoundIsListed() throws Exception {
        // A TTA of exactly 00:10 sits on the bound of the ten-minute section; it is set before
        // opening, so the first load sees it.
        backend.getStore().find("trips", "idTrip", 2).put("TTA", "00:10");
        DEArrivingView view = openArrivals().get();
        assertEquals("+10 min", text(row(view, 4), R.id.header_text));
        assertEquals("Lucas Ferreira", text(row(view, 5), R.id.student_name));
    }
}
