/*
 * Loads geofence polygons from a JSON asset and answers which fences contain a given latitude and
 * longitude. initialize copies the asset to internal storage, reads it, parses it with Gson into
 * GeoFencingParse, and passes the result to initFenceData, which turns each feature into an
 * S2-based PolygonFence. The single shared list of fences stays empty until a load succeeds, so
 * lookups before that return null or an empty list. updateFenceInfo repeats the whole load.
 */
package com.tortafen.golfcar.fence

import com.google.common.geometry.S2LatLng
import com.google.common.geometry.S2Loop
import com.google.common.geometry.S2Polygon
import com.google.gson.Gson
import com.tortafen.golfcar.MyApplication
import com.tortafen.golfcar.business.upstream.FeaturesBean
import com.tortafen.golfcar.business.upstream.GeoFencingParse
import com.tortafen.golfcar.common.DebugHelper
import com.tortafen.golfcar.common.Utility
import com.tortafen.golfcar.data.FENCE_FILE_NAME
import com.tortafen.golfcar.data.PolygonFence

object FenceHelper {
    private val TAG = FenceHelper::class.java.simpleName

    /**
     * Set only by initFenceData: true when at least one fence was built, false when a parse yields
     * none.
     */
    private var isFenceDataReady = false

    private var mStrFenceInfo = ""

    /**
     * Lookups scan this list in load order, so where fences overlap, the single-result queries
     * return the earlier feature.
     */
    private val polygonFences = ArrayList<PolygonFence>()

    fun initialize() {
        mStrFenceInfo = readFenceInfoFile()

        val gson = Gson()
        // Gson yields null for empty text, so a failed file read skips initFenceData and keeps the
        // fences from the previous load.
        val geoFencingParse = gson.fromJson(mStrFenceInfo, GeoFencingParse::class.java)

        geoFencingParse?.let {
            initFenceData(it)
        }
    }

    fun updateFenceInfo() {
        initialize()
    }

    /**
     * Reads the copy made in internal storage, not the asset itself; any exception is logged and
     * becomes empty text instead of propagating.
     */
    private fun readFenceInfoFile(): String {
        return try {
            val file = Utility.copyFileToInternalStorage(
                context = MyApplication.appContext,
                sourceType = Utility.SourceType.ASSET,
                sourcePath = FENCE_FILE_NAME
            )
            file.bufferedReader().use { it.readText() }

        } catch (e: Exception) {
            DebugHelper.debugLog(TAG, "Error reading FenceInfo.json: ${e.message}")
            ""
        }
    }

    fun initFenceData(geoFencingParse: GeoFencingParse) {
        // Cleared first so that a reload replaces the old fences instead of appending to them;
        // features that buildFence rejects are just left out.
        polygonFences.clear()

        geoFencingParse.features?.forEach { feature ->
            buildFence(feature)?.let { fence ->
                DebugHelper.debugLog(TAG, "fence: $fence")
                polygonFences += fence
            }
        }

        isFenceDataReady = polygonFences.isNotEmpty()
    }

    /**
     * Returns null when properties, id or coordinates are absent, or when no ring gives a loop;
     * name and the other properties may stay null.
     */
    private fun buildFence(feature: FeaturesBean): PolygonFence? {
        val props = feature.properties ?: return null

        val id = props.id ?: return null
        val name = props.name
        val alarmType = props.alarmType
        val alarmMsg = props.alarmMsg
        val remark = props.remark
        val buffer = props.speedbuffer

        val coords = feature.geometry?.coordinates ?: return null

        // A ring with fewer than 3 valid points is dropped. A closed ring loses its repeated first
        // point, so [A,B,C,A] becomes [A,B,C]: S2 loops are closed implicitly.
        val loops = coords.mapNotNull { ring ->
            // Coordinates are stored as [lng, lat]; rings need at least 3 points
            val latLngs = ring.mapNotNull { pt ->
                if (pt.size < 2) return@mapNotNull null
                // Values past the second are ignored, and entries shorter than two were skipped
                // above.
                val lng = pt[0]
                val lat = pt[1]
                lat to lng
            }.let { rawPts ->
                if (rawPts.size < 3) return@mapNotNull null
                if (rawPts.first() == rawPts.last()) rawPts.dropLast(1) else rawPts
            }

            // normalize flips a loop that would cover more than half the sphere, so a ring in
            // either winding order encloses the smaller region.
            S2Loop(latLngs.map { (lat, lng) ->
                S2LatLng.fromDegrees(lat, lng).toPoint()
            }).apply { normalize() }
        }.also { if (it.isEmpty()) return null }

        // All rings of one feature form a single polygon, and S2 treats a ring nested inside
        // another as a hole.
        val polygon = S2Polygon(loops)

        return PolygonFence(
            id = id,
            polygon = polygon,
            name = name,
            alarmType = alarmType,
            alarmMsg = alarmMsg,
            remark = remark,
            limitedSpeed = buffer
        )
    }

    val fenceDataReady: Boolean
        get() = isFenceDataReady

    // ---- 查找 ----
    fun findFenceId(lat: Double, lng: Double): String? {
        // S2LatLng takes latitude first, in degrees, and contains() tests against this unit-sphere
        // point.
        val p = S2LatLng.fromDegrees(lat, lng).toPoint()
        return polygonFences.firstOrNull { it.polygon.contains(p) }?.id
    }

    /**
     * Returns ids of all containing fences in load order; the list is empty when none match or
     * nothing is loaded.
     */
    fun findAllFenceIds(lat: Double, lng: Double): List<String> {
        val p = S2LatLng.fromDegrees(lat, lng).toPoint()
        return polygonFences
            .filter { it.polygon.contains(p) }
            .map { it.id }
    }

    fun findFence(lat: Double, lng: Double): PolygonFence? {
        val p = S2LatLng.fromDegrees(lat, lng).toPoint()
        return polygonFences.firstOrNull { it.polygon.contains(p) }
    }

    fun findAllFences(lat: Double, lng: Double): List<PolygonFence> {
        DebugHelper.debugLog(TAG, "findAllFences: total fences=${polygonFences.size}")
        val p = S2LatLng.fromDegrees(lat, lng).toPoint()
        return polygonFences.filter { it.polygon.contains(p) }
    }

    /**
     * Only logs each fence over a snapshot copy and returns nothing.
     */
    fun getAllFences() {
        val fences = polygonFences.toList() // 取得 polygonFences 中的內容

        for (fence in fences) {
            DebugHelper.debugLog(TAG, "fence:" + fence.name + "," + fence.id + "," + fence.alarmType)
        }
    }
}
