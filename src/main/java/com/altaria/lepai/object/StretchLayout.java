/*
 * A vertical LinearLayout that puts a 100-pixel pull-down header and a hidden 100-pixel refresh
 * row above its children, and runs a pull-to-refresh gesture by rewriting its own top margin in
 * dispatchTouchEvent. Only in MODE_PULL_DOWN does a move shift the margin from DEFAULT_MARGIN_TOP
 * by half the finger's travel. Crossing zero flips between the pull-down and release-to-refresh
 * states, rotating the arrow and calling onStretch. Releasing in the release state shows the
 * refresh row, sets mRefreshing and calls onRefresh, and every touch is then swallowed until the
 * owner calls endRefresh.
 */
package com.altaria.lepai.object;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaria.lepai.R;
import com.altaria.lepai.data.TempData;

/**
 * 带下拉刷新功能的LinearLayout
 */
public class StretchLayout extends LinearLayout implements Animation.AnimationListener {
    // 初始位置
    private int                   DEFAULT_MARGIN_TOP = -100;
    /**
     * The y of the last ACTION_DOWN, used as the starting point for measuring how far the finger
     * has pulled.
     */
    private float                 TOUCH_Y            = 0;

    // mode
    public static final int       MODE_NORMAL        = 1;
    /**
     * Pull tracking runs only in MODE_PULL_DOWN; in any other mode, moves go straight to the
     * children.
     */
    public static final int       MODE_PULL_DOWN     = 2;
    public static final int       MODE_REFRESH       = 3;

    private int                   mMode              = MODE_NORMAL;

    // state
    private final int             STATE_DOWN         = 1;
    /**
     * STATE_UP means the margin has passed 0, so lifting the finger now starts a refresh.
     */
    private final int             STATE_UP           = 2;

    private int                   mState             = STATE_DOWN;

    private Context               mContext;

    // view
    private View                  mRefreshView;
    /**
     * One params object reused by every setMarginTop call and applied to this layout itself,
     * filling the parent in both directions.
     */
    private LinearLayout.LayoutParams mFrameLayoutParams;

    private ImageView             mPullDownImageView;
    private TextView              mPullDownTextView;

    // 动画
    private Animation             mRotateAnimationUp, mRotateAnimationDown;

    /**
     * True from a refresh release until endRefresh; while it is set, dispatchTouchEvent consumes
     * every event.
     */
    private boolean               mRefreshing;
    /**
     * The margin most recently computed during a move. It is reset on ACTION_DOWN and read on
     * ACTION_UP to decide whether to consume the release.
     */
    private float                 mCurrentMarginTop  = 0;

    // OnRefreshListener
    private OnRefreshListener     mOnRefreshListener;

    public StretchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Both constructors share init, so the header and refresh row exist however the view is
        // created.
        init(context);
    }

    public StretchLayout(Context context) {
        super(context);

        init(context);
    }

    /**
     * 初始化
     * 
     * @param context
     */
    private void init(Context context) {
        // 初始化Context
        mContext = context;

        // 未刷新
        mRefreshing = false;

        // LayoutInflater
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // 添加下拉控件
        addPullDownView(layoutInflater);

        // 添加刷新控件
        addRefreshView(layoutInflater);

        // LayoutParams
        mFrameLayoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT);

        // 动画
        mRotateAnimationUp = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
        mRotateAnimationDown = AnimationUtils.loadAnimation(context, R.anim.rotate_down);

        mRotateAnimationUp.setAnimationListener(this);
        mRotateAnimationDown.setAnimationListener(this);

        // fillAfter keeps the arrow at its rotated end position after each animation, until the
        // next one starts.
        mRotateAnimationUp.setFillAfter(true);
        mRotateAnimationDown.setFillAfter(true);
    }

    /**
     * 添加下拉区域Layout
     * 
     * @param layoutInflater
     */
    private void addPullDownView(LayoutInflater layoutInflater) {
        // 获取layout
        View pullDownLayout = layoutInflater.inflate(R.layout.view_stretch, null);

        // 初始化
        mPullDownImageView = (ImageView) pullDownLayout.findViewById(R.id.ImageView_Stretch_PullDown);
        mPullDownTextView = (TextView) pullDownLayout.findViewById(R.id.TextView_Stretch_PullDown);
        // Shows the pull-down prompt at start, matching the initial STATE_DOWN.
        mPullDownTextView.setText(mContext.getString(R.string.Stretch_PullDown));

        // 设置LayoutParams
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 100);
        // The header is 100 pixels tall and added first, so the default top margin of -100 moves
        // it just above the layout's top edge.
        pullDownLayout.setLayoutParams(layoutParams);

        // 添加layout
        addView(pullDownLayout);
    }

    /**
     * 添加刷新Layout
     * 
     * @param layoutInflater
     */
    private void addRefreshView(LayoutInflater layoutInflater) {
        // 获取layout
        mRefreshView = layoutInflater.inflate(R.layout.view_refresh, null);

        // 设置LayoutParams
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 100);
        // The refresh row has the same height and comes second. It starts GONE, so it takes no
        // space until a refresh begins.
        mRefreshView.setLayoutParams(layoutParams);

        // 添加layout
        addView(mRefreshView);

        // 初始为隐藏
        mRefreshView.setVisibility(View.GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 当前y坐标
        float currentY = event.getY();

        // 目前处于刷新状态，吞掉触摸事件
        if (mRefreshing) {
            // Returning true without calling super means the children receive nothing during a
            // refresh.
            return true;
        } else {
            switch (event.getAction()) {
                // 按下
                case MotionEvent.ACTION_DOWN:
                    TOUCH_Y = currentY;
                    mState = STATE_DOWN;
                    // a new touch has not pulled the header yet
                    mCurrentMarginTop = DEFAULT_MARGIN_TOP;
                    break;

                // 放开
                case MotionEvent.ACTION_UP:
                    // Every release snaps the margin back to the default, hiding the header
                    // whether or not a refresh follows.
                    setMarginTop(DEFAULT_MARGIN_TOP);

                    // 刷新
                    if (mState == STATE_UP) {
                        // 统计
                        TempData.StringTemp.addStatistics("G");

                        // The state is reset so the next gesture begins in the pull-down state.
                        mState = STATE_DOWN;

                        // 动画还原
                        mPullDownImageView.setAnimation(null);
                        // Rotates the arrow back and restores the pull-down text for the next
                        // gesture.
                        mPullDownImageView.startAnimation(mRotateAnimationDown);
                        mPullDownTextView.setText(mContext.getString(R.string.Stretch_PullDown));

                        // 显示刷新box
                        mRefreshView.setVisibility(VISIBLE);

                        // 正在刷新
                        mRefreshing = true;

                        // 回调
                        if (mOnRefreshListener != null) {
                            // Called after mRefreshing is set. The listener is expected to call
                            // endRefresh later, or touches stay blocked.
                            mOnRefreshListener.onRefresh();
                        }

                        // 是否要执行super.dipatch..
                        return true;
                    }

                    // 释放
                    if (mOnRefreshListener != null) {
                        // Reached on any release that does not start a refresh.
                        mOnRefreshListener.onRelease();
                    }

                    // 不要让他再触发上下拉的某些动作
                    if (mCurrentMarginTop > DEFAULT_MARGIN_TOP) {
                        // Consumes the release when the header was pulled into view, so children
                        // do not see it as a click. For example, a 40-pixel pull gives a margin of
                        // -80, which is above -100.
                        return true;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Worked example: with a down at y 300, a move to 420 gives -100 + 60 = -40,
                    // and a move to 520 gives +10, which passes 0 and enters STATE_UP. Reaching
                    // release therefore takes 200 pixels of finger travel.
                    if (MODE_PULL_DOWN == mMode) {
                        // 计算边距位置
                        mCurrentMarginTop = DEFAULT_MARGIN_TOP + ((currentY - TOUCH_Y) / 2);

                        // 设置边距
                        setMarginTop(mCurrentMarginTop);

                        // 判断向上向下
                        if (mCurrentMarginTop > 0 && mState == STATE_DOWN) {
                            mState = STATE_UP;
                            mPullDownTextView.setText(mContext.getString(R.string.Stretch_ReleaseToRefresh));

                            // 动画
                            mPullDownImageView.setAnimation(null);
                            mPullDownImageView.startAnimation(mRotateAnimationUp);

                            // 回调
                            if (mOnRefreshListener != null) {
                                mOnRefreshListener.onStretch();
                            }

                        } else if (mCurrentMarginTop > DEFAULT_MARGIN_TOP && mCurrentMarginTop < 0
                                       && mState == STATE_UP) {
                            mState = STATE_DOWN;
                            mPullDownTextView.setText(mContext.getString(R.string.Stretch_PullDown));

                            // 动画
                            mPullDownImageView.setAnimation(null);
                            mPullDownImageView.startAnimation(mRotateAnimationDown);

                            // 回调
                            if (mOnRefreshListener != null) {
                                mOnRefreshListener.onStretch();
                            }

                        } else if (mCurrentMarginTop < DEFAULT_MARGIN_TOP) {
                            // 边距过于小，直接回到标准模式
                            setMode(MODE_NORMAL);
                            break;
                        }
                        // 是否要执行super.dipatch..
                        return true;
                    } else {
                        // 标准模式
                        break;
                    }
            }
        }

        // 是否要执行super.dipatch..
        return super.dispatchTouchEvent(event);
    }

    /**
     * These callbacks are registered on both rotations but do nothing.
     */
    @Override
    public void onAnimationEnd(Animation animation) {

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The cast drops the fraction, so -40.7 becomes -40.
     */
    private void setMarginTop(float marginTop) {
        setMarginTop((int) marginTop);
    }

    /**
     * 设置边距
     * 
     * @param marginTop
     */
    private void setMarginTop(int marginTop) {
        // Setting the params again asks for a new layout, so the header moves on screen.
        mFrameLayoutParams.topMargin = marginTop;
        setLayoutParams(mFrameLayoutParams);
    }

    /**
     * 设置模式
     * 
     * @param mode
     *            MODE_NORMAL,MODE_PULL_DOWN,MODE_REFRESH
     */
    public void setMode(int mode) {
        // The value is stored without checks; only MODE_PULL_DOWN changes touch handling.
        mMode = mode;
    }

    /**
     * 设置刷新回调
     * 
     * @param onRefreshListener
     */
    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * 结束刷新
     */
    public void endRefresh() {
        // Hides the refresh row and lets touches through again; the mode is left unchanged.
        mRefreshing = false;
        mRefreshView.setVisibility(View.GONE);
    }

    /**
     * onStretch fires on each state flip during a pull, onRelease on a release that does not
     * refresh, and onRefresh on a release that does.
     */
    public interface OnRefreshListener {
        public void onStretch();

        public void onRelease();

        public void onRefresh();
    }
}
