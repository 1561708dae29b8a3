/*
 * Hosts the OpenGL ES 2.0 surface and routes input to native code. Touch and scroll events go to
 * the CausticRenderer made in the constructor, which also draws the frames. Key events are caught
 * before the input method sees them. Back, menu and search key-downs become system-key calls on
 * CausticNative and are left unconsumed, and volume keys are left to the system. Other keys are
 * translated by ConvertKey and sent to the native key-down and key-up handlers.
 */
package com.ralsatia.caustic;

import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

class CausticGLSurfaceView extends GLSurfaceView
{
    public CausticGLSurfaceView(CausticActivity activity)
    {
        super(activity);
        // GLSurfaceView needs the client version set before setRenderer, which starts the render
        // thread, so this order must stay.
        setEGLContextClientVersion(2);
        m_Activity = activity;
        setRenderer(m_Renderer = new CausticRenderer(activity));
        requestFocus();
        setFocusableInTouchMode(true);
    }

    /**
     * Every touch event goes to the renderer and is reported as handled, so no default handling
     * receives it; the renderer's native touch calls therefore run on the UI thread.
     */
    public boolean dispatchTouchEvent (MotionEvent event)
    {
        m_Renderer.onTouch(event);
        return true;
    }

    public boolean onGenericMotionEvent(MotionEvent event)
    {
        // Only mouse-wheel scrolls are forwarded; hover and other generic motion falls back to the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_SCROLL)
            m_Renderer.onTouch(event);
        else
            return super.onGenericMotionEvent(event);
        return true;
    }

    public boolean dispatchKeyEventPreIme(final KeyEvent event)
    {
        boolean ret = false;
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (keyCode == KeyEvent.KEYCODE_BACK)
                CausticNative.OnSystemKey(0);
            else if (keyCode == KeyEvent.KEYCODE_MENU)
                CausticNative.OnSystemKey(1);
            else if (keyCode == KeyEvent.KEYCODE_SEARCH)
                CausticNative.OnSystemKey(3);
            else if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                    (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                    (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE))
                return false;
            else if (event.getRepeatCount() == 0)
            {
                nativeOnKeyDown(ConvertKey(keyCode));
                ret = true;
            }
        }
        else if (event.getAction() == KeyEvent.ACTION_UP)
        {
            // Every key-up is forwarded. Those of back, menu, search and the volume keys are not
            // consumed, so the system acts on them as on their key-downs.
            nativeOnKeyUp(ConvertKey(keyCode));
            ret = (keyCode != KeyEvent.KEYCODE_BACK) && (keyCode != KeyEvent.KEYCODE_MENU) &&
                    (keyCode != KeyEvent.KEYCODE_SEARCH) && (keyCode != KeyEvent.KEYCODE_VOLUME_UP) &&
                    (keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) && (keyCode != KeyEvent.KEYCODE_VOLUME_MUTE);
        }
        return ret;
    }

    public static native void nativeOnKeyDown(int key);
    public static native void nativeOnKeyUp(int key);

    /**
     * Letters and digits map to their uppercase ASCII character: KEYCODE_C gives 'A' + 2 = 67 and
     * KEYCODE_7 gives '0' + 7 = 55. Listed keys get fixed codes, and any other key gives 0, which
     * is still sent to the native handlers.
     */
    static int ConvertKey(int k)
    {
        if ((k >= KeyEvent.KEYCODE_A) && (k <= KeyEvent.KEYCODE_Z))
            return 'A' + (k - KeyEvent.KEYCODE_A);
        if ((k >= KeyEvent.KEYCODE_0) && (k <= KeyEvent.KEYCODE_9))
            return '0' + (k - KeyEvent.KEYCODE_0);
        switch (k)
        {
            // Back only reaches here on key-up, since its key-down goes to OnSystemKey instead; it
            // shares 27 with escape.
            case KeyEvent.KEYCODE_BACK:
                return 27;
            case KeyEvent.KEYCODE_ESCAPE:
                return 27;
            case KeyEvent.KEYCODE_DEL:
                return 8;
            case KeyEvent.KEYCODE_ENTER:
                return 13;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return 16;
            case KeyEvent.KEYCODE_SPACE:
                return 32;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 38;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 40;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 33;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 34;
            case KeyEvent.KEYCODE_COMMA:
                return 188;
            case KeyEvent.KEYCODE_PERIOD:
                return 190;
            case KeyEvent.KEYCODE_SEMICOLON:
                return 186;
            case KeyEvent.KEYCODE_LEFT_BRACKET:
                return 219;
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
                return 221;
            case KeyEvent.KEYCODE_MINUS:
                return 189;
            case KeyEvent.KEYCODE_EQUALS:
                return 187;
            case KeyEvent.KEYCODE_SLASH:
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
                return 191;
            case KeyEvent.KEYCODE_GRAVE:
                return 192;
        }
        return 0;
    }

    CausticActivity m_Activity;
    CausticRenderer m_Renderer;
}
