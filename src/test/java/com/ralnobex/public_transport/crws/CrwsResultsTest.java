/*
 * Tests of the parsed CRWS replies: a search result, a connection detail and an error reply, each
 * built from JSON held in constants. Search and detail results are written into a Parcel and read
 * back by roundTrip, as an intent extra would be. The shared assertConnection then checks the
 * connection fields on the copy that was read back. The error reply is parsed through the
 * parameter's parseResult, checked, and round-tripped too, so the error message must also come
 * through the Parcel.
 */
package com.ralnobex.public_transport.crws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.collect.ImmutableList;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.public_transport.lib.location.LocPoint;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * CRWS replies as the screens get them: parsed, and passed on as intent extras.
 */
@RunWith(RobolectricTestRunner.class)
public class CrwsResultsTest {

    /**
     * The JSON uses single quotes, which the org.json parser accepts. The trip departs at 23:50 in
     * cycle 4 and arrives at 0:10 in cycle 5, and only the first stop carries a list of path
     * points.
     */
    private static final String TRAIN = "{'from':0,'to':1,'dateTime1':'5.3.2024 23:50','dateTime2':'6.3.2024 0:10','delay':2,'delayQuery':'B12',"
            + "'trainData':{'info':{'num1':'12','type':'Bus','color':16711680,'fixedCodes':[{'ttText':'W','desc':'wheelchair'}]},"
            + "'route':[{'station':{'name':'Konak','coorX':38.41,'coorY':27.12},'depTime':'23:50','depCycle':4,'coorX':[38.41,38.42],'coorY':[27.12,27.13]},"
            + "{'station':{'name':'Alsancak','coorX':38.43,'coorY':27.14},'arrTime':'0:10','arrCycle':5}]}}";

    /**
     * The last field of the remark text supplies the id, time and date that the exclusion's info
     * URL is expected to contain.
     */
    private static final String CONNECTION = "{'id':7,'timeLength':'0:20','remarks':{'remarks':[{'type':8192,'text':'a|Konak - Alsancak|1|x|y|CD:5,10:00,1.1.2024'}]},"
            + "'trains':[" + TRAIN + "]}";

    /**
     * The reply has handle 42, a single matched start place, and paging that allows earlier
     * results but not later ones.
     */
    private static final String SEARCH = "{'result':0,'handle':42,'fromObjects':[{'masks':[{'name':'Konak'}],'timetableObject':{'item':{'name':'Konak'},'trTypeId':[2],'coorX':38.41,'coorY':27.12}}],"
            + "'connInfo':{'allowPrev':true,'allowNext':false,'connections':[" + CONNECTION + "]}}";

    private static CrwsConnections.CrwsSearchConnectionsParam searchParam() {
        return new CrwsConnections.CrwsSearchConnectionsParam(
                new CrwsPlaces.CrwsObjectName("Konak", false, 38.41, 27.12, true),
                new CrwsPlaces.CrwsObjectName("Alsancak", true, 0, 0, true),
                new DateTime(2024, 3, 5, 23, 45, DateTimeZone.UTC), true, -1, 3, ImmutableList.of(2, 3));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T roundTrip(T value) {
        // The parcel is rewound before reading, since reading from the write position would find
        // nothing.
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(value, 0);
        parcel.setDataPosition(0);
        // The test's class loader is passed so that the parcel can find the app's Parcelable
        // classes.
        T copy = (T) parcel.readParcelable(CrwsResultsTest.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    /**
     * The connection of CONNECTION, as the screens read it.
     */
    private static void assertConnection(CrwsConnections.CrwsConnectionInfo connection) {
        assertEquals(7, connection.getId());
        CrwsRestrictions.CrwsExclusion exclusion = (CrwsRestrictions.CrwsExclusion) connection.getRestrictions().get(0);
        // The info URL is built from the remark's id, time and date fields; a null argument is
        // enough here.
        assertEquals("http://m.cd.cz/aktualne/vyluka.html?id=5&ido=10:00&datum=1.1.2024", exclusion.getInfoUrl(null));
        assertEquals("W", connection.getLegend().get(0).getTooltipText());

        CrwsConnections.CrwsConnectionTrainInfo train = connection.getTrains().get(0);
        assertEquals(new DateTime(2024, 3, 6, 0, 10), train.getArrival());
        assertEquals("B12", train.getLabel());
        CrwsTrains.CrwsTrainDataInfo trainData = train.getTrainData();
        assertEquals("Bus 12", trainData.getInfo().getDisplayName());
        // The colour 16711680 is 0xFF0000, which comes back with full alpha as 0xFFFF0000.
        assertEquals(0xFFFF0000, trainData.getInfo().getColor());
        // the arrival after midnight falls on the next day by its cycle
        assertEquals(new DateTime(2024, 3, 6, 0, 10), trainData.getRoutes().get(1).getArrivalTime());
        assertEquals(new LocPoint(38.43, 27.14), trainData.getRoutes().get(1).getStation().getLocation());
        // The two points come from the first stop's paired coorX and coorY arrays.
        assertEquals(2, trainData.getRoutes().get(0).getPoints().size());
    }

    @Test
    public void searchResultSurvivesParcel() throws Exception {
        // The result is built from the reply and then round-tripped, so every assertion reads the
        // copy taken from the Parcel.
        CrwsConnections.CrwsSearchConnectionsResult result = roundTrip(
                new CrwsConnections.CrwsSearchConnectionsResult(searchParam(), new JSONObject(SEARCH)));

        assertTrue(result.isSuccessful());
        // The parameter must come back equal to a freshly built one, so its equals covers the
        // places, time and lists.
        assertEquals(searchParam(), result.getParam());
        assertEquals(42, result.getSearchInfo().getHandle());
        CrwsConnections.CrwsConnectionListInfo list = result.getSearchInfo().getConnInfo();
        assertTrue(list.isAllowPrev());
        assertFalse(list.isAllowNext());
        assertConnection(list.getConnections().get(0));
    }

    @Test
    public void connectionDetailSurvivesParcel() throws Exception {
        CrwsConnections.CrwsGetConnectionParam param = new CrwsConnections.CrwsGetConnectionParam(42, 7, false, true);
        CrwsConnections.CrwsGetConnectionResult result = roundTrip(
                new CrwsConnections.CrwsGetConnectionResult(param, new JSONObject(CONNECTION)));

        assertEquals(param, result.getParam());
        assertConnection(result.getConnection());
        // every stop has coordinates, so the map can show the whole journey
        assertTrue(result.isTruncated());
        // The one train of CONNECTION becomes one trip.
        assertEquals(1, result.getTrips().size());
    }

    @Test
    public void exceptionReplyBecomesErrorResult() throws Exception {
        CrwsConnections.CrwsSearchConnectionsParam param = searchParam();
        // An exceptionCode in the reply gives an unsuccessful result with no search info, instead
        // of a parse of connections.
        CrwsConnections.CrwsSearchConnectionsResult result = param.parseResult(GlobalContext.getInstance(), null,
                new JSONObject("{'exceptionCode':'E404','exceptionMessage':'No <b>connection</b> found'}"));

        assertFalse(result.isSuccessful());
        assertNull(result.getSearchInfo());
        CrwsConnections.CrwsSearchConnectionsResult copy = roundTrip(result);
        assertFalse(copy.isSuccessful());
        // The message comes through the Parcel with the <b> markup removed.
        assertEquals("No connection found", copy.getError().getMessage(GlobalContext.getInstance()).toString());
    }
}
