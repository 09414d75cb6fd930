/*
 * Tests SlipView's measure and layout of its one child, and how SlipRootView reads its boolean
 * attributes, using views built straight from the application context with no activity. The layout
 * test also checks that a measure spec that is not EXACTLY, or a second child, makes measure throw
 * IllegalStateException.
 */
package ldk.util.slipview

import android.content.Context
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SlipViewTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    private fun exactly(size: Int) = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    @Test
    fun theOneChildFillsTheViewLessItsMarginsAndAnythingElseThrows() {
        val view = SlipView(context)
        val child = View(context)
        view.addView(child, ViewGroup.MarginLayoutParams(0, 0).apply { setMargins(10, 20, 30, 40) })
        view.measure(exactly(320), exactly(480))
        view.layout(0, 0, 320, 480)
        // The child's margins of 10, 20, 30 and 40 inside 320 by 480 give right 320 - 30 = 290 and
        // bottom 480 - 40 = 440.
        assertEquals(listOf(10, 20, 290, 440), listOf(child.left, child.top, child.right, child.bottom))

        // An AT_MOST width is refused, even though the height is exact.
        assertThrows(IllegalStateException::class.java) {
            view.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.AT_MOST), exactly(480))
        }
        // A second child causes measure with exact sizes to throw as well.
        view.addView(View(context))
        assertThrows(IllegalStateException::class.java) { view.measure(exactly(320), exactly(480)) }
    }

    @Test
    fun eatBackAndEatScrollReadFalseFromTheLayoutAndAreTrueWhereAbsent() {
        // The attribute set supplies both custom attributes as they would come from a layout file.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.eatBack, "false")
            .addAttribute(R.attr.eatScroll, "false")
            .build()
        val fromLayout = SlipRootView(context, attrs)
        assertFalse(fromLayout.eatBack)
        assertFalse(fromLayout.eatScroll)

        val plain = SlipRootView(context)
        assertTrue(plain.eatBack)
        assertTrue(plain.eatScroll)
    }
}
