package com.smart.harvestingapp.ui.home

import org.osmdroid.util.GeoPoint
import java.util.PriorityQueue
import kotlin.math.cos
import kotlin.math.sqrt

// Routing over the road lines (maps_jalan.json) for Cek Doket. Distances use a local flat
// projection (metres), which is exact enough over an estate.

private const val M_PER_DEG = 111_320.0

private fun xy(p: GeoPoint, lat0: Double) =
    doubleArrayOf(p.longitude * M_PER_DEG * cos(Math.toRadians(lat0)), p.latitude * M_PER_DEG)

private fun meters(a: GeoPoint, b: GeoPoint): Double {
    val pa = xy(a, a.latitude); val pb = xy(b, a.latitude)
    return sqrt((pa[0] - pb[0]) * (pa[0] - pb[0]) + (pa[1] - pb[1]) * (pa[1] - pb[1]))
}

/** Closest point to p on segment a-b and its fraction t along the segment. */
private fun projectOnSegment(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<GeoPoint, Double> {
    val pp = xy(p, p.latitude); val pa = xy(a, p.latitude); val pb = xy(b, p.latitude)
    val dx = pb[0] - pa[0]; val dy = pb[1] - pa[1]
    val len2 = dx * dx + dy * dy
    val t = if (len2 == 0.0) 0.0 else (((pp[0] - pa[0]) * dx + (pp[1] - pa[1]) * dy) / len2).coerceIn(0.0, 1.0)
    return GeoPoint(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude)) to t
}

private fun closestOnLine(p: GeoPoint, line: List<GeoPoint>): Pair<Int, GeoPoint>? =
    (0 until line.size - 1).map { i -> i to projectOnSegment(p, line[i], line[i + 1]).first }.minByOrNull { meters(p, it.second) }

fun distanceToPolylineMeters(p: GeoPoint, line: List<GeoPoint>): Double = when {
    line.isEmpty() -> Double.MAX_VALUE
    line.size == 1 -> meters(p, line[0])
    else -> meters(p, closestOnLine(p, line)!!.second)
}

fun closestPointOnPolyline(p: GeoPoint, line: List<GeoPoint>): GeoPoint =
    if (line.size < 2) line.firstOrNull() ?: p else closestOnLine(p, line)!!.second

/** Distance from p to the route plus the route's length from that point to its end. */
fun remainingDistanceAlongRouteMeters(p: GeoPoint, route: List<GeoPoint>): Double {
    if (route.size < 2) return route.firstOrNull()?.let { meters(p, it) } ?: 0.0
    val (i, q) = closestOnLine(p, route)!!
    var d = meters(p, q) + meters(q, route[i + 1])
    for (k in i + 1 until route.size - 1) d += meters(route[k], route[k + 1])
    return d
}

fun calculateRouteForNavigation(roads: List<MapShape>, start: GeoPoint, end: GeoPoint): List<GeoPoint> =
    calculateRouteForNavigation(roads, start, emptyList(), end)

/**
 * Shortest path over the roads from start through the waypoints to end. Each leg enters and leaves
 * the network at the closest point on a road; a leg with no road path is a straight line.
 */
fun calculateRouteForNavigation(roads: List<MapShape>, start: GeoPoint, waypoints: List<GeoPoint>, end: GeoPoint): List<GeoPoint> {
    // Graph: road vertices (shared coordinates join roads) with edges along each line.
    val nodes = mutableListOf<GeoPoint>()
    val index = HashMap<Pair<Long, Long>, Int>()
    val edges = mutableListOf<MutableList<Pair<Int, Double>>>()
    fun node(p: GeoPoint): Int = index.getOrPut(Math.round(p.latitude * 1e7) to Math.round(p.longitude * 1e7)) {
        nodes += p; edges.add(mutableListOf()); nodes.size - 1
    }
    fun link(a: Int, b: Int) { val w = meters(nodes[a], nodes[b]); edges[a] += b to w; edges[b] += a to w }
    val segments = mutableListOf<Pair<Int, Int>>()
    roads.filter { it.points.size >= 2 }.forEach { r ->
        r.points.zipWithNext().forEach { (a, b) -> val ia = node(a); val ib = node(b); link(ia, ib); segments += ia to ib }
    }
    // Joins p to the network at its closest point on any segment.
    fun attach(p: GeoPoint): Int? {
        val best = segments.map { (a, b) -> Triple(a, b, projectOnSegment(p, nodes[a], nodes[b]).first) }
            .minByOrNull { meters(p, it.third) } ?: return null
        val q = node(best.third)
        if (q != best.first) link(q, best.first)
        if (q != best.second) link(q, best.second)
        return q
    }
    fun leg(a: GeoPoint, b: GeoPoint): List<GeoPoint> {
        val s = attach(a) ?: return listOf(a, b)
        val t = attach(b) ?: return listOf(a, b)
        val dist = DoubleArray(nodes.size) { Double.MAX_VALUE }
        val prev = IntArray(nodes.size) { -1 }
        val queue = PriorityQueue<Pair<Int, Double>>(compareBy { it.second })
        dist[s] = 0.0; queue += s to 0.0
        while (queue.isNotEmpty()) {
            val (u, du) = queue.poll()!!
            if (u == t) break
            if (du > dist[u]) continue
            for ((v, w) in edges[u]) if (du + w < dist[v]) { dist[v] = du + w; prev[v] = u; queue += v to dist[v] }
        }
        if (dist[t] == Double.MAX_VALUE) return listOf(a, b)
        val path = generateSequence(t) { prev[it].takeIf { p -> p >= 0 } }.map { nodes[it] }.toList().reversed()
        return listOf(a) + path + b
    }
    val stops = listOf(start) + waypoints + end
    return stops.zipWithNext().flatMapIndexed { i, (a, b) -> leg(a, b).let { if (i == 0) it else it.drop(1) } }
}
