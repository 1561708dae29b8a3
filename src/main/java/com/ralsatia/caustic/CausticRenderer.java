/*
 * Implements the GLSurfaceView renderer by delegating to native code. Surface creation initialises
 * native graphics, size changes resize it, and each frame calls nativeRender, whose nonzero result
 * is passed to the activity. The view calls onTouch on the UI thread, and it turns MotionEvents
 * into native touch begin, move and end calls keyed by pointer id, with coordinates truncated to
 * whole pixels.
 */
package com.ralsatia.caustic;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CausticRenderer implements GLSurfaceView.Renderer
{
    private GL10 m_GL;
    
    public CausticRenderer(CausticActivity context)
    {
        m_Context = context;
    }
    
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        m_GL = gl;
        nativeInitGraphics();
    }

    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        nativeResize(width, height);
    }

    public void onTouch(
        MotionEvent event)
    {
        // Any exception while reading the event or in the native calls is swallowed, so that event
        // is dropped instead of reaching the view.
        try
        {
            switch (event.getAction() & MotionEvent.ACTION_MASK)
            {
            case MotionEvent.ACTION_DOWN:
                nativeTouchBegin(event.getPointerId(0), (int)event.getX(0), (int)event.getY(0));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The upper byte of the action holds the index of the pointer that changed. Action
                // 0x0105 is a pointer-down at index 1, and getPointerId turns that index into a
                // stable id.
                int idx1 = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                nativeTouchBegin(event.getPointerId(idx1), (int)event.getX(idx1), (int)event.getY(idx1));
                break;
            case MotionEvent.ACTION_MOVE:
                // A move event carries every active pointer, so each one is reported.
                for (int z = 0; z < event.getPointerCount(); z++)
                    nativeTouchWhile(event.getPointerId(z), (int)event.getX(z), (int)event.getY(z));
                break;
            case MotionEvent.ACTION_UP:
                {
                    nativeTouchEnd(event.getPointerId(0), (int)event.getX(0), (int)event.getY(0));
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                {
                    int idx0 = event.getAction() >> MotionEvent.ACTION_POINTER_ID_SHIFT;
                    nativeTouchEnd(event.getPointerId(idx0), (int)event.getX(idx0), (int)event.getY(idx0));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                nativeResetTouches();
                break;
            case MotionEvent.ACTION_SCROLL:
                // The vertical axis is negated and truncated toward zero, so 1.0 gives -1 and 0.5
                // gives 0.
                nativeMouseWheel(-(int)event.getAxisValue(MotionEvent.AXIS_VSCROLL), (int) event.getX(0), (int) event.getY(0));
                break;
            }
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        int returnCode = nativeRender();
        // Zero means nothing to handle; the activity's handler runs on the render thread.
        if (returnCode != 0)
            m_Context.HandleReturnCode(returnCode);
    }

    private static native void nativeResize(int w, int h);

    private static native int nativeRender();

    private static native void nativeTouchBegin(int id, int x, int y);

    private static native void nativeTouchWhile(int id, int x, int y);

    private static native void nativeTouchEnd(int id, int x, int y);

    private static native void nativeMouseWheel(int delta, int x, int y);

    private static native void nativeResetTouches();

    private static native void nativeDone();

    private static native void nativeInitGraphics();

    public CausticActivity m_Context;
}
