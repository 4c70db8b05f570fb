/*
 * Checks RouteHelper and FenceHelper against the route and fence files in the app's golfCar
 * folder. initialize copies the asset only when no file is there, then builds the route or fence
 * lists from the file. A navigation stop list is generated from a route id and a stop index, then
 * advanced one call at a time. Fences are looked up by latitude and longitude. Two tests write
 * their own file first, to pin down stop ordering, nearest-stop distance, ring winding and
 * features without an id.
 */
package com.tortafen.golfcar

import com.tortafen.golfcar.data.RouteStopInfo
import com.tortafen.golfcar.fence.FenceHelper
import com.tortafen.golfcar.route.RouteHelper
import com.tortafen.golfcar.route.SelectStop
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Routes (LocalRouteInfo.json) and geofences (FenceInfo.json) as MainActivity loads them from the assets. */
@RunWith(RobolectricTestRunner::class)
class RouteAndFenceTest {
    /**
     * A getter, so each use resolves against the current test's application context.
     */
    private val golfCarDir get() = File(MyApplication.appContext.getExternalFilesDir(null), "golfCar")

    @Before
    fun setUp() = RouteHelper.clearNavigationStopList()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun routesLoadFromAssetsAndStopsAdvance() {
        RouteHelper.initialize()

        assertTrue(File(golfCarDir, "LocalRouteInfo.json").isFile)
        assertEquals(listOf("1-9洞", "10-18洞"), RouteHelper.nineHoleRoutes.map { it.routeName })
        assertEquals(listOf(702, 704), RouteHelper.eighteenHoleRoutes.map { it.routeId })
        val front = RouteHelper.nineHoleRoutes[0].stopList
        // A SelectStop pairs a stop index with its label. Here the first choices sit at indices 0
        // and 3, and Clubhouse comes last at 19.
        assertEquals(listOf(SelectStop(0, "第1洞A"), SelectStop(3, "第2洞A")), front.take(2))
        assertEquals(SelectStop(19, "Clubhouse"), front.last())

        // Start at hole 9 of 1-9: H9A_T1, H9A_G1, Clubhouse.
        RouteHelper.generateNavigationStopList(696, 17, false)
        // Index 17 with Clubhouse at 19 leaves three stops, and the final destination is the last
        // of them.
        assertEquals("Clubhouse", RouteHelper.getFinalDestinationName())
        assertEquals("H9A_G1", RouteHelper.getFirstNavigationStopInfo().nextStop)
        assertEquals("H9A_T1", RouteHelper.getNextBusStop(false, 50.0, true)?.name) // the first call only selects stop 0
        assertEquals("H9A_G1", RouteHelper.getNextStopNameFromCurrentStop())
        // With the third argument false, the current stop comes back again. With true, as on the
        // next line, the list moves on.
        assertEquals("H9A_T1", RouteHelper.getNextBusStop(false, 20.0, false)?.name)
        assertEquals("H9A_G1", RouteHelper.getNextBusStop(false, 0.0, true)?.name)
        // A first argument of true moves on to Clubhouse even though the third is false.
        assertEquals("Clubhouse", RouteHelper.getNextBusStop(true, 30.0, false)?.name)
        // At the last stop there is no next name, which gives an empty string, not null.
        assertEquals("", RouteHelper.getNextStopNameFromCurrentStop())
        // Past the end the result is null.
        assertNull(RouteHelper.getNextBusStop(false, 0.0, true))
        assertNull(RouteHelper.getNextBusStop(false, 0.0, true)) // still the end, asked again

        // A circular route (as the route screen builds it) wraps round to the holes before the start.
        RouteHelper.clearNavigationStopList()
        RouteHelper.generateNavigationStopList(696, 17, true)
        // The third field is H8A_G1, the hole before the start, where the non-circular list would
        // end at Clubhouse.
        assertEquals(RouteStopInfo("H9A_T1", "H9A_G1", "H8A_G1"), RouteHelper.getFirstNavigationStopInfo())
    }

    @Test
    fun homeBaseStopGoesLastAndNearestRouteIsWithin100m() {
        // A route file already in golfCar/ is kept (the asset is copied only when missing).
        golfCarDir.mkdirs()
        // Clubhouse is written first with category HOME_BASE. The stop lists expected below show
        // it moved to the end.
        File(golfCarDir, "LocalRouteInfo.json").writeText(
            """{"data":[{"type":1,"routeName":"1-9洞","routeId":696,"route_array":[],"busStopList":[
            {"name":"Clubhouse","lat":24.8,"lon":121.0,"remark":"HOME_BASE","category":"HOME_BASE"},
            {"name":"H1A_T1","lat":24.798832,"lon":121.000623,"remark":"","category":"TEE"},
            {"name":"H1A_T2","lat":24.798922,"lon":121.000771,"remark":"","category":"TEE"},
            {"name":"H1A_G1","lat":24.800808,"lon":121.000623,"remark":"","category":"GREEN"},
            {"name":"H2A_T1","lat":24.801168,"lon":121.000623,"remark":"","category":"TEE"}]}]}"""
        )
        RouteHelper.initialize()
        // After the move the indices are H1A_T1 0, H1A_T2 1, H1A_G1 2, H2A_T1 3 and Clubhouse 4.
        // Only indices 0 and 3 and the terminal are offered as choices.
        assertEquals(
            listOf(SelectStop(0, "第1洞A"), SelectStop(3, "第2洞A"), SelectStop(4, "Clubhouse")),
            RouteHelper.nineHoleRoutes.single().stopList
        )
        // Index 3 is H2A_T1 only because Clubhouse moved last. In file order, index 3 would be
        // H1A_G1.
        RouteHelper.generateNavigationStopList(696, 3, false)
        assertEquals("H2A_T1", RouteHelper.getFirstNavigationStopInfo().currentStop)
        assertEquals("Clubhouse", RouteHelper.getFinalDestinationName())

        // ~90 m north of H2A_T1 (index 3 once the terminal is last) is in range; ~110 m is not.
        val near = runBlocking { RouteHelper.selectNearestRouteWithStop(24.801978, 121.000623) }
        // Both probe points differ from H2A_T1 in latitude only: 24.801978 − 24.801168 = 0.00081°
        // and 24.802158 − 24.801168 = 0.00099°, at roughly 111 km per degree.
        assertEquals(Triple(696, 3, "H2A_T1"), near?.let { Triple(it.routeId, it.busStopIndex, it.busStop.name) })
        // The distance is in metres and checked loosely around the expected 90.
        assertTrue(near!!.distance in 85f..95f)
        assertNull(runBlocking { RouteHelper.selectNearestRouteWithStop(24.802158, 121.000623) })
    }

    @Test
    fun fencesFromAssetsAreFoundByPosition() {
        FenceHelper.initialize()

        assertTrue(File(golfCarDir, "FenceInfo.json").isFile)
        assertTrue(FenceHelper.fenceDataReady)
        // The point 24.8, 121.0 falls in exactly one fence, F001, and its speed and alert text
        // come from that feature.
        val clubhouse = FenceHelper.findAllFences(24.8, 121.0).single()
        assertEquals("F001", clubhouse.id)
        assertTrue(clubhouse.polygon.loop(0).isValid) // the file's closing point is not a vertex of its own
        assertEquals(5, clubhouse.limitedSpeed)
        assertEquals("Entering the clubhouse area, speed limited to 5 km/h", clubhouse.alarmMsg)
        // 24.81, 121.0 lies 0.01° north of the clubhouse point and falls in no fence, giving an
        // empty list rather than null.
        assertEquals(8, FenceHelper.findAllFences(24.8026, 121.0029).single().limitedSpeed)
        assertEquals(emptyList<Any>(), FenceHelper.findAllFences(24.81, 121.0))
    }

    @Test
    fun fenceRingWindingDoesNotMatterAndFeaturesWithoutIdAreDropped() {
        golfCarDir.mkdirs()
        // A clockwise ring (fence CW) and an open counter-clockwise one without an id.
        File(golfCarDir, "FenceInfo.json").writeText(
            """{"type":"FeatureCollection","features":[
            {"type":"Feature","properties":{"id":"CW","name":"cw","speedbuffer":7},"geometry":{"type":"Polygon",
             "coordinates":[[[121.0,24.8],[121.0,24.801],[121.001,24.801],[121.001,24.8],[121.0,24.8]]]}},
            {"type":"Feature","properties":{"name":"no id"},"geometry":{"type":"Polygon",
             "coordinates":[[[121.0,24.8],[121.001,24.8],[121.001,24.801]]]}}]}"""
        )
        FenceHelper.initialize()

        // Only CW comes back inside its square; the feature without an id is absent from the
        // results.
        assertEquals(listOf("CW"), FenceHelper.findAllFences(24.8005, 121.0005).map { it.id })
        // findFence yields a single fence or null. The feature's speedbuffer of 7 appears as
        // limitedSpeed.
        assertEquals(7, FenceHelper.findFence(24.8005, 121.0005)?.limitedSpeed)
        // 24.8015 is 0.0005° north of both rings. Were the clockwise ring read as everything
        // outside it, this point would match CW.
        assertEquals(emptyList<String>(), FenceHelper.findAllFenceIds(24.8015, 121.0005))
    }
}
