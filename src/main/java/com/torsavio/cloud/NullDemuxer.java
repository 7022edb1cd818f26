/*
 * Passes raw data straight to the bound callbacks without parsing it, sending each buffer to the
 * video or audio callback according to one bit of its data type. Stream formats are not detected
 * from the data. ForceVideoFormat and ForceAudioFormat store them, and Reset announces them to the
 * callbacks through OnProbeVideo and OnProbeAudio. Callbacks should be bound and formats forced
 * before Reset, because Reset reports only what is set at that moment.
 */
package com.torsavio.cloud;

import org.json.JSONObject;

//###############################################################################################
//###############################################################################################
//###############################################################################################

public class NullDemuxer extends AbstractObject.IDemuxer
{
    /**
     * Passed unchanged as the first argument of every callback.
     */
    private int		                    channel     = -1;
    private AbstractObject.IVideoDataCallback   videoCallback   = null;
    private AbstractObject.IAudioDataCallback   audioCallback   = null;

    /**
     * Empty means not set; Reset skips the video probe while it stays empty.
     */
    private String                      videoFormat     = "";
    private int                         videoWidth      = 0;
    private int                         videoHeight     = 0;

    /**
     * Empty means not set; Reset skips the audio probe while it stays empty.
     */
    private String                      audioFormat     = "";
    private int                         audioSampleRate = 0;
    private int                         audioChannels   = 0;
    private int                         audioBitDepth   = 0;
    private int                         audioProfile    = 0;

    //###############################################################################################
    //###############################################################################################
    //###############################################################################################

    public NullDemuxer( int ch )
    {
        try
        {
            // Sets the inherited flag to report that this demuxer does not detect formats itself.
            _IsSupportFormatDetect    = false;
            channel            = ch;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################
    // define private Functions
    //###############################################################################################

    private JSONObject createVideoInfo()
    {
        return null;
    }

    //###############################################################################################

    private JSONObject createAudioInfo()
    {
        return null;
    }

    //###############################################################################################
    // define Public Functions
    //###############################################################################################

    @Override
    public boolean BindAudioCallback( AbstractObject.IAudioDataCallback callBackProc )
    {
        try
        {
            // Replaces any earlier audio callback. With null, PushRawData drops audio and Reset
            // skips the audio probe.
            audioCallback = callBackProc;
            return true;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
        return false;
    }

    //###############################################################################################

    @Override
    public boolean BindVideoCallback( AbstractObject.IVideoDataCallback callBackProc )
    {
        try
        {
            // Replaces any earlier video callback. With null, PushRawData drops video and Reset
            // skips the video probe.
            videoCallback = callBackProc;
            return true;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
        return false;
    }

    //###############################################################################################

    @Override
    public void ForceAudioFormat( String codecName, int sampleRate, int channels, int bitDepth, int profile )
    {
        try
        {
            // The values are only stored; callbacks see them at the next Reset.
            audioFormat         = codecName;
            audioSampleRate     = sampleRate;
            audioChannels       = channels;
            audioBitDepth       = bitDepth;
            audioProfile        = profile;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    @Override
    public void ForceVideoFormat( String codecName, int width, int height )
    {
        try
        {
            // The values are only stored; the video callback sees them at the next Reset.
            videoFormat  = codecName;
            videoWidth   = width;
            videoHeight  = height;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    @Override
    public boolean PushRawData( int dataType, byte[] buffer, int len, long timeStamp  )
    {
        try
        {
            // bit 0x80 marks audio data, otherwise video
            int type = dataType & 0x080;

            // After the mask, type is either 0 or 0x80, so exactly one branch can match. For
            // example, dataType 0x81 gives 0x80 and goes to audio, while 0x01 gives 0 and goes to
            // video.
            if( type == 0 && videoCallback != null )
            {
                // The masked type, not the original dataType, is passed on, and the last argument
                // is false on both paths.
                videoCallback.OnDemuxData( channel, type, buffer, len, timeStamp, false );
            }

            if( type == 0x80 && audioCallback != null )
            {
                audioCallback.OnDemuxData( channel, type, buffer, len, timeStamp, false );
            }

            // Returns true even when no callback is bound and the data is dropped.
            return true;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }

        return false;
    }

    //###############################################################################################

    @Override
    public void Reset()
    {
        try
        {
            // Reset only reports the forced formats; it clears none of the stored state.
            if( videoCallback != null && videoFormat.length() > 0 )
            {
                videoCallback.OnProbeVideo( channel, videoFormat, videoWidth, videoHeight );
            }

            if( audioCallback != null && audioFormat.length() > 0 )
            {
                audioCallback.OnProbeAudio( channel, audioFormat, audioSampleRate, audioChannels, audioBitDepth, audioProfile );
            }

            Tools.Log_2.Print( 2, "Reset NullDemuxer Success" );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################
}
