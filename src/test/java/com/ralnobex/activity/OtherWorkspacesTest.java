/*
 * Robolectric tests for workspace screens that are opened by intent rather than from a dashboard
 * tile. The first test runs eight screens without starting the stub server. It opens the info
 * sheet and the parking payment link where they are shown, then checks that the no-data dialog's
 * button closes the screen, while the choose-line screen stays open. Further tests check the
 * closures map drawing and selection, the city information timeline, the ticket SMS intents and
 * link, and the loading overlay of the web view screen.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHost;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** The workspaces that the dashboard makes no tile for, each opened from its own intent. */
@RunWith(RobolectricTestRunner.class)
public class OtherWorkspacesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void close() {
        AppHost.closeAll();
    }

    @Test
    public void screensWithoutDataShowTheNoDataDialogWhoseButtonClosesThem() throws Exception {
        // Each screen is closed at the end of its pass, so each intent starts on a fresh activity.
        for (Intent intent : Arrays.asList(DAIWorkspaceActivity.createIntent(app),
                PharmaciesWorkspaceActivity.createPharmaciesIntent(app), WeatherWorkspaceActivity.createIntent(app),
                PedestrianZoneWorkspaceActivity.createIntent(app), ParkingWorkspaceActivity.createIntent(app),
                EnvironmentWorkspaceActivity.createIntent(app), SmartBinsWorkspaceActivity.createIntent(app),
                BusLinesWorkspaceActivity.createIntent(app))) {
            WorkspaceActivity screen = (WorkspaceActivity) AppHost.start(intent);
            // The simple class name is passed as the assertion message, so a failure names the
            // screen.
            String name = screen.getClass().getSimpleName();

            View info = screen.findViewById(R.id.iv_workspace_info);
            // The info and parking icons are checked only where they are shown, since not every
            // screen shows them.
            if (info.isShown()) {
                info.performClick();
                AppHost.settle();
                // the info sheet; bus lines show their legend there
                assertEquals(name, screen instanceof BusLinesWorkspaceActivity ? 104 : 100, screen.getSheetId());
                assertTrue(name, ((ViewGroup) screen.findViewById(R.id.ll_bottom_sheet_header)).getChildCount() > 0);
            }
            if (screen.findViewById(R.id.iv_workspace_parking_payment).isShown()) {
                screen.findViewById(R.id.iv_workspace_parking_payment).performClick();
                // The payment icon starts an activity whose data is the parking payment URL
                // string.
                assertEquals(screen.getString(R.string.parking_payment_url), shadowOf(screen).getNextStartedActivity().getDataString());
            }

            AlertDialog dialog = AppHost.shownDialog(screen.getString(R.string.dialog_no_data_title));
            assertNotNull(name, dialog);
            // The screen stays open while the dialog shows; idling after the button click lets the
            // screen finish.
            assertFalse(screen.isFinishing());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(name, screen.isFinishing());
            AppHost.closeAll();
        }

        // the choose-line screen tells the same, and stays
        Activity chooseLine = AppHost.start(BusLinesChooseLineActivity.getStartIntent(app));
        AppHost.shownDialog(app.getString(R.string.dialog_no_data_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooseLine.isFinishing());
        assertEquals(0, ((ViewGroup) chooseLine.findViewById(R.id.tl_choose_line_ovals)).getChildCount());
    }

    private static String shownTitle(Activity screen) {
        // Title of the item currently shown in the closures sheet header.
        return ((TextView) screen.findViewById(R.id.tv_bts_header_closures_name)).getText().toString();
    }

    @Test
    public void closuresDrawTheServedClosuresAndRoadworksAndShowTheSelectedOne() throws Exception {
        StubServer.shared();
        ClosuresWorkspaceActivity screen = (ClosuresWorkspaceActivity) AppHost.start(ClosuresWorkspaceActivity.newIntent(app));
        GoogleMap map = screen.getMap();

        // closure ev4 has a legend at both ends, ev5 ("None" at its end) at its start; roadworks ev6-ev8 one each
        assertEquals(Arrays.asList("ev4", "ev4", "ev5", "ev6", "ev7", "ev8"), AppHost.tags(map.getMarkers()));
        // each closure's path, then its detours
        assertEquals(Arrays.asList("ev4", "ev4", "ev5", "ev5", "ev5"), AppHost.tags(map.getPolylines()));
        // Path and detour colours are read from resources and compared in polyline order.
        int path = ContextCompat.getColor(screen, R.color.colorAppClosuresPath);
        int detour = ContextCompat.getColor(screen, R.color.colorAppClosuresDetour);
        assertEquals(Arrays.asList(path, detour, path, detour, detour),
                map.getPolylines().stream().map(Polyline::getColor).collect(Collectors.toList()));
        // The second polyline, ev4's detour, has four points.
        assertEquals(4, map.getPolylines().get(1).getPoints().size());

        // Marker index 3 carries tag ev6, the first roadwork, so the sheet is expected to show
        // that roadwork's title and description.
        map.clickMarker(map.getMarkers().get(3));
        AppHost.settle();
        assertEquals(101, screen.getSheetId());
        assertEquals("Resurfacing of Hospital Road", shownTitle(screen));
        assertEquals("One lane closed, traffic lights in place.",
                ((TextView) screen.findViewById(R.id.tv_bts_content_description)).getText().toString());

        // a detour selects its closure: its markers come to the front
        map.clickPolyline(map.getPolylines().get(1));
        AppHost.settle();
        assertEquals("Bridge Street closed", shownTitle(screen));
        List<Marker> selected = map.getMarkers().stream().filter(m -> "ev4".equals(m.getTag())).collect(Collectors.toList());
        assertEquals(2, selected.size());
        assertTrue(selected.get(0).getZIndex() > map.getMarkers().get(0).getZIndex());

        // closing the sheet clears the selection
        screen.findViewById(R.id.ll_bts_header_closures_close).performClick();
        AppHost.settle();
        assertEquals(200, screen.getSheetState());
        // After the sheet closes, every marker has the same z-index as the first one, so no marker
        // is raised any more.
        assertTrue(map.getMarkers().stream().allMatch(m -> m.getZIndex() == map.getMarkers().get(0).getZIndex()));
    }

    @Test
    public void cityInformationListsTheTimelineFromTheServer() throws Exception {
        StubServer.shared();
        Activity screen = AppHost.start(CityInformationWorkspaceActivity.newIntent(app));
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The timeline loads asynchronously, so the test waits for items before counting them.
        AppHost.waitUntil("timeline", () -> list.getAdapter().getItemCount() > 0);
        // the stub server answers only the account the screen names
        assertEquals(5, list.getAdapter().getItemCount());
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        // In each row, the first child holds the name and the second holds the text.
        assertEquals("City Hall", ((TextView) first.getChildAt(0)).getText().toString());
        assertEquals("Bridge Street is closed for the bridge inspection until Sunday. Please use the Ring Road detour.",
                ((TextView) first.getChildAt(1)).getText().toString());
    }

    @Test
    public void ticketButtonsStartTheSmsAndTheLinkOpensItsPage() throws Exception {
        // Installs a handler so that an ACTION_SENDTO intent with the sms scheme resolves.
        IntentFilter sms = new IntentFilter(Intent.ACTION_SENDTO);
        sms.addDataScheme("sms");
        AppHost.installHandler("sms", sms);
        Activity screen = AppHost.start(PublicTransportTicketWorkspaceActivity.createPublicTransportTicketIntent(app));

        for (int button : new int[]{R.id.btn_new_ticket, R.id.btn_duplicate_ticket}) {
            screen.findViewById(button).performClick();
            // Each button is expected to address its own number, with the same body text.
            String number = button == R.id.btn_new_ticket ? "90206" : "9000603";
            Intent intent = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, intent.getAction());
            assertEquals("sms:" + number, intent.getDataString());
            assertEquals("DPMO", intent.getStringExtra("sms_body"));
        }

        TextView text = screen.findViewById(R.id.tv_dpmo_text2);
        ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class)[0].onClick(text);
        Intent link = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(app.getString(R.string.dpmo_url), link.getDataString());
    }

    @Test
    public void webViewLoadsItsUrlUnderTheLoadingLayoutUntilLoaded() throws Exception {
        String url = StubServer.shared().url() + "/page";
        // The URL, the title string resource and the title colour resource are passed as extras.
        Activity screen = AppHost.start(new Intent(app, WebViewWorkspaceActivity.class)
                .putExtra("com.ralnobex.EXTRA_URL", url)
                .putExtra("com.ralnobex.EXTRA_TITLE", R.string.dashboard_city_information)
                .putExtra("com.ralnobex.EXTRA_TITLE_COLOR", R.color.colorAppBlack));
        WebView web = screen.findViewById(R.id.webview);
        View loading = screen.findViewById(R.id.rl_loading);

        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(loading.isShown());
        // Calling the client's onPageFinished by hand stands for the end of the load, after which
        // the loading layout must be hidden.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertFalse(loading.isShown());
    }
}
