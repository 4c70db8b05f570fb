/*
 * Loads a route JSON file from the app assets, decodes it into routes with their stops, and keeps
 * the navigation state for one trip in this singleton. initialize or updateRouteInfo must run
 * first: each resets every list and the current stop index, then rebuilds the routes and the nine-
 * and eighteen-hole route options. generateNavigationStopList then fixes the ordered stops for a
 * trip, and getNextBusStop moves a shared index through them, which the name getters read.
 * selectNearestRouteWithStop finds the closest stop within NEARBY_DISTANCE among a fixed set of
 * routes.
 */
package com.tortafen.golfcar.route

import android.location.Location
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.ROUTE_FILE_NAME
import com.tortafen.golfcar.data.RouteStopInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

object RouteHelper {

    private const val TAG = "RouteHelper"
    private const val TYPE_NINE = 1
    private const val TYPE_EIGHTEEN = 2
    private const val REMARK_TERMINAL = "HOME_BASE"
    private var mStrRouteInfo: String = ""
    private var mAllRoutes: MutableList<Route> = mutableListOf()
    private var mIRoutes: MutableList<IRoute> = mutableListOf()
    private var mRouteInfosNine: MutableList<RouteOption> = mutableListOf()
    private var mRouteInfosEighteen: MutableList<RouteOption> = mutableListOf()

    private var mNavigationStopList: MutableList<BusStop> = mutableListOf()
    /**
     * Null means navigation has not started; the first getNextBusStop call sets it to 0.
     */
    private var mCurrentBusStopIndex: Int? = null
    val NEXT_STOP_DISTANCE = 10f
    /**
     * Radius in meters, since Location.distanceBetween reports meters.
     */
    private const val NEARBY_DISTANCE = 100f


    fun initialize() {
        mStrRouteInfo = readGolfRouteFile()
        getAllRoutes(mStrRouteInfo)
    }

    fun updateRouteInfo(){
        mStrRouteInfo = readGolfRouteFile()
        getAllRoutes(mStrRouteInfo)
    }

    private fun readGolfRouteFile(): String {
        return try {
            // Any exception here yields an empty string, which then fails to parse in getAllRoutes
            // and leaves every list empty.
            val file = Utility.copyFileToInternalStorage(MyApplication.appContext, Utility.SourceType.ASSET, ROUTE_FILE_NAME)
            file.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "Error reading LocalRouteInfo.json: ${e.message}")
            ""
        }
    }

    private fun getAllRoutes(jsonString: String) {
        // Clearing before parsing means a failed parse leaves empty state rather than the previous
        // file's routes.
        mAllRoutes.clear()
        mIRoutes.clear()
        mRouteInfosNine.clear()
        mRouteInfosEighteen.clear()
        mNavigationStopList.clear()
        mCurrentBusStopIndex = null

        val json = Json { ignoreUnknownKeys = true }
        val routesElement = try {
            json.parseToJsonElement(jsonString).jsonObject["data"]
                ?: error("Missing 'routes' field in JSON")
        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "Error parsing LocalRouteInfo.json: ${e.message}")
            return
        }

        // Decoding sits outside the try, so a malformed route entry throws to the caller of
        // initialize or updateRouteInfo.
        json.decodeFromJsonElement(ListSerializer(Route.serializer()), routesElement).forEach { route ->
            mAllRoutes.add(route)
        }

        // Terminal stops are moved to the end of each route
        mAllRoutes = mAllRoutes.map { route ->
            route.copy(
                busStopList = route.busStopList.sortedBy { if (it.remark == REMARK_TERMINAL) 1 else 0 }
            )
        }.toMutableList()

        // The options are built after the terminal sort, so the SelectStop indexes from
        // getStopNamesForRoute follow the sorted stop order.
        mAllRoutes.filter { it.type == TYPE_NINE }
            .forEach { route ->
                mRouteInfosNine.add(
                    RouteOption(
                        routeId = route.routeId,
                        routeName = route.routeName,
                        defaultHole = 0,
                        stopList = getStopNamesForRoute(route.routeId)
                    )
                )
            }

        mAllRoutes.filter { it.type == TYPE_EIGHTEEN }
            .forEach { route ->
                mRouteInfosEighteen.add(
                    RouteOption(
                        routeId = route.routeId,
                        routeName = route.routeName,
                        defaultHole = 0,
                        stopList = getStopNamesForRoute(route.routeId)
                    )
                )
            }
    }

    /**
     * @param [routeId] 路線 ID
     * @param [startHole] 開始洞口
     * @param [isCircularRoute] 是否為環繞路線
     */
    fun generateNavigationStopList(routeId: Int,  startHole: Int, isCircularRoute: Boolean) {
        // An unknown routeId returns here and keeps the previous navigation list.
        val route = mAllRoutes.find { it.routeId == routeId } ?: return
        mNavigationStopList.clear()

        // With stops A,B,C,D and startHole 1, a circular route gives B,C,D,A and a non-circular
        // one gives B,C,D. The current index is not reset, so a trip starts at the first stop only
        // if the index was already null.
        val newStopList: List<BusStop> = if (isCircularRoute) {
            route.busStopList.drop(startHole) + route.busStopList.take(startHole)
        } else {
            route.busStopList.drop(startHole)
        }
        mNavigationStopList.addAll(newStopList)

        mNavigationStopList.forEach {
            DebugHelper.debugLog(
                tag = TAG,
                log = "size = ${mNavigationStopList.size} , ${it.name}  ${translateStopName(it.name, true)}"
            )
        }
    }

    fun getNextBusStop(
        isForceSkipCurrentGoal: Boolean = false,
        leftDistance: Double?,
        isArrival: Boolean?
    ): BusStop? {

        if (mNavigationStopList.isEmpty()) {
            return null
        }

        when {
            // The first call only starts at index 0 and ignores the skip and arrival flags.
            mCurrentBusStopIndex == null -> {
                mCurrentBusStopIndex = 0
            }

            isForceSkipCurrentGoal -> {
                mCurrentBusStopIndex = mCurrentBusStopIndex!! + 1
            }

            // A null or false isArrival leaves the index unchanged, so the same stop is returned
            // again.
            isArrival != null && isArrival -> {
                mCurrentBusStopIndex = mCurrentBusStopIndex!! + 1
            }
        }

        // Once the index passes the last stop this returns null, and further skips or arrivals
        // keep it past the end.
        return if (mCurrentBusStopIndex!! < mNavigationStopList.size){
            DebugHelper.debugLog(
                tag = TAG,
                log = "CurrentBusStop = ${mNavigationStopList[mCurrentBusStopIndex!!].name}"
            )
            mNavigationStopList[mCurrentBusStopIndex!!]
        } else{
            null
        }
    }

    /**
     * Returns an empty string before navigation starts or when the current stop is the last one.
     */
    fun getNextStopNameFromCurrentStop(): String{
        mCurrentBusStopIndex?.let { index ->
            return if (index + 1 < mNavigationStopList.size) {
                mNavigationStopList[index + 1].name
            } else {
                ""
            }
        } ?: return ""
    }

    fun getFinalDestinationName(): String{
        return if(mNavigationStopList.isEmpty()){
            ""
        } else {
            mNavigationStopList.last().name
        }
    }

    /**
     * Needs a non-empty navigation list, or indexing element 0 throws.
     */
    fun getFirstNavigationStopInfo(): RouteStopInfo {
        return RouteStopInfo(
            mNavigationStopList[0].name,
            if (mNavigationStopList.size > 1) mNavigationStopList[1].name else "",
            getFinalDestinationName()
        )
    }

    /**
     * These expose the same list objects that getAllRoutes clears and refills, so a held reference
     * sees each reload.
     */
    val nineHoleRoutes: List<RouteOption> get() = mRouteInfosNine
    val eighteenHoleRoutes: List<RouteOption> get() = mRouteInfosEighteen


    fun clearNavigationStopList(){
        mNavigationStopList.clear()
        mCurrentBusStopIndex = null
    }

    /**
     * A name must split into exactly two parts on "_", and only the first "T" stop for each prefix
     * is kept. For example, H1_T1, H1_T2 and H1_G give one entry, "第1洞", at the index of H1_T1.
     * HOME_BASE stops are added under their raw name.
     */
    private fun getStopNamesForRoute(routeId: Int): List<SelectStop> {
        val route = mAllRoutes.find { it.routeId == routeId } ?: return emptyList()
        val uniquePrefixes = mutableSetOf<String>()
        val result = mutableListOf<SelectStop>()

        route.busStopList.forEachIndexed { index, stop ->
            // 分割字串並檢查前半部分是否唯一
            val parts = stop.name.split("_")
            if (parts.size == 2) {
                val prefix = parts[0]
                val suffix = parts[1]
                // 檢查是否為唯一前綴且以 "T" 開頭，並轉換為中文名稱
                if (prefix !in uniquePrefixes && suffix.startsWith("T")) {
                    uniquePrefixes.add(prefix)
                    result.add(SelectStop(index, translateStopName(stop.name, false)))
                }
            }
            // 檢查 remark 是否為 "HOME_BASE"，並保持原始名稱
            if (stop.remark == REMARK_TERMINAL) {
                result.add(SelectStop(index, stop.name))
            }
        }

        return result
    }

    private fun translateStopName(name: String, isAppendTypeName: Boolean): String {
        // 正規表達式，捕捉："H" 後的數字、"H" 後的字母部分、底線後的字母、底線後的數字
        val regex = """H(\d+)([A-Z0-9]*)_([A-Z]+)(\d*)""".toRegex()
        // find matches anywhere in the name, so text before the "H" is ignored; a name with no
        // match comes back unchanged.
        val matchResult = regex.find(name) ?: return name
        var (holeNumber, holeLetter, typeCode, typeIndex) = matchResult.destructured

        val typeName = when (typeCode) {
            "T" -> "發球台"
            "G" -> "果嶺"
            "FW" -> "球道"
            else -> typeCode
        }

        // For H10A_FW2 the groups are 10, A, FW and 2, giving "第10洞A 球道2" with the type name and
        // "第10洞A" without it.
        return if (isAppendTypeName){
            "第$holeNumber" + "洞$holeLetter $typeName$typeIndex"
        }else{
            "第$holeNumber" + "洞$holeLetter"
        }
    }

    val iRoutes: List<IRoute> get() = mIRoutes

    private fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
        val results = FloatArray(1)
        // distanceBetween writes the distance in meters into results[0].
        Location.distanceBetween(lat1, lon1, lat2, lon2, results)
        return results[0]
    }

    /**
     * Returns the index, stop and distance of the closest stop within maxDistance, or null if the
     * route has no stop that close.
     */
    private fun findNearestStop(
        route: Route,
        currentLat: Double,
        currentLon: Double,
        maxDistance: Float = NEARBY_DISTANCE
    ): Triple<Int, BusStop, Float>? {
        if (route.busStopList.isEmpty()) return null

        // 計算所有站點距離並紀錄詳細資訊（包含索引）
        val stopsWithDistance = route.busStopList.mapIndexed { index, stop ->
            DebugHelper.debugLog(
                tag = TAG,
                log = "Stop: ${stop.name}, Lat: ${stop.lat}, Lon: ${stop.lon}, Distance: ${
                    distanceInMeters(
                        currentLat,
                        currentLon,
                        stop.lat,
                        stop.lon
                    )
                }"
            )
            val distance = distanceInMeters(currentLat, currentLon, stop.lat, stop.lon)
            Triple(index, stop, distance)
        }

        return stopsWithDistance
            .filter { it.third <= maxDistance } // 過濾掉距離大於 maxDistance 的站點
            .minByOrNull { it.third } // 取距離最小的站點
    }

    suspend fun selectNearestRouteWithStop(
        currentLat: Double,
        currentLon: Double
    ): NearestResult? = withContext(Dispatchers.Default) {
        // Only routes with one of the listed IDs or one of the two names are candidates.
        val filteredRoutes = mAllRoutes.filter { it.routeId == 696 || it.routeId == 697 || it.routeId == 702 || it.routeId == 704 || it.routeName == "1-9洞" || it.routeName == "10-18洞" }
        val routeStopDistances = filteredRoutes.mapNotNull { route ->
            findNearestStop(route, currentLat, currentLon)?.let { nearestStop ->
                NearestResult(
                    routeId = route.routeId,
                    routeName = route.routeName,
                    busStopIndex = nearestStop.first,
                    busStop = nearestStop.second,
                    distance = nearestStop.third
                )
            }
        }

        // The route whose nearest stop is closest wins; the result is null when no candidate route
        // has a stop within NEARBY_DISTANCE.
        routeStopDistances.minByOrNull { it.distance }
    }
}
