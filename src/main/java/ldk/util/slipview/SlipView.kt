/*
 * Hosts exactly one child and lets the user drag it off screen from a configured edge, treating
 * the page as finished once it is fully out. Touches go through onInterceptTouchEvent, which
 * either lets ViewDragHelper decide or, when eatScroll is set and a move clearly heads toward the
 * closing side, takes over by replaying the saved down event. After that, onTouchEvent feeds each
 * event to the helper. The inner ViewDragCallback clamps movement, settles the child on release
 * and reports positions to onXYChanged. onXYChanged stores a 0..1 offset in the child's
 * LayoutParams.onScreen, fades the background and notifies listeners.
 */
package ldk.util.slipview

import android.content.Context
import android.support.v4.view.MotionEventCompat
import android.support.v4.view.ViewCompat
import android.support.v4.view.ViewPropertyAnimatorListener
import android.support.v4.widget.ViewDragHelper
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

@Suppress("DEPRECATION")
open class SlipView constructor(context: Context?, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

	companion object {
		val DEBUG = true
		val TAG = "SlipRootView"

		/**
		 * These values match ViewDragHelper's drag states; mDrawerState is copied from the helper,
		 * not from these constants.
		 */
		val STATE_IDLE = 0
		val STATE_DRAGGING = 1
		val STATE_SETTING = 2

		/**
		 * Single-bit flags with the same values as ViewDragHelper's edge flags, so they go to
		 * setEdgeTrackingEnabled unchanged. isHorizontal and isRevertOffset test for equality, so
		 * a combined value such as 3 behaves like EDGE_TOP.
		 */
		val EDGE_LEFT = 1
		val EDGE_RIGHT = 2
		val EDGE_TOP = 4
		val EDGE_BOTTOM = 8

		private val TOUCH_SLOP_SENSITIVITY = 1.0f
		/**
		 * Multiplied by display density in init, so at density 3 a fling needs at least 1200 px/s.
		 */
		private val MIN_FLING_VELOCITY = 400 // dips per second
	}

	private lateinit var mDragger: ViewDragHelper
	private lateinit var mDragCallback: ViewDragCallback

	private var mDrawerState = STATE_IDLE

	private var mInLayout = false
	private var mFirstLayout = true

	private var mInitialMotionX = -1f
	private var mInitialMotionY = -1f
	private var mDownTime = -1L
	private var mEventTime = -1L

	/**
	 * Offset past which a release with no velocity finishes the page instead of snapping back to
	 * 0.
	 */
	private var mMinBackPercent = 0.3f
	/**
	 * 触发拦截滑动所需的最小移动距离.
	 */
	private var mTouchSlop = 0
	/**
	 * 设置是否吃掉滑动事件，true为吃掉，其他组件接收不到该事件.
	 * 当然，如果动作为按下，依然会通知其他组件，其他组件会取消自己当前的事件动作或其他响应.
	 * 布局属性中默认为true
	 */
	var eatScroll = false
	/**
	 * 触发拖屏的边界，取值为EDGE_LEFT、EDGE_RIGHT、EDGE_TOP、EDGE_BOTTOM，默认左边界.
	 * @see ViewDragHelper.setEdgeTrackingEnabled
	 */
	var edge = EDGE_LEFT
		set(value) {
			// While edge dragging is off, the helper stays at no edge; the stored value is applied
			// once dragEdge turns true again.
			if (dragEdge) {
				mDragger.setEdgeTrackingEnabled(value)
			}
			field = value
		}

	/**
	 * 监听偏移的变化.
	 * 回调参数为子View当前的偏移比例，范围从0到1
	 */
	var offsetChangeFunction: ((Float) -> Void?)? = null

	var dragEdge = true
		set(value) {
			if (field == value) {
				return
			}

			field = value

			// Passing 0 stops the helper from reporting edge drags; turning the flag back on
			// restores the current edge.
			if (field) mDragger.setEdgeTrackingEnabled(edge)
			else mDragger.setEdgeTrackingEnabled(0)
		}

	init {
		var minVel = resources.displayMetrics.density

		minVel *= MIN_FLING_VELOCITY

		mDragCallback = ViewDragCallback()

		// A sensitivity of 1.0 leaves the helper's own touch slop unscaled.
		mDragger = ViewDragHelper.create(this, TOUCH_SLOP_SENSITIVITY,
			                                mDragCallback)
		mDragger.setMinVelocity(minVel)
		mDragger.setEdgeTrackingEnabled(EDGE_LEFT)

		isFocusableInTouchMode = true

		ViewCompat.setImportantForAccessibility(this, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_YES)

		val config = ViewConfiguration.get(context)
		mTouchSlop = config.scaledTouchSlop

		// When the attribute is absent, eatScroll becomes true, replacing the field's false
		// initializer. A null context throws here.
		val array = context!!.obtainStyledAttributes(attrs,
			                                      R.styleable.SlipRootView)
		eatScroll = array.getBoolean(R.styleable.SlipRootView_eatScroll, true)
		array.recycle()

		setWillNotDraw(true)
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		mFirstLayout = true
	}

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		mFirstLayout = false
	}

	private val childLayoutParams: LayoutParams
		get() = getChildAt(0).layoutParams as LayoutParams

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
		val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
		val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
		val heightSize = View.MeasureSpec.getSize(heightMeasureSpec)

		// Only exact sizes are accepted, so wrap_content on either axis throws.
		if (widthMode != View.MeasureSpec.EXACTLY || heightMode != View.MeasureSpec.EXACTLY) {
			throw IllegalStateException("SlipRotView must be measured with MeasureSpec.EXACTLY")
		}

		if (childCount != 1) {
			throw IllegalStateException("SlipRootView only support one child")
		}

		setMeasuredDimension(widthSize, heightSize)

		val childView = getChildAt(0)
		val lp = childView.layoutParams as LayoutParams
		// The child fills the group minus its margins: a width of 1080 with 16 px left and right
		// margins gives 1048.
		childView.measure(
				View.MeasureSpec.makeMeasureSpec(widthSize - lp.leftMargin - lp.rightMargin, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(heightSize - lp.topMargin - lp.bottomMargin, View.MeasureSpec.EXACTLY)
		)
	}

	override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
		mInLayout = true

		val view = getChildAt(0)
		if (view.visibility == View.GONE) return
		val lp = view.layoutParams as LayoutParams
		view.layout(lp.leftMargin, lp.topMargin, lp.leftMargin + view.measuredWidth,
			lp.topMargin + view.measuredHeight)
	}

	private fun updateState(state: Int) {
		mDrawerState = mDragger.viewDragState

		if (state == STATE_IDLE) {
			val lp = getChildAt(0).layoutParams as LayoutParams

			if (DEBUG) Log.v(TAG, "updateState, and lp.onScreen is " + lp.onScreen)

			// Idle at 0 means the child snapped back. Idle at 1 means it settled fully off screen,
			// for example after a release at offset 0.4 with no velocity. Any other value is only
			// logged.
			if (lp.onScreen != 0f) {
				if (lp.onScreen == 1f) onPageFinished()
				else Log.w(TAG, "lp.onScreen is " + lp.onScreen + ", must be 0 or 1")
			}
		}
	}

	/**
	 * 手动关闭当前页面，并以动画将其移出屏幕.
	 */
	open fun finishPageWithAnimation() {
		// Animates translation rather than layout position, feeding translation to onXYChanged
		// each frame so listeners and the background fade follow.
		val animator = ViewCompat.animate(getChildAt(0))

		if (isHorizontal()) {
			// For EDGE_RIGHT with width 1080, this animates to -1080, which is offset 1.
			animator.translationX(width.toFloat() * closingSign())
		} else {
			animator.translationY(height.toFloat() * closingSign())
		}

		animator.setDuration(300)
			.setUpdateListener { view -> onXYChanged(view.translationX, view.translationY) }
			.setListener(object : ViewPropertyAnimatorListener {
				override fun onAnimationStart(view: View?) {
					if (DEBUG) Log.v(TAG, "onAnimationStart")
				}

				override fun onAnimationEnd(view: View?) {
					if (DEBUG) Log.v(TAG, "onAnimationEnd")

					// Reports the final position so the offset reaches exactly 1 before
					// onPageFinished runs; onXYChanged reads only the coordinate on the active
					// axis.
					onXYChanged(width.toFloat() * closingSign(), height.toFloat() * closingSign())
					onPageFinished()
				}

				override fun onAnimationCancel(view: View?) {
				}
			}).start()
	}

	/**
	 * 计算水平偏移量
	 */
	internal fun calculateHorizontalOffset(translationX: Float): Float {
		return translationX / width * closingSign()
	}

	/**
	 * 计算垂直偏移量
	 */
	internal fun calculateVerticalOffset(translationY: Float): Float {
		return translationY / height * closingSign()
	}

	internal fun isHorizontal(): Boolean {
		return edge == EDGE_LEFT || edge == EDGE_RIGHT
	}

	internal fun isRevertOffset(): Boolean {
		return edge == EDGE_BOTTOM || edge == EDGE_RIGHT
	}

	/**
	 * 页面离开的方向：左/上边界为1（向右/下），右/下边界为-1（向左/上）.
	 */
	private fun closingSign(): Int = if (isRevertOffset()) -1 else 1

	private fun onXYChanged(x: Float, y: Float) {
		// Converts the child position into a 0..1 offset. For example, width 1080 and x 540 gives
		// 0.5; right or bottom edges move the child the other way, so x -540 gives 0.5 too.
		val offset = if (isHorizontal())
			calculateHorizontalOffset(x)
		else
			calculateVerticalOffset(y)

		val lp = getChildAt(0).layoutParams as LayoutParams
		// Returning on an equal offset means listeners and the alpha change fire only on real
		// movement.
		if (lp.onScreen == offset) return
		lp.onScreen = offset

		background?.apply {
			// The background fades as the child leaves: offset 0.5 gives alpha 127, and offset 1
			// gives 0.
			alpha = ((1 - lp.onScreen) * 255).toInt()
		}

		onOffsetChanged(offset)
	}

	/**
	 * Subclasses may override this; the default forwards the offset to offsetChangeFunction.
	 */
	internal open fun onOffsetChanged(offset: Float) {
		offsetChangeFunction?.invoke(offset)
	}

	/**
	 * Empty hook, called when the child is fully off screen from updateState or at the end of
	 * finishPageWithAnimation.
	 */
	internal open fun onPageFinished() {}

	override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
		if (ev == null || !isEnabled) return super.onInterceptTouchEvent(ev)

		val action = MotionEventCompat.getActionMasked(ev)
		// The helper sees every intercepted event first, so its tracking and edge detection stay
		// in step.
		val interceptForDrager = mDragger.shouldInterceptTouchEvent(ev)
		var interceptForScroll = false

		when (action) {
			// The down position and times are saved so a later move can be measured and the down
			// event rebuilt.
			MotionEvent.ACTION_DOWN -> {
				mInitialMotionX = ev.x
				mInitialMotionY = ev.y
				mDownTime = ev.downTime
				mEventTime = ev.eventTime
			}

			MotionEvent.ACTION_MOVE -> {
				val dx = ev.x - mInitialMotionX
				val dy = ev.y - mInitialMotionY

				// A move counts as sliding only toward the closing side, past the slop, and with
				// more than twice the length across the other axis. With a slop of 24 on
				// EDGE_LEFT, dx 30 and dy 10 qualifies, but dy 20 does not because 15 is not above
				// 20.
				val isSliding = if (isHorizontal()) {
					if (isRevertOffset()) -dx > mTouchSlop && -dx * 0.5f > Math.abs(dy)
					else dx > mTouchSlop && dx * 0.5f > Math.abs(dy)
				} else {
					if (isRevertOffset()) -dy > mTouchSlop && -dy * 0.5f > Math.abs(dx)
					else dy > mTouchSlop && dy * 0.5f > Math.abs(dx)
				}

				// Returning true makes Android send the child a cancel and route the rest of the
				// gesture to onTouchEvent, where the helper, already given the rebuilt down event,
				// drags the child.
				if (eatScroll && isSliding) {
					interceptForScroll = true
					try {
						// Replay the initial down event so the drag helper can capture the child
						val ev2 = MotionEvent.obtain(mDownTime, mEventTime, MotionEvent.ACTION_DOWN, mInitialMotionX, mInitialMotionY, 0)
						mDragger.processTouchEvent(ev2)
						ev2.recycle()
					} catch (e: Exception) {
						Log.e(TAG, e.message, e)
					}
				}
			}
		}

		if (DEBUG) Log.v(TAG, "onInterceptTouchEvent, and $interceptForDrager $interceptForScroll")

		return interceptForDrager || interceptForScroll
	}

	override fun onTouchEvent(event: MotionEvent?): Boolean {
		if (!isEnabled) return super.onTouchEvent(event)

		if (event == null) {
			// With DEBUG on, a null event throws; otherwise it is ignored.
			if (DEBUG) throw IllegalStateException("unknown reason , but event is null")
			return false
		}

		// Returning true keeps the rest of the gesture arriving here.
		mDragger.processTouchEvent(event)
		return true
	}

	override fun computeScroll() {
		// Runs while drawing; during a settle after release, each call moves the child one step.
		if (mDragger.continueSettling(true)) {
			// Keep going with the animation
			ViewCompat.postInvalidateOnAnimation(this)
		}
	}

	override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
		return p is LayoutParams
	}

	override fun generateDefaultLayoutParams(): ViewGroup.LayoutParams {
		return LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
	}

	override fun generateLayoutParams(p: ViewGroup.LayoutParams?): ViewGroup.LayoutParams {
		// Margin params keep their margins; any other params keep only width and height, with zero
		// margins.
		return if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p!!)
	}

	override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams {
		return LayoutParams(context, attrs)
	}

	inner class ViewDragCallback : ViewDragHelper.Callback() {
		override fun tryCaptureView(child: View?, pointerId: Int): Boolean {
			if (DEBUG) Log.v(TAG, "tryCaptureView, and pointerId: $pointerId")
			// Any child is accepted, so capture depends only on the intercept path or
			// onEdgeDragStarted.
			return true
		}

		override fun onViewDragStateChanged(state: Int) {
			super.onViewDragStateChanged(state)
			if (DEBUG) Log.v(TAG, "onViewDragStateChanged " + state)
			updateState(state)
		}

		override fun onViewReleased(releasedChild: View?, xvel: Float, yvel: Float) {
			super.onViewReleased(releasedChild, xvel, yvel)

			if (DEBUG) Log.v(TAG, "onViewReleased: x=$xvel, y=$yvel")

			val offset = (releasedChild!!.layoutParams as LayoutParams).onScreen
			if (isHorizontal()) {
				// A fling toward the closing side, or a near-zero velocity (under 1 px/s) with the
				// offset past mMinBackPercent, settles at the far edge. Otherwise the child
				// returns to 0. For example, offset 0.4 at rest settles at width (-width for EDGE_RIGHT).
				val left = if (xvel * closingSign() > 0 || xvel.toInt() == 0 && offset > mMinBackPercent) width * closingSign() else 0
				mDragger.settleCapturedViewAt(left, 0)
			} else {
				// This is the same rule on the vertical axis. For EDGE_BOTTOM, a yvel of -1500
				// times -1 is positive, so the child settles at -height.
				val top = if (yvel * closingSign() > 0 || yvel.toInt() == 0 && offset > mMinBackPercent) height * closingSign() else 0
				mDragger.settleCapturedViewAt(0, top)
			}

			// Triggers drawing so computeScroll runs and drives the settle.
			invalidate()
		}

		override fun onViewPositionChanged(changedView: View?, left: Int, top: Int, dx: Int, dy: Int) {
			if (DEBUG) Log.v(TAG, "onViewPositionChanged, $left, $top, $dx, $dy")
			// The helper's left and top become the 0..1 offset used for the fade and listeners.
			onXYChanged(left.toFloat(), top.toFloat())
		}

		override fun onEdgeDragStarted(edgeFlags: Int, pointerId: Int) {
			super.onEdgeDragStarted(edgeFlags, pointerId)
			if (DEBUG) Log.v(TAG, "onEdgeDragStarted, and edgeFlags is $edgeFlags")
			// Lets an edge touch grab the child even if the touch did not start on it; this is
			// skipped when dragEdge is off.
			if (dragEdge) mDragger.captureChildView(getChildAt(0), pointerId)
		}

		override fun clampViewPositionHorizontal(child: View?, left: Int, dx: Int): Int {
			// Keeps the child between 0 and width, or between -width and 0 for EDGE_RIGHT. For
			// example, -20 becomes 0 and 1200 becomes 1080.
			return if (!isHorizontal()) super.clampViewPositionHorizontal(child, left, dx)
			else if (isRevertOffset()) Math.max(Math.min(left, 0), -width)
			else Math.max(Math.min(left, width), 0)
		}

		override fun clampViewPositionVertical(child: View?, top: Int, dy: Int): Int {
			// Vertical counterpart of the horizontal clamp; on horizontal edges the base
			// callback's result is kept.
			return if (isHorizontal()) super.clampViewPositionVertical(child, top, dy)
			else if (isRevertOffset()) Math.max(Math.min(top, 0), -height)
			else Math.max(Math.min(top, height), 0)
		}
	}

	/**
	 * Carries the child's margins plus the onScreen offset that SlipView reads and writes. As an
	 * inner class, it needs a SlipView instance to be created.
	 */
	inner class LayoutParams : ViewGroup.MarginLayoutParams {
		/**
		 * 从零到一.
		 * 0表示当前view刚好位于可见区域左边边界/上边边界，1表示当前view位于可见区域右边边界/下边边界，
		 * 0.5表示一半在可视区域，满屏显示的时候，一般值为0
		 */
		internal var onScreen = 0f

		constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {}

		constructor(width: Int, height: Int) : super(width, height) {}

		constructor(source: MarginLayoutParams) : super(source) {}

		constructor(source: ViewGroup.LayoutParams) : super(source) {}
	}
}
