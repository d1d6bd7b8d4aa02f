/*
 * Draws a hexagonal battlefield map as a custom Android view and lets the user pick one node on
 * it. setBattlefield stores the data. rebuildLayout, which onSizeChanged also runs, turns the
 * axial grid and node coordinates into pixel positions cached in hexCells and nodeLayouts. onDraw
 * and onTouchEvent then read those cached positions. Selection is held as a node id that defaults
 * to a star node or the first node, and chosen nodes are reported through onNodeSelected. Layout
 * needs a non-zero size, so nothing is drawn until the view has been measured.
 */
package com.fenriza.notify

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.fenriza.notify.data.WhiteStarBattlefield
import com.fenriza.notify.data.WhiteStarBattlefieldNode
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class WhiteStarBattlefieldView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#2A4863")
        strokeWidth = dp(1f)
    }

    private val selectedHexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL_AND_STROKE
        color = Color.parseColor("#164F7297")
        strokeWidth = dp(1f)
    }

    private val selectedHexStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#7DE5FF")
        strokeWidth = dp(1.4f)
    }

    private val laneAlphaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#6A58DBFF")
        strokeWidth = dp(2f)
    }

    private val laneBetaPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#6AFF9472")
        strokeWidth = dp(2f)
    }

    /**
     * Shared by every node drawer; each drawer sets the color, and for strokes the width, before
     * drawing, so no setting carries over from one node to the next.
     */
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val backgroundGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val pulsePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#2058DBFF")
        strokeWidth = dp(1.5f)
    }

    private var battlefieldData: WhiteStarBattlefield? = null
    /**
     * Pixels per unit of the unit-hex layout, which is also the pixel radius of one hex; zero
     * until the first layout with a non-zero size.
     */
    private var hexRadiusPx = 0f
    /**
     * Pixel position of the axial (0,0) cell center; the background glow and the fallback star are
     * both centered here.
     */
    private var gridOriginX = 0f
    private var gridOriginY = 0f
    private var hexCells: List<HexCell> = emptyList()
    private var nodeLayouts: List<NodeLayout> = emptyList()
    /**
     * Selection is held by id, so it survives a layout rebuild as long as a node with that id
     * still exists.
     */
    private var selectedNodeId: String? = null

    var onNodeSelected: ((WhiteStarBattlefieldNode?) -> Unit)? = null

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "White Star battlefield"
    }

    fun setBattlefield(value: WhiteStarBattlefield?) {
        // Setting an equal battlefield again skips the relayout, the reset of the selection and
        // the listener call.
        if (battlefieldData == value) return
        battlefieldData = value
        // selectedNode resolves against the battlefield's own nodes, so the listener gets the real
        // node even before the view has been laid out with this battlefield.
        rebuildLayout()
        // Prefers the first node whose kind is star in any letter case, then the first node, or
        // null when there are no nodes; any earlier selection is dropped.
        selectedNodeId = value?.nodes?.firstOrNull { it.kind.equals("star", ignoreCase = true) }?.id
            ?: value?.nodes?.firstOrNull()?.id
        onNodeSelected?.invoke(selectedNode)
        invalidate()
    }

    val selectedNode: WhiteStarBattlefieldNode?
        get() = battlefieldData?.nodes?.firstOrNull { it.id == selectedNodeId }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Pixel positions depend on the view size, so every size change recomputes them.
        rebuildLayout()
    }

    /**
     * Gives the click path and accessibility a performClick to call; the selection itself is done
     * in onTouchEvent.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val battlefield = battlefieldData ?: return super.onTouchEvent(event)
        if (battlefield.nodes.isEmpty()) return super.onTouchEvent(event)

        // Selection happens only on release; every event then goes to the default handling so
        // press state and click handling still work.
        if (event.action == MotionEvent.ACTION_UP) {
            // Tap tolerance is 22dp or 60% of a hex radius, whichever is larger; a 186px hex gives
            // about 112px, while tiny hexes still get a 22dp target.
            val hitSlop = maxOf(dp(22f), hexRadiusPx * 0.60f)
            val closest = nodeLayouts.minByOrNull { layout ->
                hypot(
                    (layout.x - event.x).toDouble(),
                    (layout.y - event.y).toDouble()
                )
            }

            // Only the nearest node counts, and only if the release lies within the slop; a miss
            // leaves the current selection unchanged and fires no callback.
            val selected = closest?.takeIf { layout ->
                hypot(
                    (layout.x - event.x).toDouble(),
                    (layout.y - event.y).toDouble()
                ) <= hitSlop
            }?.node

            if (selected != null) {
                selectedNodeId = selected.id
                onNodeSelected?.invoke(selected)
                invalidate()
            }
        }

        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (battlefieldData == null) return
        if (hexCells.isEmpty()) return

        // The glow covers 38% of the shorter side and is centered on the axial origin, not on the
        // view center.
        val glowRadius = min(width, height) * 0.38f
        backgroundGlowPaint.shader = RadialGradient(
            gridOriginX,
            gridOriginY,
            glowRadius,
            intArrayOf(
                Color.parseColor("#406FD8FF"),
                Color.parseColor("#203B6A9A"),
                Color.TRANSPARENT
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
        canvas.drawCircle(gridOriginX, gridOriginY, glowRadius, backgroundGlowPaint)
        canvas.drawCircle(gridOriginX, gridOriginY, glowRadius * 0.76f, pulsePaint)

        // Finds the grid cell under the selected node by its q and r; a node outside the grid gets
        // no highlight.
        val selectedCell = selectedNode?.let { selected ->
            hexCells.firstOrNull { it.q == selected.q && it.r == selected.r }
        }

        // Outlines are drawn at 96% of the radius so adjacent hexes leave a small gap between
        // them.
        hexCells.forEach { cell ->
            val path = buildHexPath(cell.x, cell.y, hexRadiusPx * 0.96f)
            canvas.drawPath(path, gridPaint)
        }

        if (selectedCell != null) {
            val path = buildHexPath(selectedCell.x, selectedCell.y, hexRadiusPx * 0.98f)
            canvas.drawPath(path, selectedHexPaint)
            canvas.drawPath(path, selectedHexStrokePaint)
        }

        // Lanes run from each spawn to the first star; without one, a synthetic node at the grid
        // origin serves as the lane target and is never drawn.
        val starNode = nodeLayouts.firstOrNull { it.node.kind.equals("star", ignoreCase = true) }
            ?: NodeLayout(
                node = WhiteStarBattlefieldNode(
                    "origin",
                    "star",
                    0,
                    0,
                    "neutral",
                    "major",
                    null,
                    null,
                    null,
                    0f,
                    0f
                ),
                x = gridOriginX,
                y = gridOriginY
            )

        // Lanes are drawn before the nodes so the node shapes sit on top; team alpha uses one
        // paint and every other team value uses the other.
        nodeLayouts
            .filter { it.node.kind.equals("spawn", ignoreCase = true) }
            .forEach { spawn ->
                val lanePaint = when {
                    spawn.node.team.equals("alpha", ignoreCase = true) -> laneAlphaPaint
                    else -> laneBetaPaint
                }
                canvas.drawLine(spawn.x, spawn.y, starNode.x, starNode.y, lanePaint)
            }

        nodeLayouts.forEach { layout ->
            drawNode(canvas, layout, selectedNodeId == layout.node.id)
        }
    }

    private fun rebuildLayout() {
        // A null battlefield is cleared before the size check, so it stops drawing even while the
        // view has no size.
        val battlefield = battlefieldData ?: run {
            hexCells = emptyList()
            nodeLayouts = emptyList()
            invalidate()
            return
        }

        // Without a size no scale can be computed; onSizeChanged calls back here once the view is
        // measured.
        if (width <= 0 || height <= 0) return

        // Cells are first placed in unit-hex space, with a hex radius of 1, and only then fitted
        // to the view.
        val cells = buildHexCells(battlefield.radius).map { coord ->
            val position = axialToUnit(coord.q, coord.r)
            HexCell(
                q = coord.q,
                r = coord.r,
                x = position.first,
                y = position.second
            )
        }

        // Bounds extend each center by the hex half-width (1) and half-height (√3/2) so border
        // hexes fit entirely; for radius 1 this gives x in -2.5..2.5 and y in about -2.598..2.598.
        val minX = cells.minOf { it.x - 1f }
        val maxX = cells.maxOf { it.x + 1f }
        val minY = cells.minOf { it.y - HEX_VERTICAL_RADIUS }
        val maxY = cells.maxOf { it.y + HEX_VERTICAL_RADIUS }

        val horizontalPadding = dp(16f)
        val verticalPadding = dp(16f)
        val availableWidth = width - paddingLeft - paddingRight - (horizontalPadding * 2f)
        val availableHeight = height - paddingTop - paddingBottom - (verticalPadding * 2f)
        // The span is floored at 1 so the division never uses zero, and the smaller axis scale
        // keeps hexes undistorted. Example: a 1000×1000 view at density 1, no padding, radius 1
        // gives 968 available, scaleX 193.6 and scaleY about 186.3, so scale is 186.3.
        val scaleX = availableWidth / (maxX - minX).coerceAtLeast(1f)
        val scaleY = availableHeight / (maxY - minY).coerceAtLeast(1f)
        val scale = min(scaleX, scaleY)
        val contentWidth = (maxX - minX) * scale
        val contentHeight = (maxY - minY) * scale
        // Shifts unit x = 0 into place and splits the leftover space evenly; in the example
        // originX = 16 + 18.25 + 465.75 = 500, the view center.
        val originX = paddingLeft + horizontalPadding +
            ((availableWidth - contentWidth) / 2f) - (minX * scale)
        val originY = paddingTop + verticalPadding +
            ((availableHeight - contentHeight) / 2f) - (minY * scale)

        hexRadiusPx = scale
        gridOriginX = originX
        gridOriginY = originY
        hexCells = cells.map { cell ->
            cell.copy(
                x = originX + (cell.x * scale),
                y = originY + (cell.y * scale)
            )
        }
        // Offsets nudge a node within its hex at 75% of a hex radius, so an offset of 1 moves it
        // 0.75 radius.
        nodeLayouts = battlefield.nodes.map { node ->
            val position = axialToUnit(node.q, node.r)
            NodeLayout(
                node = node,
                x = originX + (position.first * scale) + (node.offsetX * scale * 0.75f),
                y = originY + (position.second * scale) + (node.offsetY * scale * 0.75f)
            )
        }

        // Keeps a selection whose id is still present; otherwise picks the star, then the first
        // node, and notifies the listener with the result, which may be null.
        if (selectedNodeId == null || nodeLayouts.none { it.node.id == selectedNodeId }) {
            selectedNodeId = nodeLayouts.firstOrNull { it.node.kind.equals("star", ignoreCase = true) }
                ?.node
                ?.id
                ?: nodeLayouts.firstOrNull()?.node?.id
            onNodeSelected?.invoke(selectedNode)
        }
        invalidate()
    }

    private fun drawNode(
        canvas: Canvas,
        layout: NodeLayout,
        isSelected: Boolean
    ) {
        val baseColor = resolveWhiteStarNodeAccentColor(layout.node)
        // The selection ring sits at 44% of the hex radius and is drawn before the node shape, so
        // the shape lies over it.
        val selectionRadius = if (isSelected) hexRadiusPx * 0.44f else 0f
        if (isSelected) {
            strokePaint.color = Color.parseColor("#C8F7FF")
            strokePaint.strokeWidth = dp(1.6f)
            canvas.drawCircle(layout.x, layout.y, selectionRadius, strokePaint)
        }

        // Kind matching ignores case, and unknown kinds are drawn as planets.
        when (layout.node.kind.lowercase()) {
            "star" -> drawStarNode(canvas, layout.x, layout.y)
            "spawn" -> drawSpawnNode(canvas, layout.x, layout.y, baseColor, isSelected)
            "planet" -> drawPlanetNode(canvas, layout.x, layout.y, baseColor, isSelected)
            "asteroid" -> drawAsteroidNode(canvas, layout.x, layout.y, baseColor, isSelected)
            else -> drawPlanetNode(canvas, layout.x, layout.y, baseColor, isSelected)
        }
    }

    /**
     * A star is three concentric layers: a translucent disc, a ring whose stroke width scales with
     * the hex, and a dark core.
     */
    private fun drawStarNode(canvas: Canvas, x: Float, y: Float) {
        fillPaint.color = Color.parseColor("#28C4EEFF")
        canvas.drawCircle(x, y, hexRadiusPx * 0.62f, fillPaint)
        strokePaint.color = Color.parseColor("#E2F8FF")
        strokePaint.strokeWidth = hexRadiusPx * 0.12f
        canvas.drawCircle(x, y, hexRadiusPx * 0.36f, strokePaint)
        fillPaint.color = Color.parseColor("#04070D")
        canvas.drawCircle(x, y, hexRadiusPx * 0.18f, fillPaint)
    }

    private fun drawSpawnNode(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        isSelected: Boolean
    ) {
        strokePaint.color = color
        // Selected spawns grow slightly in both stroke width and radius.
        strokePaint.strokeWidth = dp(if (isSelected) 2.8f else 2.2f)
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.32f else 0.28f, strokePaint)
        fillPaint.color = color
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.15f else 0.13f, fillPaint)
    }

    private fun drawPlanetNode(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        isSelected: Boolean
    ) {
        // Accent color with its alpha replaced by 0x55 for the halo
        fillPaint.color = (color and 0xFFFFFF) or 0x55000000
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.28f else 0.24f, fillPaint)
        fillPaint.color = color
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.17f else 0.15f, fillPaint)
        strokePaint.color = Color.parseColor("#CCFFF8F3")
        strokePaint.strokeWidth = dp(1.3f)
        // The outline uses the same radius as the fill so it traces the planet's edge.
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.17f else 0.15f, strokePaint)
    }

    private fun drawAsteroidNode(
        canvas: Canvas,
        x: Float,
        y: Float,
        color: Int,
        isSelected: Boolean
    ) {
        fillPaint.color = color
        // An asteroid is a single dot, the smallest of the node shapes.
        canvas.drawCircle(x, y, hexRadiusPx * if (isSelected) 0.08f else 0.06f, fillPaint)
    }

    /**
     * Vertices start at 0 degrees and step by 60, which puts corners on the left and right and
     * flat edges on the top and bottom, matching the flat-top layout of axialToUnit.
     */
    private fun buildHexPath(centerX: Float, centerY: Float, radius: Float): Path {
        return Path().apply {
            for (index in 0 until 6) {
                val angle = Math.toRadians((60.0 * index))
                val x = centerX + (radius * cos(angle).toFloat())
                val y = centerY + (radius * sin(angle).toFloat())
                if (index == 0) moveTo(x, y) else lineTo(x, y)
            }
            close()
        }
    }

    // Converts flat-top axial coordinates to the cell center for a hex of radius 1
    private fun axialToUnit(q: Int, r: Int): Pair<Float, Float> {
        val x = 1.5f * q
        // Example: q = 1, r = 0 gives (1.5, about 0.866), so neighbouring columns are 1.5 radii
        // apart horizontally.
        val y = SQRT_3 * (r + (q / 2f))
        return x to y
    }

    /**
     * Collects every axial coordinate within radius steps of the origin, 3R(R+1)+1 cells; radius 1
     * gives 7 (2, 3 and 2 per column). The r bounds keep |q + r| within radius. The radius must
     * not be negative, because rebuildLayout's minOf needs at least one cell.
     */
    private fun buildHexCells(radius: Int): List<AxialCoord> {
        val cells = mutableListOf<AxialCoord>()
        for (q in -radius..radius) {
            val rMin = max(-radius, -q - radius)
            val rMax = min(radius, -q + radius)
            for (r in rMin..rMax) {
                cells += AxialCoord(q = q, r = r)
            }
        }
        return cells
    }

    /**
     * Converts density-independent pixels to pixels using the display density.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private data class AxialCoord(
        val q: Int,
        val r: Int
    )

    /**
     * Holds unit coordinates while rebuildLayout measures bounds, then pixel coordinates after the
     * copy.
     */
    private data class HexCell(
        val q: Int,
        val r: Int,
        val x: Float,
        val y: Float
    )

    /**
     * Pixel center of a node, with its offset applied.
     */
    private data class NodeLayout(
        val node: WhiteStarBattlefieldNode,
        val x: Float,
        val y: Float
    )

    companion object {
        /**
         * HEX_VERTICAL_RADIUS is √3/2, the distance from the center of a flat-top unit hex to its
         * top edge.
         */
        private const val SQRT_3 = 1.7320508f
        private const val HEX_VERTICAL_RADIUS = 0.8660254f
    }
}
