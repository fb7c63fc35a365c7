/*
 * Input connection that turns soft-keyboard key events into Lime key presses on the MainView,
 * translating Android key codes into the values Lime receives. Down and up actions go to
 * dispatchKeyToLime with a pressed flag, and any other action falls back to the base class. A
 * single-character backspace from the keyboard is replayed as a delete key press and release.
 */
package org.velritor.lime;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class InertiaInputConnection extends BaseInputConnection
{

    MainView m_MainView;

    public InertiaInputConnection(View targetView, boolean fullEditor)
    {
        super(targetView, fullEditor);

        // The target view must be a MainView; any other view type makes this cast throw.
        m_MainView = (MainView)targetView;
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event)
    {
        int keyCode = event.getKeyCode();

        // on key press
        if(event.getAction() == KeyEvent.ACTION_DOWN)
        {
            keyCode = translateKeyCode( keyCode, event );
            m_MainView.dispatchKeyToLime(keyCode, true);
        }
        else if(event.getAction() == KeyEvent.ACTION_UP)
        {
            Log.i("keyboard", "Our keycode before: " + keyCode );
            keyCode = translateKeyCode( keyCode, event );

            Log.i("keyboard", "Our keycode after: " + keyCode );
            m_MainView.dispatchKeyToLime( keyCode, false );
        }
        else
        {
            // Other actions such as ACTION_MULTIPLE use the base handling and return its result;
            // down and up always report true.
            return super.sendKeyEvent(event);
        }
        return true;
    }

    // Custom key mappings for backspace etc
    public int translateKeyCode( int keyCode, KeyEvent event )
    {
        // Both delete keys become 8 and menu becomes a fixed code; other keys become their Unicode
        // character for the current meta state, which is 0 for keys without one.
        switch( keyCode )
        {
            case KeyEvent.KEYCODE_DEL:
                return 8;           // backspace
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 8;           // backspace
            case KeyEvent.KEYCODE_MENU:
                return 16777234;    // menu
            default:
                return event.getUnicodeChar(event.getMetaState());
        }
    }

    @Override
    public boolean deleteSurroundingText(int leftN, int rightN) {
        Log.i("keyboard", "deleteSurroundingText: " + leftN + " " + rightN);
        // Only deleting one character before the cursor becomes key events: (1,0) sends a delete
        // press and release, each translated to 8, while (2,0) goes to the base class.
        if (leftN == 1 && rightN == 0) {
            return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        }               

        return super.deleteSurroundingText(leftN, rightN);
    }


}
