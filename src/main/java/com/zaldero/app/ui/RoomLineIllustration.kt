/*
 * Draws a room pictogram on a Compose canvas at a fixed design size of 280 by 185 units, scaled to
 * fit and centred above an optional caption band. The room kind picks both a tint colour and which
 * set of furniture shapes is drawn over a shared shell of floor and walls. All shades are mixes of
 * the theme's primary, surface and primaryContainer colours with that tint. Small local helpers
 * draw the lines, outlined panels, polygons, plants and framed pictures, and each room reuses
 * them. Drawing happens between a canvas save and restore, so the scaling never leaks past this
 * call.
 */
package com.zaldero.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * kind selects both the tint and the furniture, and captionSpace is the height in Dp kept free at
 * the bottom for a label drawn by the caller.
 */
@Composable
fun RoomLineIllustration(kind: String, modifier: Modifier = Modifier, captionSpace: Dp = 0.dp) {
    // Line pictogram of a room, tinted by the room kind.
    val neutral = MaterialTheme.colorScheme.primary
    // Kinds missing from this list fall back to the primary colour, including "office" and "room",
    // which still get their own furniture below.
    val roomTint = when (kind) {
        "kitchen", "dining" -> Color(0xFFD5A239)
        "bathroom", "laundry" -> Color(0xFF42B8C2)
        "bedroom", "wardrobe" -> Color(0xFF6699DC)
        "living", "nursery", "pets" -> Color(0xFFE49A7D)
        "garden", "garage", "house", "whole_house", "entry" -> Color(0xFF80B861)
        else -> neutral
    }
    // Blends 45% of the way from primary toward the tint, so a kind that falls back to neutral
    // gives an accent equal to primary.
    val accent = lerp(neutral, roomTint, 0.45f)
    // The theme colours are read here, outside Canvas, because the draw lambda is not a composable
    // context and cannot read MaterialTheme.
    val paper = MaterialTheme.colorScheme.surface
    val container = MaterialTheme.colorScheme.primaryContainer

    // The canvas takes its size only from modifier; with no size at all, scale below becomes 0 and
    // nothing visible is drawn.
    Canvas(modifier = modifier) {
        // Room-tinted background wash.
        drawRect(brush = Brush.verticalGradient(listOf(lerp(paper, container, 0.65f), lerp(paper, accent, 0.12f))))

        // Keep the building centered in the visible artwork, not under the label beneath it.
        val availableHeight = (size.height - captionSpace.toPx()).coerceAtLeast(size.height * 0.45f)
        // The smaller ratio keeps the whole artwork inside both bounds; for example, 560 by 400 px
        // with no caption gives min(2, 2.16) = 2. If captionSpace were 300 px, the 100 px left
        // over would be raised to 180 (45% of 400), so the art never shrinks below that.
        val scale = minOf(size.width / 280f, availableHeight / 185f)
        // The canvas and size are saved so the finally block can put back exactly the state the
        // draw scope had.
        val canvas = drawContext.canvas
        val oldSize = drawContext.size
        canvas.save()
        // try/finally makes sure the translate and scale are undone even if a draw call throws.
        try {
            // The translate is in screen pixels and comes before the scale, so it centres the
            // scaled 280 by 185 box; in the 560 by 400 example it moves 0 px across and (400 -
            // 370) / 2 = 15 px down.
            drawContext.transform.apply {
                translate(
                    (size.width - 280f * scale) / 2f,
                    (availableHeight - 185f * scale) / 2f,
                )
                // Scaling about Offset.Zero after the translate lets every coordinate below be
                // written in design units.
                scale(scale, scale, Offset.Zero)
            }
            // Outline colour for every helper; its 0.62 alpha lets the fills show faintly through
            // the strokes.
            val ink = accent.copy(alpha = 0.62f)
            // lightFill, trim and deep mix surface with container or accent at 45%, 24% and 42%,
            // giving a small set of fill strengths to choose from.
            val lightFill = lerp(paper, container, 0.45f)
            val trim = lerp(paper, accent, 0.24f)
            val deep = lerp(paper, accent, 0.42f)
            fun line(x: Float, y: Float, x2: Float, y2: Float, c: Color = ink, w: Float = 1.5f) =
                drawLine(c, Offset(x, y), Offset(x2, y2), strokeWidth = w, cap = StrokeCap.Round)

            // The fill is drawn first and the ink outline on top, so every panel keeps a visible
            // edge even on a fill of the same colour.
            fun panel(x: Float, y: Float, w: Float, h: Float, c: Color = lightFill, r: Float = 3f) {
                drawRoundRect(c, topLeft = Offset(x, y), size = Size(w, h), cornerRadius = CornerRadius(r))
                drawRoundRect(ink, topLeft = Offset(x, y), size = Size(w, h), cornerRadius = CornerRadius(r), style = Stroke(1.3f))
            }

            // points.first() throws on an empty list; every call here passes at least three
            // points, and close() joins the last point back to the first.
            fun polygon(points: List<Offset>, color: Color) {
                val path = Path().apply {
                    val first = points.first(); moveTo(first.x, first.y)
                    points.drop(1).forEach { lineTo(it.x, it.y) }
                    close()
                }
                // The outline uses a much fainter ink than panel does, so polygons read as soft
                // planes instead of framed boxes.
                drawPath(path, color); drawPath(path, ink.copy(alpha = 0.22f), style = Stroke(width = 1f))
            }

            // (x, y) is the top edge of the pot: the pot reaches 13 units down and the stem 23
            // units up, with three leaf ovals around the top of the stem.
            fun plant(x: Float, y: Float) {
                polygon(listOf(Offset(x - 7f, y), Offset(x + 7f, y), Offset(x + 5f, y + 13f), Offset(x - 5f, y + 13f)), trim)
                line(x, y, x, y - 23f)
                drawOval(deep, Offset(x - 12f, y - 21f), Size(12f, 6f))
                drawOval(trim, Offset(x, y - 30f), Size(12f, 7f))
                drawOval(trim, Offset(x - 10f, y - 34f), Size(10f, 6f))
            }

            // A 26 by 25 frame with its top-left corner at (x, y), holding a small circle and a
            // triangle drawn inside it.
            fun picture(x: Float, y: Float) {
                panel(x, y, 26f, 25f, paper, 1f)
                drawCircle(trim, 4f, Offset(x + 18f, y + 8f))
                polygon(listOf(Offset(x + 4f,y+20f),Offset(x+11f,y+12f),Offset(x+21f,y+20f)), lightFill)
            }

            // Room shell: a floor plane, two walls, floorboards and a floor shadow.
            polygon(listOf(Offset(26f,112f),Offset(119f,82f),Offset(251f,123f),Offset(148f,177f)), container.copy(alpha = 0.48f))
            // The two walls share the edge x = 119, from y 1 to 82, with the back corner of the
            // floor, so the three planes meet without gaps.
            polygon(listOf(Offset(26f,112f),Offset(26f,25f),Offset(119f,1f),Offset(119f,82f)), container.copy(alpha = 0.25f))
            polygon(listOf(Offset(119f,1f),Offset(251f,33f),Offset(251f,123f),Offset(119f,82f)), container.copy(alpha = 0.35f))
            // Draws the wall corner, starting a little below the top so the line does not stick
            // out past the wall peak.
            line(119f, 5f, 119f, 82f, ink.copy(alpha = 0.22f))
            // Board n runs from (51 + 27n, 119 + 5n) to (122 + 25n, 95 + 6n), for n from 0 to 4,
            // so each one sits lower and further right than the last.
            repeat(5) { line(51f + it * 27f, 119f + it * 5f, 122f + it * 25f, 95f + it * 6f, ink.copy(alpha = 0.11f), 1f) }
            drawOval(accent.copy(alpha = 0.09f), Offset(67f,112f), Size(151f,35f))

            // Each branch paints its furniture over the shell in call order, and later shapes
            // cover earlier ones, so reordering calls changes what is visible.
            when (kind) {
                "kitchen" -> {
                    panel(100f,56f,115f,64f,trim)
                    panel(96f,50f,123f,10f,paper)
                    panel(104f,63f,31f,53f,lightFill); line(117f,76f,123f,76f)
                    panel(143f,67f,35f,41f,deep); panel(147f,74f,27f,26f,paper); line(149f,70f,172f,70f)
                    panel(185f,63f,25f,53f,lightFill); line(194f,76f,201f,76f)
                    // The curve is drawn as a 2-unit stroke only, with no fill, unlike the polygon
                    // helper.
                    drawOval(trim,Offset(184f,50f),Size(24f,7f)); val neck=Path().apply{ moveTo(195f,51f); lineTo(195f,40f); cubicTo(195f,33f,205f,33f,205f,41f)}; drawPath(neck,ink,style=Stroke(2f))
                    panel(104f,13f,41f,25f,lightFill); panel(159f,13f,52f,25f,lightFill); line(181f,17f,181f,34f); drawOval(ink,Offset(148f,50f),Size(9f,4f)); drawOval(ink,Offset(163f,50f),Size(9f,4f))
                    plant(67f,101f)
                }
                "bedroom" -> {
                    picture(168f,19f)
                    panel(90f,47f,109f,44f,trim,7f)
                    polygon(listOf(Offset(83f,77f),Offset(193f,77f),Offset(217f,122f),Offset(66f,122f)), lightFill)
                    panel(67f,120f,150f,12f,trim)
                    panel(96f,64f,35f,18f,paper,6f); panel(146f,64f,35f,18f,paper,6f)
                    // This polygon is drawn after the pillows and covers the lower part of the bed
                    // surface, so it must stay after them.
                    polygon(listOf(Offset(80f,94f),Offset(202f,94f),Offset(215f,118f),Offset(68f,118f)), deep)
                    line(77f,132f,77f,142f,ink,3f); line(207f,132f,207f,142f,ink,3f); panel(42f,77f,30f,28f,lightFill); line(48f,86f,65f,86f); line(58f,77f,58f,61f)
                    polygon(listOf(Offset(46f,61f),Offset(50f,47f),Offset(65f,47f),Offset(70f,61f)), paper)
                }
                "bathroom" -> {
                    panel(143f,13f,44f,45f,paper,20f); drawRoundRect(container,Offset(149f,19f),Size(32f,33f),CornerRadius(15f)); line(155f,39f,170f,25f,paper,2f)
                    panel(152f,73f,42f,38f,trim); drawOval(paper,Offset(148f,66f),Size(49f,15f)); line(175f,68f,175f,56f); line(175f,56f,182f,56f)
                    panel(53f,85f,85f,32f,lightFill,13f); drawOval(paper,Offset(49f,77f),Size(93f,23f)); drawOval(container,Offset(57f,82f),Size(77f,12f))
                    line(63f,114f,60f,123f,ink,3f); line(126f,114f,130f,123f,ink,3f); line(62f,81f,62f,65f); line(62f,65f,72f,65f)
                    panel(205f,60f,19f,29f,container,2f); line(202f,60f,227f,60f,ink,2f); plant(211f,116f)
                }
                "laundry" -> {
                    panel(93f,48f,89f,86f,paper,8f); line(98f,66f,177f,66f); drawCircle(deep,27f,Offset(138f,100f)); drawCircle(lightFill,21f,Offset(138f,100f))
                    drawArc(ink,25f,140f,false,Offset(120f,85f),Size(35f,29f),style=Stroke(3f)); drawCircle(ink,4f,Offset(167f,57f))
                    // Three thin panels stack upward 8 units apart, with the fill switching
                    // between lightFill and deep for each one.
                    panel(193f,95f,32f,39f,trim,6f); repeat(3){ panel(105f,38f-it*8f,49f,7f,if(it%2==0)lightFill else deep) }
                }
                "nursery" -> {
                    panel(75f,70f,109f,48f,lightFill,9f); panel(79f,87f,101f,19f,paper,6f); repeat(6){ line(83f+it*18f,70f,83f+it*18f,119f) }
                    line(77f,119f,77f,136f); line(182f,119f,182f,136f); drawCircle(deep,14f,Offset(206f,126f)); drawCircle(lightFill,4f,Offset(203f,122f))
                    panel(47f,113f,18f,18f,trim); panel(44f,94f,18f,18f,deep); picture(141f,15f)
                }
                "garden" -> {
                    panel(64f,100f,146f,32f,trim,7f)
                    // Four plants stand on the planter with their pots at y = 91, 34 to 35 units
                    // apart.
                    listOf(86f,121f,156f,190f).forEach{ plant(it,91f) }
                    drawCircle(trim,17f,Offset(197f,30f)); line(43f,57f,43f,124f,ink,4f); panel(34f,119f,19f,22f,deep,8f)
                    panel(171f,138f,45f,22f,lightFill,7f); line(214f,147f,227f,135f,ink,3f)
                }
                "entry" -> {
                    panel(133f,14f,63f,108f,deep,5f); panel(140f,20f,49f,100f,lightFill); drawCircle(ink,3f,Offset(180f,76f)); panel(61f,100f,53f,23f,trim)
                    line(61f,111f,114f,111f); drawOval(trim,Offset(116f,132f),Size(95f,20f)); line(65f,41f,109f,41f,ink,3f)
                    listOf(72f,88f,103f).forEach{ line(it,41f,it,50f) }; plant(44f,100f)
                }
                "dining" -> {
                    picture(160f,19f); panel(72f,77f,122f,12f,trim,8f); line(90f,89f,83f,135f,ink,4f); line(178f,89f,185f,135f,ink,4f)
                    // The same chair is drawn at x = 60 and x = 192; the seat starts 3 units to
                    // the left of the back, and the legs drop from x and x + 23.
                    listOf(60f,192f).forEach { x -> panel(x,66f,24f,36f,lightFill,6f); panel(x-3,100f,30f,8f,deep); line(x,108f,x,133f); line(x+23f,108f,x+23f,133f) }
                    drawOval(paper,Offset(108f,74f),Size(27f,10f)); plant(220f,104f)
                }
                "office", "room" -> {
                    // "office" and "room" share this whole furniture set; only the block guarded
                    // at the end of the branch tells them apart.
                    panel(142f,15f,54f,39f,paper,4f); panel(147f,20f,44f,29f,container,2f); line(169f,20f,169f,49f,paper,3f); line(147f,35f,191f,35f,paper,3f)
                    polygon(listOf(Offset(145f,62f),Offset(191f,66f),Offset(220f,112f),Offset(167f,117f)), paper.copy(alpha = 0.45f))
                    panel(48f,48f,38f,64f,trim,3f); line(51f,76f,83f,76f); line(51f,96f,83f,96f)
                    // The four shelf items step 7 units to the right, and it % 2 alternates both
                    // their height offset (0 or 3) and their fill.
                    repeat(4){ panel(53f+it*7f,55f+it%2*3f,5f,18f,if(it%2==0)paper else lightFill,1f) }
                    panel(55f,84f,23f,7f,lightFill,1f)
                    panel(116f,86f,91f,8f,paper,3f); line(123f,94f,123f,125f,trim,4f); line(198f,94f,198f,125f,trim,4f)
                    panel(143f,63f,32f,22f,deep,3f); panel(147f,67f,24f,14f,container,1f); line(159f,85f,159f,89f)
                    drawOval(lightFill,Offset(128f,130f),Size(67f,20f)); panel(143f,101f,29f,26f,lightFill,6f); panel(139f,122f,38f,10f,trim,4f)
                    line(146f,132f,143f,143f); line(171f,132f,174f,143f); plant(220f,105f)
                    // For "office" only, extra panels are drawn last over the desk area, on top of
                    // the shared shapes beneath them.
                    if (kind == "office") { panel(139f,57f,47f,29f,deep,3f); panel(143f,61f,39f,20f,paper,1f); line(149f,69f,168f,69f,trim,2f); line(149f,75f,175f,75f,trim,2f); panel(141f,89f,40f,4f,deep,1f) }
                }
                "wardrobe" -> {
                    panel(71f,17f,132f,115f,trim); panel(77f,23f,71f,103f,paper); line(82f,40f,142f,40f,ink,3f)
                    // Draws the same five-point outline at each of the three x positions, so the
                    // three shapes differ only in where they sit.
                    listOf(91f,113f,132f).forEach { x -> polygon(listOf(Offset(x,46f),Offset(x-9f,58f),Offset(x-5f,82f),Offset(x+8f,82f),Offset(x+11f,58f)),lightFill) }
                    repeat(3){ panel(157f,30f+it*29f,38f,23f,lightFill) }; plant(222f,121f)
                }
                "garage" -> {
                    panel(113f,16f,105f,66f,lightFill); repeat(5){ line(116f,23f+it*11f,215f,23f+it*11f) }
                    panel(67f,93f,133f,32f,deep,12f); panel(93f,69f,77f,34f,trim,12f); panel(102f,74f,58f,21f,paper,6f)
                    drawCircle(ink,12f,Offset(91f,124f)); drawCircle(ink,12f,Offset(176f,124f)); drawCircle(paper,5f,Offset(91f,124f)); drawCircle(paper,5f,Offset(176f,124f))
                    panel(40f,54f,24f,57f,trim)
                }
                "house", "whole_house" -> {
                    // The extra building for "whole_house" is drawn first, so the main building
                    // drawn next overlaps its right edge.
                    if(kind=="whole_house"){ panel(42f,62f,48f,66f,trim); polygon(listOf(Offset(33f,62f),Offset(66f,33f),Offset(99f,62f)),deep) }
                    panel(90f,55f,106f,83f,lightFill); polygon(listOf(Offset(78f,57f),Offset(143f,10f),Offset(208f,57f)),deep); panel(134f,94f,23f,44f,deep)
                    panel(104f,73f,20f,22f,paper); panel(168f,73f,20f,22f,paper); line(114f,73f,114f,95f); line(178f,73f,178f,95f); plant(214f,120f)
                }
                "pets" -> {
                    drawOval(trim,Offset(71f,97f),Size(117f,42f)); drawOval(paper,Offset(84f,103f),Size(91f,27f)); panel(114f,56f,50f,48f,deep,19f)
                    drawCircle(deep,12f,Offset(119f,57f)); drawCircle(deep,12f,Offset(160f,57f)); drawCircle(paper,4f,Offset(129f,75f)); drawCircle(paper,4f,Offset(149f,75f)); drawCircle(ink,3f,Offset(139f,85f))
                    drawOval(lightFill,Offset(195f,120f),Size(34f,18f)); drawOval(paper,Offset(199f,121f),Size(26f,8f)); panel(53f,64f,9f,48f,trim); panel(42f,61f,32f,7f,lightFill)
                }
                // Living room, also used for any unknown kind.
                else -> {
                    picture(147f,19f)
                    panel(93f,60f,102f,40f,trim,8f); panel(98f,65f,44f,30f,lightFill,6f); panel(146f,65f,44f,30f,lightFill,6f)
                    panel(85f,88f,20f,30f,deep,6f); panel(186f,88f,20f,30f,deep,6f); panel(104f,97f,82f,22f,trim,5f)
                    line(96f,119f,96f,128f,ink,3f); line(197f,119f,197f,128f,ink,3f); panel(113f,75f,17f,17f,paper,4f); line(117f,79f,126f,88f,ink.copy(alpha=.35f))
                    drawOval(lightFill,Offset(111f,129f),Size(84f,18f)); drawOval(paper,Offset(122f,120f),Size(61f,20f)); line(132f,135f,129f,144f); line(173f,135f,176f,144f)
                    plant(60f,95f); line(219f,110f,219f,48f); polygon(listOf(Offset(206f,51f),Offset(211f,34f),Offset(227f,34f),Offset(233f,51f)),paper); line(211f,111f,228f,111f)
                }
            }
        } finally {
            // Undoes the translate and scale, so anything the caller draws after this runs in
            // unscaled pixels again.
            canvas.restore()
            // Puts back the size that the draw context reported before the transform, leaving the
            // scope as it came in.
            drawContext.size = oldSize
        }
    }
}
