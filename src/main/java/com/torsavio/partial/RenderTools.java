/*
 * Turns touches on a bound ImageView into image zoom and pan, or into remote camera movement
 * commands sent through a P2PTunnel. SetRender binds the view and saves its scale type, restoring
 * it when another view replaces it. SetImageSize supplies the bitmap size that the zoom limits and
 * edge clamping depend on, and SetPTZControllerH/V supply the channel and tunnel. In onTouch, a
 * double tap toggles a 3x zoom, two fingers pinch in MATRIX mode, and a one-finger drag is
 * accumulated and handed to OnRenderViewSliding. That method pans the matrix while zoomed, or
 * otherwise sends a throttled SetPTZ command.
 */
package com.torsavio.partial;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

public class RenderTools {
    private RenderTools self = this;  //Class self pointer

    /**
     * Private constructor: the outer class is only a holder for the nested listener.
     */
    private RenderTools(){}

    static public class DefaultRenderViewTouchListener implements View.OnTouchListener
    {
        /**
         * Stays -1 until a SetPTZController call, which raises any negative value to 0.
         */
        private int channel = -1;
        private P2PTunnel tunnel = null;

        /**
         * When false, this flag (and horizontal below) swaps which of the two command codes
         * OnRenderViewSliding sends for each drag direction.
         */
        private boolean vertical = true;
        private boolean horizontal = true;
        /**
         * Gates the double-tap zoom toggle in ACTION_DOWN, and starts out false.
         */
        private boolean doubleTapEnabled = false;
        /**
         * Time of the last PTZ command in ms; a later command is sent only after more than 300 ms.
         */
        private long lastPtzTime = 0L;
        /**
         * Scale type the bound view had before SetRender, put back when that view is unbound.
         */
        private ScaleType originalScaleType = ScaleType.FIT_CENTER;
        /**
         * Bitmap size in pixels from SetImageSize; while either is 0 the edge clamp in onTouch is
         * skipped.
         */
        private int imageWidth = 0;
        private int imageHeight = 0;

        public ImageView _Monitor = null;           //The Monitor View SlideMoving of scale .
        /**
         * Used as two points, not as a rectangle: left/top hold the drag origin and right/bottom
         * the current finger position, both multiplied by 1000 to keep sub-pixel precision in
         * ints; -1 in left/top means no origin yet.
         */
        public Rect      _MonitorSildeRect = new Rect();   //SildeMoving Rect
        /**
         * Finger distance at the last applied pinch step; 0 means unset, and ACTION_POINTER_UP
         * resets it.
         */
        public float     _ZoomInitRuler = 0f;       //SildeMoving of scale .
        /**
         * Time of the last single tap in ms; a second ACTION_DOWN within 250 ms counts as a double
         * tap.
         */
        public long      _MonitorPrevClickTick = 0; //double click
        /**
         * Upper bound on the matrix X scale during a pinch.
         */
        public float     _MaxScaleFactor = 6;  //图像缩放极限


        ////////////////////////////////////////////////////////////////////////////////////////////////////

        public void SetPTZControllerH(int Channel, P2PTunnel Tunnel, boolean isHorizontal)
        {
            try {
                channel = Channel; tunnel = Tunnel; horizontal = isHorizontal;
                // Negative channels become 0, so the -1 default is never passed to SetPTZ after
                // this call.
                if( channel < 0 )
                    channel = 0;
            } catch (Exception e)
            { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * Writes the same channel and tunnel fields as SetPTZControllerH, so whichever is called
         * last decides those; only the vertical flag is separate.
         */
        public void SetPTZControllerV(int Channel, P2PTunnel Tunnel, boolean isVertical)
        {
            try{
                channel = Channel;tunnel = Tunnel; vertical = isVertical;
                if( channel < 0 )
                    channel = 0;
            }catch (Exception e)
            { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }
        }

        /**
         * 功能:设置宿主IMAGEVIEW，来实现图像滑动缩放
         */
        public void SetRender(ImageView Render)
        {
            // Undo everything done to the old view: remove this listener, restore its scale type,
            // and let its parent intercept touches again, which onTouch had disallowed.
            if(_Monitor!=null){
                _Monitor.setOnTouchListener(null);
                _Monitor.setScaleType(originalScaleType);
                if(_Monitor.getParent()!=null)
                    _Monitor.getParent().requestDisallowInterceptTouchEvent(false);
                _Monitor = null;
            }
            _Monitor = Render;

            if(_Monitor!=null){
                originalScaleType = _Monitor.getScaleType();
                _Monitor.setOnTouchListener(this);
                // Clear any zoom matrix and start at FIT_CENTER; pinch or double tap switches to
                // MATRIX later.
                _Monitor.setImageMatrix(null);
                _Monitor.setScaleType(ScaleType.FIT_CENTER);
            }
        }

        /**
         * While set to true, onTouch returns false and OnRenderViewSliding does nothing, so the
         * events reach other handlers.
         */
        public void viewInterceptTouchEvent(boolean b){
            this.isIntercept = b;
        }

        public boolean isIntercept = false;


        /**
         * Distance between the first two pointers; if reading pointer 1 fails, the exception is
         * logged and -1 is returned, which the pinch code's 5 px threshold then ignores.
         */
        public float getDistance(MotionEvent event) {
            try{
                double x = event.getX(0) - event.getX(1);
                double y = event.getY(0) - event.getY(1);
                return (float)Math.sqrt(x*x + y*y);
            } catch (Exception e) {
                Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass());
            }

            return -1;
        }

        /**
         * Updated on every event before any check, including events that are then ignored.
         */
        public int pointCount = 0;
        /**
         * Returns false only when no view is bound or interception is on; otherwise the event is
         * consumed, even if handling threw.
         */
        @Override
        public boolean onTouch( View RenderView, MotionEvent event )
        {
            try{
                pointCount = event.getPointerCount();
                if(_Monitor == null || isIntercept )
                    return false;

                switch (event.getActionMasked())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        // Clears the drag origin so the first ACTION_MOVE records a fresh one.
                        _MonitorSildeRect.left = -1; _MonitorSildeRect.top = -1;
                        // ACTION_MOVE ignores moves within 200 ms of this press.
                        downTime = System.currentTimeMillis();
                        /**
                         * 功能:双击事件
                         */
                        long cur = System.currentTimeMillis();
                        // On a double tap, MATRIX mode returns to FIT_CENTER and any other mode
                        // applies a 3x zoom. Clearing the tick stops a third quick tap from
                        // counting as another double tap.
                        if(cur - _MonitorPrevClickTick < 250 && _Monitor != null && doubleTapEnabled) {
                            _MonitorPrevClickTick = 0;
                            if(_Monitor.getScaleType() == ScaleType.MATRIX) {   //已经缩小到初始状态了，现在双击恢复
                                _Monitor.setImageMatrix(null);
                                _Monitor.setScaleType(ScaleType.FIT_CENTER);

                                _Monitor.postInvalidate();
                            }
                            else {
                                Matrix matrix = new Matrix();
                                // Pivot is the tap position relative to the view centre: a tap at
                                // (300,200) in a 400x300 view pivots at (100,50).
                                matrix.postScale(3f, 3f, event.getX(0) - RenderView.getWidth() /2, event.getY(0) - RenderView.getHeight() /2);
                                _Monitor.setScaleType(ScaleType.MATRIX);
                                _Monitor.setImageMatrix(matrix);

                                _Monitor.postInvalidate();
                            }
                        }
                        else
                            _MonitorPrevClickTick = cur;

                    }
                    break;

                    case MotionEvent.ACTION_MOVE:
                        long curTime = System.currentTimeMillis();
                        // Skipping early moves keeps a tap or the start of a double tap from
                        // panning or sending commands.
                        if(curTime - downTime <= 200)
                            break;

                        // Pinch applies only after ACTION_POINTER_DOWN has switched the view to
                        // MATRIX.
                        if(_Monitor.getScaleType() == ScaleType.MATRIX && event.getPointerCount() > 1)
                        {
                            float currentRuler = getDistance(event);
                            // The first move of a pinch only sets the baseline, so its ratio is 1.
                            if( _ZoomInitRuler == 0f ) {
                               _ZoomInitRuler = currentRuler;
                            }


                            // Distances of 5 px or less, including the -1 error value, are
                            // ignored.
                            if( currentRuler > 5f )
                            {
                                float newSize = currentRuler / _ZoomInitRuler;

                                float[] values = new float[9];
                                // Default scale 1 in case the view returns no matrix.
                                values[Matrix.MSCALE_X] = 1;
                                if( _Monitor.getImageMatrix() != null )
                                    _Monitor.getImageMatrix().getValues(values);

                                float scale = values[Matrix.MSCALE_X];

                                // Damps the step by 1.5: a ratio of 1.3 becomes 1.2, and 0.7
                                // becomes 0.8.
                                newSize = (newSize - 1f) / 1.5f + 1f;

                                // Shrinking stops at fit-to-width: if the next width would not
                                // exceed the view, the scale is pinned to view width / image width
                                // (1080 / 1920 = 0.5625), and the baseline is kept.
                                if( scale * newSize * imageWidth <=
                                        _Monitor.getWidth() )   //已经缩小到初始状态了
                                {
                                    values[Matrix.MSCALE_X] = _Monitor.getWidth() * 1f / imageWidth;
                                    values[Matrix.MSCALE_Y] = values[Matrix.MSCALE_X];
                                    _Monitor.getImageMatrix().setValues(values);
                                }
                                else
                                {
                                    // Caps the product at _MaxScaleFactor: at scale 5 a step of
                                    // 1.5 becomes 6 / 5 = 1.2.
                                    if( scale * newSize > _MaxScaleFactor )
                                        newSize = _MaxScaleFactor / scale;

                                    // Moving the baseline makes each step relative to the previous
                                    // move rather than to the start of the pinch.
                                    _ZoomInitRuler = currentRuler;
                                    // Zooms about the midpoint between the two fingers.
                                    _Monitor.getImageMatrix().postScale(newSize, newSize, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                                }

                                _Monitor.postInvalidate();
                            }
                        }
                        else if( event.getPointerCount() == 1)
                        {
                            // Positions times 1000 avoid losing sub-pixel motion in int fields.
                            _MonitorSildeRect.right =  (int)(event.getX(0) * 1000);
                            _MonitorSildeRect.bottom = (int)(event.getY(0) * 1000);
                            // The first move after a press, or after a consumed slide, becomes the
                            // new origin.
                            if(_MonitorSildeRect.left < 0)
                                _MonitorSildeRect.left = _MonitorSildeRect.right;
                            if(_MonitorSildeRect.top < 0)
                                _MonitorSildeRect.top = _MonitorSildeRect.bottom;

                            int deltaX = _MonitorSildeRect.right - _MonitorSildeRect.left;
                            int deltaY = _MonitorSildeRect.bottom - _MonitorSildeRect.top;

                            // Deltas are passed in pixels. The origin is reset only when
                            // OnRenderViewSliding returns true; on false (throttled or no tunnel)
                            // the delta keeps growing from the old origin.
                            if((Math.abs(deltaX) > 3 || Math.abs(deltaY) > 3) &&
                                    OnRenderViewSliding(deltaX / 1000f, deltaY / 1000f)) {

                                _MonitorSildeRect.left = -1; _MonitorSildeRect.top = -1;
                            }
                        }
                        break;

                    case MotionEvent.ACTION_POINTER_DOWN:
                        // A second finger switches to MATRIX so the pinch branch applies.
                        _Monitor.setScaleType(ScaleType.MATRIX);
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting a finger ends the pinch baseline; if the scaled width is no more
                        // than the view width, zoom is dropped back to FIT_CENTER.
                        _ZoomInitRuler = 0f;
                        if( _Monitor.getImageMatrix() != null )
                        {
                            float[] values = new float[9];
                            _Monitor.getImageMatrix().getValues(values);

                            if(values[Matrix.MSCALE_X] * imageWidth <=
                                    _Monitor.getWidth() )   //已经缩小到初始状态了
                            {
                                _Monitor.setImageMatrix(null);
                                _Monitor.setScaleType(ScaleType.FIT_CENTER);

                                _Monitor.postInvalidate();
                            }
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        break;
                }

                /**
                 * 功能:图片放大状态下，Detach窗口时，由于可见区可能与整个图片匹配了。放大的比例很少，这时图幅没有充满窗口。
                 *       通过刷新矩阵，能够把这种情况下的图幅匹配为窗口大小。
                 *
                 */
                int Render_Width = _Monitor.getWidth();
                int Render_Height = _Monitor.getHeight();
                // Edge clamp in MATRIX mode: positive offsets are set to 0, then an edge that
                // falls inside the view is pulled to the view's edge. With view 1080, image 1920
                // at scale 1 and transX -900, the right edge is at 1020, so transX becomes -840.
                // For an image narrower than the view, the second rule gives a positive offset
                // that aligns its right edge.
                if(_Monitor.getScaleType() == ScaleType.MATRIX && imageWidth > 0 && imageHeight > 0 ) {
                    float[] values = new float[9];
                    if( _Monitor.getImageMatrix() != null ) {
                        _Monitor.getImageMatrix().getValues(values);

                        if( values[Matrix.MTRANS_X] >=0 ) //求得X方向的图幅已经在视窗内了
                            values[Matrix.MTRANS_X] = 0;
                        if( values[Matrix.MTRANS_Y] >=0 )
                            values[Matrix.MTRANS_Y] = 0;

                        float ViewWidth = imageWidth * values[Matrix.MSCALE_X];
                        float ViewHeight = imageHeight * values[Matrix.MSCALE_Y];


                        if( values[Matrix.MTRANS_X] + ViewWidth <= Render_Width)
                            values[Matrix.MTRANS_X] = Render_Width - ViewWidth;
                        if( values[Matrix.MTRANS_Y] + ViewHeight <= Render_Height)
                            values[Matrix.MTRANS_Y] = Render_Height - ViewHeight;
                        _Monitor.getImageMatrix().setValues(values);
                    }
                }

                /**
                 * ScrollView :不拦截自定义事件，利用viewgroup的多重控制
                 * ---------------
                 * |            ○|
                 * |             |
                 * |     ○○     ★|
                 * |     ○○      |
                 * |            ○|
                 * ---------------
                 * 如上图：一个SCROLLVIEW页面里面有两个圆圈(○有监听)，和一个五角星（★无监听）
                 * 对于scrollview，你的上下方向的操作是可以向外传递的
                 * 例如：当你点击五角星这时，你可以上下拖动操作有效果
                 * 如果你在OnTouch中加入
                 * ParentRenderView.getParent().requestDisallowInterceptTouchEvent(true);
                 * 对于SCROLLVIEW你的拖动事件就不会传递了，这个就是多重控制。。。
                 */
                _Monitor.getParent().requestDisallowInterceptTouchEvent(true);

            } catch (Exception e)
            { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

            return true;
        }

        /**
         * Must match the displayed bitmap's pixel size, since the fit-width tests and edge clamp
         * scale it by the matrix.
         */
        public void SetImageSize(int w, int h){
            imageWidth = w;imageHeight = h;
        }

        /////////////////////////////////////////////////////////////////////////////////////////////
        public long downTime = 0;
        /**
         * While zoomed, pans the matrix and returns true. Otherwise it sends one SetPTZ along the
         * dominant axis and returns true if a tunnel is set and more than 300 ms have passed, else
         * false. Also returns true with no view, while intercepting, or after an exception.
         */
        public boolean OnRenderViewSliding(float deltaX, float deltaY)
        {
            try{
                if(_Monitor == null || isIntercept)
                    return true;

                if(_Monitor.getScaleType() == ScaleType.MATRIX) {
                    Matrix matrix = _Monitor.getImageMatrix();
                    matrix.postTranslate(deltaX, deltaY);
                    _Monitor.postInvalidate();
                    return true;
                }

                long timestamp = System.currentTimeMillis();
                if(tunnel != null && (timestamp - lastPtzTime) > 300) {

                    lastPtzTime = timestamp;

                    boolean colinear = false;
                    // Horizontal is chosen only when strictly larger; equal magnitudes take the
                    // vertical branch, and if deltaY is also 0 nothing is sent but true is still
                    // returned.
                    if(Math.abs(deltaX) > Math.abs(deltaY)) {
                        colinear = true;
                    }

                    if(colinear && deltaX > 0)
                        tunnel.SetPTZ(channel, horizontal ? 3 : 6, 8, 100);

                    if(colinear && deltaX < 0)
                        tunnel.SetPTZ(channel, horizontal ? 6 : 3, 8, 100);

                    if(!colinear && deltaY > 0)
                        tunnel.SetPTZ(channel, vertical ? 1 : 2, 8, 100);

                    if(!colinear && deltaY < 0)
                        tunnel.SetPTZ(channel, !vertical ? 1 : 2, 8, 100);

                    return true;
                }
                return false;

            } catch (Exception e)
            { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

            return true;
        }

        /**
         * Same command dispatch as OnRenderViewSliding, but without the interception check or
         * matrix panning, so it sends commands even while zoomed.
         */
        public boolean newOnRenderViewSliding(float deltaX, float deltaY){
            try{
                if(_Monitor == null)
                    return true;

                long timestamp = System.currentTimeMillis();
                if(tunnel != null && (timestamp - lastPtzTime) > 300) {

                    lastPtzTime = timestamp;

                    boolean colinear = false;
                    if(Math.abs(deltaX) > Math.abs(deltaY)) {
                        colinear = true;
                    }

                    if(colinear && deltaX > 0)
                        tunnel.SetPTZ(channel, horizontal ? 3 : 6, 8, 100);

                    if(colinear && deltaX < 0)
                        tunnel.SetPTZ(channel, horizontal ? 6 : 3, 8, 100);

                    if(!colinear && deltaY > 0)
                        tunnel.SetPTZ(channel, vertical ? 1 : 2, 8, 100);

                    if(!colinear && deltaY < 0)
                        tunnel.SetPTZ(channel, !vertical ? 1 : 2, 8, 100);

                    return true;
                }
                return false;

            } catch (Exception e)
            { Tools.ExceptionMsgPrintOut(e, new Object(){}.getClass()); }

            return true;
        }

    };
}
