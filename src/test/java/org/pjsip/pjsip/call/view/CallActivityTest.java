/*
 * Robolectric tests that drive CallActivity through a running SipService and a local PbxServer fed
 * from a JSON file. setUp writes the file with two users, one queue and four server calls, points
 * the shared preferences at the server, starts the service with its worker looper paused, and
 * registers the service's binder for binding. Each test injects INVITEs with ring, then open
 * builds the activity from the intent the service started and waits until the server has synced
 * each call. Assertions read views, SipCall flags and server.state(), whose "calls" object and
 * "actions" log has() checks. Because HTTP work runs on other threads, await alternates idle()
 * with short sleeps.
 */
package org.pjsip.pjsip.call.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsip.SipAccount;
import org.pjsip.pjsip.SipCall;
import org.pjsip.pjsip.SipConstants;
import org.pjsip.pjsip.SipService;
import org.pjsip.pjsip.bluetooth.BluetoothAudioRouter;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import pbxstub.PbxServer;
import se.zalvanix.telemontage.tacerto.R;
import se.zalvanix.unified.MainActivity;
import se.zalvanix.unified.SipSettings;
import se.zalvanix.unified.api.ApiHelper;
import se.zalvanix.unified.api.WebSocketManager;

/** The call screen with its call controls and transfer, as SipService opens it, against the PBX
 * stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    /**
     * Raw message given to every ring; its From header gives caller name Alice and number 555,
     * which server call c0 repeats, so the first call shows the same name before and after the
     * server sync.
     */
    private static final String INVITE = "INVITE sip:100@10.0.0.2 SIP/2.0\r\n"
            + "From: \"Alice\" <sip:555@pbx.example>;tag=1\r\nTo: <sip:100@pbx.example>\r\n"
            + "X-ChannelID: 20 1\r\nX-GUID: ab\r\n\r\n";

    private Application app;
    private PbxServer server;
    private SipService service;
    /**
     * Set by open and reused by the tests for recreate and for the pause, stop and destroy at the
     * end of the first test.
     */
    private ActivityController<CallActivity> controller;
    /**
     * Replaced after controller.recreate(), because the old instance is destroyed.
     */
    private CallActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the service is built as well as after each test, so no instance from an
        // earlier test is used by this SipService.
        resetSingletons();
        // Server calls c0..c3 carry the SIP calls 0..3 of account 5; c0 names the caller as the
        // INVITE does, the others by the server's names.
        StringBuilder calls = new StringBuilder();
        // Builds four entries joined by commas, with no comma before the first. For i = 1 it
        // yields "c1" with local id "ch1", pjsip_callid "1", number "551" and name "Kund 1". For i
        // = 0 it yields number "555" and name "Alice".
        for (int i = 0; i < 4; i++) {
            calls.append(i == 0 ? "" : ",").append(String.format("\"c%d\":{\"local\":[{\"id\":\"ch%d\","
                    + "\"state\":\"6\",\"pjsip_callid\":\"%d\",\"pbx_account_id\":5}],\"remote\":"
                    + "[{\"number\":\"55%s\",\"name\":\"%s\"}]}", i, i, i, i == 0 ? "5" : "" + i,
                    i == 0 ? "Alice" : "Kund " + i));
        }
        // Anna Lind (id 7, status "2") and Sven Berg (id 12, extension 1012, status "0") give the
        // users page its busy and free rows. Queue 803 is used for the queue transfer.
        Path data = Files.createTempFile("pbx", ".json");
        Files.write(data, ("{\"users\":[{\"id\":12,\"extension\":\"1012\",\"name\":\"Sven\",\"surname\":"
                + "\"Berg\",\"status\":\"0\"},{\"id\":7,\"extension\":\"1007\",\"name\":\"Anna\","
                + "\"surname\":\"Lind\",\"status\":\"2\"}],\"queues\":[{\"id\":3,\"name\":\"Support\","
                + "\"pbx_queue_number\":\"803\",\"member_total\":4,\"member_available\":2}],"
                + "\"contacts\":[],\"calls\":{" + calls + "}}").getBytes(StandardCharsets.UTF_8));
        server = new PbxServer(data, "tok");
        // start() returns the port; the same base URL serves both the API and the socket setting.
        String url = "http://127.0.0.1:" + server.start();
        // Keys carry the "flutter." prefix in the FlutterSharedPreferences file. commit() writes
        // synchronously, so the values are stored before the service is created.
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.api_base_url", url).putString("flutter.socket_base_url", url)
                .putString("flutter.auth_token_key", "tok").putString("flutter.sip_connection_method", "any")
                .putString("flutter.sip_account_data", "{\"pbx_account_id\":5,\"hostname\":\"pbx.example\","
                        + "\"port\":5060,\"username\":\"100\",\"password\":\"pw\",\"srtp\":\"no\","
                        + "\"transport\":\"udp\"}").commit();
        Settings.System.putInt(app.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 1);
        // The call comes in on a locked phone (the screen asks to dismiss the keyguard)
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);

        // Only create() runs here; the start command is delivered after the worker looper is
        // paused.
        ServiceController<SipService> controller = Robolectric.buildService(SipService.class,
                new Intent(app, SipService.class).setAction(SipConstants.Companion.actionStart())).create();
        service = controller.get();
        // Pausing the service's handler looper keeps the work posted by startCommand queued until
        // idle() drains it. The next line must run after this one.
        shadowOf(worker()).pause();
        controller.startCommand(0, 1);
        idle();
        // Makes bindService for SipService return this instance's binder, so CallActivity talks to
        // the same service the tests drive.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SipService.class), service.onBind(null));
    }

    @After
    public void tearDown() throws Exception {
        // Stopping the server before resetting singletons ends the HTTP side first;
        // resetSingletons then disconnects the socket manager.
        server.stop();
        resetSingletons();
    }

    /**
     * SipSettings and BluetoothAudioRouter are cleared through their setters, ApiHelper and
     * WebSocketManager through their private static "instance" field. Only a WebSocketManager
     * instance is disconnected before its field is set to null.
     */
    private static void resetSingletons() throws Exception {
        SipSettings.setInstance(null);
        BluetoothAudioRouter.setInstance(null);
        for (Class<?> type : new Class<?>[]{ApiHelper.class, WebSocketManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            if (field.get(null) instanceof WebSocketManager) ((WebSocketManager) field.get(null)).disconnect();
            field.set(null, null);
        }
    }

    /**
     * The service keeps its worker Handler in a private field named "handler"; its looper is the
     * one paused in setUp.
     */
    private Looper worker() {
        return ((Handler) ReflectionHelpers.getField(service, "handler")).getLooper();
    }

    /**
     * Main looper, then worker, then main again, so callbacks the worker tasks post back to the
     * main thread also run within one call.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(worker()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the IO work and the main looper until the condition holds. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms sleep, about five seconds plus idle time, before the final
        // assertion fails the test.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** An INVITE for the call id, as the SIP network brings it. */
    private SipCall ring(int callId) {
        // The call id set here is the key by which getCallById returns the SipCall the account
        // created.
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.setCallId(callId);
        prm.getRdata().setWholeMsg(INVITE);
        SipAccount account = ReflectionHelpers.getField(service, "account");
        account.onIncomingCall(prm);
        idle();
        return account.getCallById(callId);
    }

    /** Opens the call screen as SipService opens it and waits until the server has synced it. */
    private void open(SipCall... calls) throws InterruptedException {
        // The service starts the screen from a non-activity context, so the NEW_TASK bit must be
        // set; masking checks only that bit.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        controller = Robolectric.buildActivity(CallActivity.class, opened).setup();
        activity = controller.get();
        // Each call's channelId must equal "ch" plus its SIP id, which the fixture pairs through
        // pjsip_callid, and the list must show exactly as many rows as calls were given.
        await(() -> {
            for (SipCall call : calls) if (!call.channelId.equals("ch" + call.getId())) return false;
            return list().getAdapter().getCount() == calls.length;
        });
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private ListView list() {
        return view(R.id.callActivityCallsListView);
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled the click.
        assertTrue(view(id).performClick());
        idle();
    }

    private static int icon(ImageView view) {
        // Compares by the resource id the drawable was inflated from rather than by bitmap.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private void answer() throws InterruptedException {
        click(R.id.answerCardView);
        // The call buttons becoming visible is taken as the sign that the answer went through.
        await(() -> view(R.id.call_buttons_layout).getVisibility() == View.VISIBLE);
    }

    private boolean has(String action) {
        for (com.google.gson.JsonElement e : server.state().getAsJsonArray("actions")) {
            JsonObject a = e.getAsJsonObject();
            StringBuilder s = new StringBuilder();
            // Joins the action's values in key order, with a space before each value except the
            // one under "action". An entry with action dtmf followed by ch0 and 5 reads "dtmf ch0
            // 5"; "action" must be the first key for such a string to match.
            for (String key : a.keySet()) s.append(key.equals("action") ? "" : " ").append(a.get(key).getAsString());
            if (s.toString().equals(action)) return true;
        }
        return false;
    }

    private void assertRow(int position, int color, int drawable) {
        // getView with a null convertView inflates a fresh row, so the check reflects the
        // adapter's data at that moment.
        View row = list().getAdapter().getView(position, null, list());
        assertEquals(ContextCompat.getColor(activity, color),
                ((CardView) row.findViewById(R.id.call_list_item_cardView)).getCardBackgroundColor().getDefaultColor());
        assertEquals(drawable, icon(row.findViewById(R.id.call_list_item_icon)));
    }

    @Test
    public void callScreenAnswersSwitchesDeclinesAndHangsUp() throws Exception {
        SipCall first = ring(0);
        SipCall second = ring(1);
        // Both calls ring before the screen opens, so it opens with two rows and the first call as
        // current.
        open(first, second);
        assertEquals(activity.getString(R.string.incoming_call), text(R.id.callViewTitleText));
        assertEquals("Alice", text(R.id.currentCallNameText));
        assertEquals("555", text(R.id.currentCallNumberText));
        assertEquals(View.VISIBLE, view(R.id.answerCardView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.call_buttons_layout).getVisibility());
        // The second call is still ringing, so its row keeps the early colour and the
        // received-call icon.
        assertRow(1, R.color.call_early, R.drawable.ic_call_received_white_24dp);
        // BT state 0 from the router: shown, disabled
        assertEquals(R.drawable.ic_bluetooth_disabled_gray_24dp, icon(view(R.id.callActivityBTButton)));

        // Answer: confirmed, timer running, the other call held on the server
        answer();
        assertEquals(View.GONE, view(R.id.answerCardView).getVisibility());
        // Once answered, the title turns into the elapsed time, matched here as 00:00 through
        // 00:09.
        await(() -> text(R.id.callViewTitleText).matches("00:0\\d"));
        // Answering one call puts the other on hold at the server, while c0 itself stays unheld.
        await(() -> server.state().getAsJsonObject("calls").getAsJsonObject("c1").has("hold"));
        assertFalse(server.state().getAsJsonObject("calls").getAsJsonObject("c0").has("hold"));
        assertRow(0, R.color.call_active, R.drawable.ic_local_phone_white_24dp);

        click(R.id.callActivityMicButton);
        // The mute button mutes both calls, not only the current one.
        assertTrue(first.isMuted() && second.isMuted());
        assertEquals(R.drawable.ic_mic_off_white_24dp, icon(view(R.id.callActivityMicButtonImageView)));

        ImageView speaker = view(R.id.callActivitySpeakerButtonLayoutImageView);
        // The speaker icon's alpha shows its state: 0.5 when off, 1 after the click.
        assertEquals(0.5f, speaker.getAlpha(), 0f);
        click(R.id.callActivitySpeakerButtonLayout);
        assertEquals(1f, speaker.getAlpha(), 0f);

        // SCO state 1 turns the Bluetooth icon blue; state -1 hides the button.
        service.onScoStateChanged(1);
        idle();
        assertEquals(R.drawable.ic_bluetooth_blue_24dp, icon(view(R.id.callActivityBTButton)));
        service.onScoStateChanged(-1);
        idle();
        assertEquals(View.GONE, view(R.id.callActivityBTButton).getVisibility());

        // Tap the ringing call: it becomes current with the server's name and number
        list().performItemClick(null, 1, 1);
        idle();
        assertTrue(second.isAutoAnswer() && !first.isAutoAnswer());
        assertEquals("Kund 1", text(R.id.currentCallNameText));
        assertEquals("551", text(R.id.currentCallNumberText));

        // Decline it: the answered call takes over
        click(R.id.hangupCardView);
        // Declining the ringing call leaves one row and hands auto-answer back to the answered
        // call.
        await(() -> list().getAdapter().getCount() == 1 && first.isAutoAnswer());
        await(() -> "Alice".equals(text(R.id.currentCallNameText)));

        // Cleared so the next started activity checked is the one the Home button opens.
        shadowOf(app).clearNextStartedActivities();
        click(R.id.callActivityHomeButton);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        click(R.id.hangupCardView);
        // Hanging up the last call finishes the screen.
        await(() -> activity.isFinishing());
        // The duration timer ends with the screen
        Timer timer = ReflectionHelpers.getField(activity, "updateTimer");
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override public void run() { }
        }, 0));
    }

    @Test
    public void holdRecordAndDtmfGoThroughTheApiAndFailureShowsRedSnackbar() throws Exception {
        open(ring(0));
        answer();
        // Hold is a toggle: the label reads "resume" while held and returns to "pause call" after
        // the second tap.
        click(R.id.holdCallLinearLayout);
        await(() -> activity.getString(R.string.resume).equals(text(R.id.holdCallTextView)));
        assertTrue(server.state().getAsJsonObject("calls").getAsJsonObject("c0").has("hold"));
        click(R.id.holdCallLinearLayout);
        await(() -> activity.getString(R.string.pause_call).equals(text(R.id.holdCallTextView)));

        click(R.id.recordCallLinearLayout);
        await(() -> activity.getString(R.string.record_stop).equals(text(R.id.recordCallTextView)));
        assertTrue(has("record ch0"));
        click(R.id.recordCallLinearLayout);
        await(() -> activity.getString(R.string.record_start).equals(text(R.id.recordCallTextView)));
        // Stopping the recording logs a stoprecording action with the value 1 rather than the
        // channel id.
        assertTrue(has("stoprecording 1"));

        // The dial pad opens as a fragment tagged DialPadBottomSheetFragment. Each digit is
        // appended to its input and sent as a separate dtmf action on ch0.
        click(R.id.dialPadLinearLayout);
        Fragment pad = activity.getSupportFragmentManager().findFragmentByTag("DialPadBottomSheetFragment");
        assertTrue(pad.getView().findViewById(R.id.dial_button_5).performClick());
        assertTrue(pad.getView().findViewById(R.id.dial_button_star).performClick());
        assertEquals("5*", ((TextView) pad.getView().findViewById(R.id.dial_pad_input)).getText().toString());
        await(() -> has("dtmf ch0 5") && has("dtmf ch0 *"));
        // Turned with the dial pad open: the new screen's pad sends on
        controller.recreate();
        activity = controller.get();
        idle();
        pad = activity.getSupportFragmentManager().findFragmentByTag("DialPadBottomSheetFragment");
        assertTrue(pad.getView().findViewById(R.id.dial_button_7).performClick());
        await(() -> has("dtmf ch0 7"));

        // With the server down, the record request fails, and the snackbar shows the failure text
        // in white on dark red.
        server.stop();
        click(R.id.recordCallLinearLayout);
        String failed = activity.getString(R.string.record_start_failed_message);
        await(() -> {
            TextView message = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
            return message != null && failed.equals(message.getText().toString());
        });
        TextView message = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        assertEquals(Color.WHITE, message.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.dark_red),
                ((ColorStateList) ReflectionHelpers.getField(message.getParent().getParent(), "backgroundTint"))
                        .getDefaultColor());
    }

    /**
     * The dialog is found by its tag; idle() afterwards lets the pager attach its pages.
     */
    private ViewPager showTransferDialog() {
        click(R.id.transferCallLinearLayout);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TransferDialog");
        ViewPager pager = dialog.getView().findViewById(R.id.transfer_view_pager);
        idle();
        return pager;
    }

    /**
     * A listId of 0 returns the page root, which the dial pad page uses. Otherwise it waits until
     * the list has more than row items and returns a freshly inflated row, so any selection seen
     * on it must come from the adapter.
     */
    private View page(ViewPager pager, int position, int listId, int row) throws InterruptedException {
        pager.setCurrentItem(position);
        idle();
        View page = ((TransferPagerAdapter) pager.getAdapter()).getItem(position).getView();
        if (listId == 0) return page;
        ListView list = page.findViewById(listId);
        await(() -> list.getAdapter().getCount() > row);
        return list.getAdapter().getView(row, null, list);
    }

    /**
     * Selects the row and answers it, so the next transfer acts on that call's channel.
     */
    private void current(int position) throws InterruptedException {
        list().performItemClick(null, position, position);
        idle();
        answer();
    }

    @Test
    public void transferDialogUsersQueuesAndDialPad() throws Exception {
        // Four calls map to server channels ch0 to ch3.
        SipCall[] calls = {ring(0), ring(1), ring(2), ring(3)};
        open(calls);
        answer();
        ViewPager pager = showTransferDialog();
        // Three pages: users, queues and, at index 2, the dial pad.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.dialpad), pager.getAdapter().getPageTitle(2));

        // Users page, sorted by name: Anna is busy (wait shown), Sven is not
        View anna = page(pager, 0, R.id.transfer_users_list_view, 0);
        assertEquals("Anna Lind", ((TextView) anna.findViewById(R.id.user_item_title)).getText().toString());
        assertEquals("AL", ((TextView) anna.findViewById(R.id.user_item_avatar_text)).getText().toString());
        assertEquals(View.GONE, anna.findViewById(R.id.user_item_buttons_layout).getVisibility());
        assertEquals(View.GONE, page(pager, 0, R.id.transfer_users_list_view, 1)
                .findViewById(R.id.user_item_wait_card_view).getVisibility());
        assertEquals(View.VISIBLE, anna.findViewById(R.id.user_item_wait_card_view).getVisibility());
        anna.findViewById(R.id.user_item_wait_button).performClick();
        // Waiting on Anna logs her user id 7 with the channel and closes the transfer dialog.
        await(() -> has("waiton ch0 7"));
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("TransferDialog"));

        // Attended to Sven, then cancelled on the call screen
        pager = showTransferDialog();
        // Clicking Sven's row marks him as selected. The re-inflated row then shows the action
        // buttons because the selection is held outside the view.
        page(pager, 0, R.id.transfer_users_list_view, 1).performClick();
        View sven = page(pager, 0, R.id.transfer_users_list_view, 1);
        assertEquals(View.VISIBLE, sven.findViewById(R.id.user_item_buttons_layout).getVisibility());
        sven.findViewById(R.id.user_item_attended_button).performClick();
        await(() -> view(R.id.attended_transfer_view).getVisibility() == View.VISIBLE);
        // During an attended transfer the current-call name shows the target's extension 1012.
        assertEquals("1012", text(R.id.currentCallNameText));
        click(R.id.attended_cancel_button);
        await(() -> view(R.id.attended_transfer_view).getVisibility() == View.GONE && has("atxfercancel ch0"));

        // Dial pad: the buttons follow the input; attended to 20, confirmed
        pager = showTransferDialog();
        // The transfer buttons are visible only while the input has digits: one digit shows them,
        // and backspace back to empty hides them.
        View pad = page(pager, 2, 0, 0);
        View buttons = pad.findViewById(R.id.dial_pad_transfer_buttons_layout);
        pad.findViewById(R.id.dial_button_2).performClick();
        assertEquals(View.VISIBLE, buttons.getVisibility());
        pad.findViewById(R.id.dial_button_backspace).performClick();
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        pad.findViewById(R.id.dial_button_2).performClick();
        pad.findViewById(R.id.dial_button_0).performClick();
        pad.findViewById(R.id.dial_pad_attended_button).performClick();
        // An attended transfer from the pad logs atxfer with the typed number 20; the confirm
        // button then logs atxferconfirm.
        await(() -> view(R.id.attended_transfer_view).getVisibility() == View.VISIBLE && has("atxfer ch0 20"));
        click(R.id.attended_confirm_button);
        await(() -> has("atxferconfirm ch0"));

        // Direct transfers, each of another answered call: users page, queues page, dial pad
        current(1);
        // Sven is still the tapped user
        sven = page(showTransferDialog(), 0, R.id.transfer_users_list_view, 1);
        assertEquals(View.VISIBLE, sven.findViewById(R.id.user_item_buttons_layout).getVisibility());
        sven.findViewById(R.id.user_item_direct_button).performClick();
        // Direct transfers to a user send the user's extension, not the id.
        await(() -> has("transfer ch1 1012"));

        current(2);
        pager = showTransferDialog();
        View queue = page(pager, 1, R.id.transfer_queues_list_view, 0);
        // A queue's direct button stays hidden until its row is clicked; the transfer then sends
        // the queue number 803.
        assertEquals(View.GONE, queue.findViewById(R.id.queue_item_direct_cardView).getVisibility());
        ListView queues = ((TransferPagerAdapter) pager.getAdapter()).getItem(1).getView()
                .findViewById(R.id.transfer_queues_list_view);
        queues.performItemClick(queue, 0, 0);
        queue = page(pager, 1, R.id.transfer_queues_list_view, 0);
        assertEquals(View.VISIBLE, queue.findViewById(R.id.queue_item_direct_cardView).getVisibility());
        queue.findViewById(R.id.queue_item_direct_button).performClick();
        await(() -> has("transfer ch2 803"));

        current(3);
        pad = page(showTransferDialog(), 2, 0, 0);
        pad.findViewById(R.id.dial_button_7).performClick();
        pad.findViewById(R.id.dial_pad_direct_button).performClick();
        // A pad transfer sends the typed digits as entered, here 7, on the third answered call's
        // channel.
        await(() -> has("transfer ch3 7"));
    }
}
