/*
 * Holds a process-wide video debug mode as a single enum instance. The mode counts as on only when
 * a stream name is set and the enabled flag is true. setStream stores the stream and DRM flag,
 * then switches the flag. setEnabled shows a toast on the main thread whenever the effective state
 * changes.
 */
package se.evtetra.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

import se.evrato.droidkit.app.ApplicationContextHelper;

public enum VideoDebug
{
    INSTANCE;

    private boolean mEnabled = false;
    private String mStream = null;
    public boolean mIsDrmEncoded = false;


    public boolean isEnabled()
    {
        // Both conditions are needed, so enable() without a stream still reports off.
        return ( mStream != null && mEnabled );
    }


    /**
     * Replacing one stream with another while the mode is on updates the fields but shows no
     * toast, because setEnabled(true) returns early.
     */
    public void setStream( String streamName, boolean isDrmEncoded )
    {
        mStream = streamName;
        mIsDrmEncoded = isDrmEncoded;

        if( streamName == null )
        {
            disable();
        }
        else
        {
            enable();
        }
    }


    public String getStream()
    {
        return mStream;
    }


    public boolean isDrmEncoded()
    {
        return mIsDrmEncoded;
    }


    /**
     * Returns false whatever setEnabled reports.
     */
    public boolean disable()
    {
        setEnabled( false );
        return false;
    }

    /**
     * Returns early when the flag already has the requested value. Otherwise it changes the flag
     * and compares the effective state with the old flag. For example, enabling while the stream
     * is null sets the flag, but isEnabled stays false, so there is no toast and false is
     * returned.
     */
    public boolean setEnabled( boolean enabled )
    {
        final boolean wasEnabled = mEnabled;
        if( wasEnabled == enabled ) { return wasEnabled; }

        mEnabled = enabled;
        final boolean isNowEnabled = isEnabled();
        if( isNowEnabled == wasEnabled ) { return wasEnabled; }

        notifyUser( isNowEnabled, wasEnabled );

        return isEnabled();
    }



    // Shows a toast telling the user that video debug mode has been turned on or off
    private void notifyUser( final boolean enabled, final boolean wasEnabled )
    {
        final String message = enabled
            ? "Debugl\u00e4ge f\u00f6r video aktiverat.\n" + ( isDrmEncoded() ? "DRM-skyddat" : "Ej DRM-skyddat" )
            : "Debugl\u00e4ge f\u00f6r video har st\u00e4ngts av.";

        final Runnable toaster = 
            new Runnable() {
                public void run()
                {
                    try
                    {
                        Toast.makeText( ApplicationContextHelper.getApplicationContext( 500L, TimeUnit.MILLISECONDS ), message, Toast.LENGTH_LONG ).show();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            };

        // Toasts must be shown from the main looper. A call from any other thread posts an empty
        // message to a handler on the main looper, which runs the same runnable.
        if( Looper.getMainLooper() == Looper.myLooper() )
        {
            toaster.run();
        }
        else
        {
            new Handler( Looper.getMainLooper() ) {
                @Override
                public void handleMessage( Message msg )
                {
                    toaster.run();
                }
            }.sendEmptyMessage( 0 );
        }
    }

    public boolean enable()
    {
        return setEnabled( true );
    }

}
