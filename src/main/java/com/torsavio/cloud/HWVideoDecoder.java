/*
 * Decodes compressed video frames with Android's MediaCodec into byte buffers, turns each decoded
 * frame into an ARGB bitmap with a RenderScript YUV-to-RGB intrinsic, and passes that bitmap to a
 * bound callback. The constructor maps the codec ID to an MPEG-4, HEVC or AVC MIME type and calls
 * resetDecoder, which creates, configures and starts the codec. SetRender later runs resetDecoder
 * again with the stored format. PutFrameData queues one compressed frame, then drains output
 * buffers until none is ready within 1 ms, reordering each frame's chroma with toNV21 and drawing
 * it with GetBitmap into the reused snapshot bitmap. The codec, frame buffer, RenderScript
 * allocations and snapshot are state shared across these calls, sized from the width and height
 * stored at reset.
 */
package com.torsavio.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

//###############################################################################################
//###############################################################################################
//###############################################################################################

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HWVideoDecoder extends AbstractObject.IVideoDecoder
{
    /**
     * For MPEG-4 streams this array is passed as csd-0, and resetDecoder rewrites bytes 23 to 28
     * in place. Because it is an instance field, the bits that the masks in resetDecoder keep come
     * from whatever the array held before that call.
     */
    byte[] codecSpecificData    = new byte[] { 0, 0, 1, (byte) 0xB0, 3, 0, 0, 1, (byte) 0xB5, 9, 0, 0, 1, 0, 0, 0, 1, 32, 0, (byte) 0xC4, (byte) 0x88, (byte) 0xBA, (byte) 0x98, 0x50, 0, 0x40, 1, 68, 63 };

    //###############################################################################################

    private AbstractObject.IVideoDataCallback videoCallback = null;

    //###############################################################################################

    private int             channel         = -1;
    /**
     * Kept after a reset so that SetRender can read back the MIME type, width and height and
     * rebuild the codec from them.
     */
    private MediaFormat     format          = null;
    private Activity        activity        = null;
    /**
     * resetDecoder sets this to null before configuring, so PutFrameData takes the byte-buffer
     * branch; SetRender assigns it only until its reset runs.
     */
    private Surface         surface         = null;
    private MediaCodec      codec           = null;
    /**
     * Reused by every dequeueOutputBuffer call to receive the offset and size of the output frame.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * The first GetBitmap call that has data creates this and the three fields after it, sized
     * from that call's width and height; later calls reuse them as they are.
     */
    private RenderScript    renderScript    = null;
    private ScriptIntrinsicYuvToRGB yuvToRgbScript  = null;
    private Allocation      yuvInputAllocation      = null;
    private Allocation      rgbOutputAllocation     = null;
    /**
     * Reallocated only when the decoded output size changes, so frames of equal size all reuse one
     * array.
     */
    private byte[]          frameBuffer     = null;
    /**
     * The bitmap that GetBitmap draws every decoded frame into. It is created on the first frame
     * and reused after that, so callbacks and GetSnapshot receive the same object each time.
     */
    private Bitmap          snapshot        = null;
    private int             width           = 0;
    private int             height          = 0;
    private long            creationTime    = System.currentTimeMillis();
    /**
     * Set through WaitForKeyFrame. While it is true, PutFrameData drops non-key frames, and any
     * PutFrameData call that gets past its early returns clears it.
     */
    private boolean         waitingForKeyFrame  = false;

    //###############################################################################################
    //###############################################################################################

    public HWVideoDecoder( Activity act, Surface sur, int ch, int codecID, int w, int h )
    {
        try
        {
            // Sets the inherited flag that reports this decoder as hardware accelerated.
            _IsSupportHWAcc         = true;
            channel                 = ch;
            // An unknown codec ID leaves the MIME type empty. resetDecoder then catches the
            // failure to create a decoder and returns false.
            String mimeType         = codecID == AVCodec.VCodecID_M4V ? MediaFormat.MIMETYPE_VIDEO_MPEG4 :
                                       codecID == AVCodec.VCodecID_H265 ? MediaFormat.MIMETYPE_VIDEO_HEVC :
                                       codecID == AVCodec.VCodecID_H264 ? MediaFormat.MIMETYPE_VIDEO_AVC : "";

            // The result is not checked here, so a failed reset shows only through later calls.
            resetDecoder( act, sur, mimeType,  w, h );
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################
    //###############################################################################################

    private boolean resetDecoder( Activity act, Surface sur, String mime, int w, int h )
    {
        try
        {
            // An existing codec goes through Stop before the reference is replaced by a new one.
            if( codec != null ) Stop();

            codec = MediaCodec.createDecoderByType( mime );
            if( codec != null )
            {
                activity            = act;
                surface             = sur;
                // The MIME type, width and height stored in this format are what SetRender reads
                // back later.
                format              = MediaFormat.createVideoFormat( mime,  w, h );

                if( mime.equals( MediaFormat.MIMETYPE_VIDEO_MPEG4 ) )
                {
                    byte    b1  = codecSpecificData[ 23 ];
                    byte    b2  = codecSpecificData[ 24 ];
                    byte    b3  = codecSpecificData[ 25 ];
                    byte    b4  = codecSpecificData[ 26 ];

                    // Packs width and height bits into bytes 23 to 26. For w = 640 and h = 480:
                    // byte 23 takes 640 >> 9 = 1 in its low four bits; byte 24 becomes 640 >> 1 =
                    // 320, masked to 0x40; byte 25 keeps bit 6 and ORs in (640 << 7) & 0xFF = 0
                    // and 480 >> 7 = 3; byte 26 keeps its lowest bit and ORs in (480 << 1) & 0xFF
                    // = 0xC0.
                    codecSpecificData[ 23 ]  = (byte)( b1 & 0b11110000 | ( ( w >> 9 ) & 0xFF ) );

                    codecSpecificData[ 24 ]  = (byte)( b2 & 0b00000000 | ( ( w >> 1 ) & 0xFF ) );

                    codecSpecificData[ 25 ]  = (byte)( b3 & 0b01000000 | ( ( w << 7 ) & 0xFF ) |
                                                       ( ( h >> 7 ) & 0xFF ) );

                    codecSpecificData[ 26 ]  = (byte)( b4 & 0b00000001 | ( ( h << 1 ) & 0xFF ) );

                    // Bytes 27 and 28 are set to the same fixed values on every MPEG-4 reset.
                    codecSpecificData[ 27 ]  = (byte)( 0x49 );
                    codecSpecificData[ 28 ]  = (byte)( 0x0F );

                    // ByteBuffer.wrap shares the array rather than copying it, so the codec reads
                    // the bytes exactly as patched above.
                    format.setByteBuffer( "csd-0", ByteBuffer.wrap( codecSpecificData ) );
                }

                if( format != null )
                {
                    // decoding always goes to buffers, the given surface is not used for output
                    surface        = null;
                    // toNV21 uses these to locate the chroma planes, and PutFrameData uses them to
                    // size the bitmap.
                    width          = w;
                    height         = h;

                    // Output frames arrive in byte buffers in a YUV 4:2:0 layout, planar or
                    // semi-planar as the decoder reports it. PutFrameData turns them into the NV21
                    // that GetBitmap reads.
                    format.setInteger( MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible );

                    // configure has to come before start. An exception from either is caught below
                    // and the method returns false.
                    codec.configure( format, this.surface, null, 0 );
                    codec.start();
                    Tools.Log_2.Print( 2, "HWVideoDecoder reset OK" );
                    return true;
                }
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }

        return false;
    }

    //###############################################################################################

    // Reorders the chroma of a planar (I420) or semi-planar (NV12) output frame in place into
    // NV21's V,U pairs, as the decoder's output format reports the layout.
    private void toNV21( byte[] frame )
    {
        try
        {
            // The output format is read again on every frame, because the decoder decides the
            // actual layout and not the YUV420Flexible request.
            int colorFormat = codec.getOutputFormat().getInteger( MediaFormat.KEY_COLOR_FORMAT );
            // Assumes rows with no padding. For 640x480, ySize is 307200 and q is 76800, so the
            // chroma occupies frame[307200] up to frame[460800].
            int ySize       = width * height;
            int q           = ySize / 4;

            // The planar layout holds the U plane then the V plane after Y. Any format other than
            // the two handled here leaves the frame unchanged.
            if( colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar )
            {
                // The chroma is copied out first, because writing interleaved pairs over the
                // planes in place would overwrite bytes not yet read.
                byte[] uv = Arrays.copyOfRange( frame, ySize, ySize + 2 * q );

                for( int i = 0; i < q; i++ )
                {
                    // For i = 0, the first V byte uv[q] goes to frame[ySize] and the first U byte
                    // uv[0] goes to frame[ySize + 1], which gives NV21's V,U order.
                    frame[ ySize + 2 * i ]      = uv[ q + i ];
                    frame[ ySize + 2 * i + 1 ]  = uv[ i ];
                }
            }
            else if( colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar )
            {
                // Semi-planar data is already interleaved as U,V pairs, so swapping each pair is
                // enough.
                for( int i = ySize; i < ySize + 2 * q; i += 2 )
                {
                    byte u          = frame[ i ];
                    frame[ i ]      = frame[ i + 1 ];
                    frame[ i + 1 ]  = u;
                }
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################
    //###############################################################################################
    //###############################################################################################
    //###############################################################################################

    @Override
    public boolean BindCallback( AbstractObject.IVideoDataCallback callBackProc )
    {
        try
        {
            // Replaces any earlier callback. With null, PutFrameData stops delivering bitmaps.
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
    //###############################################################################################
    //###############################################################################################
    //###############################################################################################

    @Override
    public void Close()
    {
        try
        {
            if( codec != null )
            {
                // flush discards queued input and pending output before stop and release. Setting
                // codec to null afterwards makes PutFrameData ignore frames.
                codec.flush();

                codec.stop();
                codec.release();
                codec = null;
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
    }

    //###############################################################################################

    public Bitmap GetBitmap( byte[] buffer, int width, int height, Bitmap bmp )
    {
        try
        {
            // For null or empty input, bmp is returned unchanged, possibly null.
            if( buffer != null && buffer.length > 0 )
            {
                //###########################################################################################################
                // 初始化渲染部件
                //###########################################################################################################

                if( renderScript == null )
                {
                    renderScript        = RenderScript.create( activity );
                    yuvToRgbScript      = ScriptIntrinsicYuvToRGB.create( renderScript, Element.U8_4( renderScript ) );
                    // The input type is NV21 at the given size, which is why PutFrameData runs
                    // toNV21 first. The output is RGBA at 4 bytes a pixel.
                    Type.Builder yb     = new Type.Builder( renderScript, Element.U8( renderScript ) ).setX( width ).setY( height ).setYuvFormat( ImageFormat.NV21 );
                    Type.Builder rgba   = new Type.Builder( renderScript, Element.RGBA_8888( renderScript ) ).setX( width ).setY( height );

                    yuvInputAllocation      = Allocation.createTyped( renderScript, yb.create(), Allocation.USAGE_SCRIPT );
                    rgbOutputAllocation     = Allocation.createTyped( renderScript, rgba.create(), Allocation.USAGE_SCRIPT );
                }

                //###########################################################################################################
                // 取得轉換後的圖
                //###########################################################################################################

                yuvInputAllocation.copyFrom( buffer );
                // The intrinsic reads the input allocation, and forEach writes the converted
                // pixels into the output allocation.
                yuvToRgbScript.setInput( yuvInputAllocation );
                yuvToRgbScript.forEach( rgbOutputAllocation );

                // ARGB_8888 matches the RGBA_8888 allocation that copyTo fills. A bitmap passed in
                // is reused and drawn over.
                if( bmp == null ) bmp = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );

                rgbOutputAllocation.copyTo( bmp );
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }

        // Returns the bitmap that was passed in or newly created, even when conversion throws
        // partway through.
        return bmp;
    }

    //###############################################################################################

    public Bitmap GetBitmap2( byte[] buffer, int width, int height, Bitmap bmp )
    {
        try
        {
            if( buffer != null && buffer.length > 0 )
            {
                // RGB_565 uses 2 bytes a pixel, so a 320x240 bitmap takes 153600 bytes from the
                // buffer.
                if( bmp == null ) bmp = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );

                // The bytes are copied as raw pixels, with no color conversion, unlike GetBitmap.
                bmp.copyPixelsFromBuffer( ByteBuffer.wrap( buffer ) );
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }

        return bmp;
    }

    //###############################################################################################

    @Override
    public Bitmap GetSnapshot()
    {
        // Returns the shared bitmap that PutFrameData draws into, or null before the first decoded
        // frame.
        Bitmap bmp = snapshot;

        if( bmp != null )
        {
            synchronized( bmp )
            {
                return snapshot;
            }
        }

        return null;
    }

    //###############################################################################################

    @Override
    public boolean PutFrameData( int type, byte[] buffer, int len, long timestamp, boolean isKeyFrame )
    {
        try
        {
            // With no codec the frame is ignored, but the call still clears waitingForKeyFrame and
            // returns true.
            if( codec != null )
            {
                if( buffer != null && len > 0 )
                {
                    if( isKeyFrame ) Tools.Log_2.Print( 0, "PutFrameData :  key frame -> " + len );

                    // Frames are dropped until a key frame arrives, and the flag stays set until
                    // then.
                    if( waitingForKeyFrame && !isKeyFrame )     // waitingForKeyFrame
                    {
                        return false;
                    }

                    int inputIndex = -1;
                    int outputIndex;
                    // This bounds each wait for output, so the drain loop ends about 1 ms after
                    // the last ready frame.
                    long timeoutUs = 1000;

                    try
                    {
                        // A timeout of 0 does not wait. When no input buffer is free, or
                        // the frame cannot be queued, the frame is dropped.
                        if( ( inputIndex = codec.dequeueInputBuffer( 0 ) ) >= 0 )
                        {
                            // Lollipop and later fetch the buffer by index with getInputBuffer;
                            // older releases index into the array from getInputBuffers.
                            ByteBuffer inputBuffer =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getInputBuffer( inputIndex ) : codec.getInputBuffers()[ inputIndex ];

                            // clear resets the position to 0 and the limit to capacity, so put
                            // writes from the start. A len above the capacity makes put throw,
                            // which is handled below.
                            inputBuffer.clear();
                            inputBuffer.put( buffer, 0, len );

                            // Presentation time and flags are both 0, so this call passes the
                            // codec no timestamp and no key-frame flag.
                            codec.queueInputBuffer( inputIndex, 0, len, 0, 0 );
                        }
                    }
                    catch( Exception e )
                    {
                        Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
                        // the dequeued buffer goes back to the codec empty, or no buffer is left
                        if( inputIndex >= 0 ) codec.queueInputBuffer( inputIndex, 0, 0, 0, 0 );
                        // Marks the frame as not queued so that the check below returns false.
                        inputIndex = -1;
                    }

                    // Output is drained only after a frame has been queued.
                    if( inputIndex < 0 ) return false;

                    ByteBuffer    outputBuffer;

                    // Each ready output buffer is handled in turn. Negative results, including
                    // format-changed and buffers-changed notices, end the loop.
                    while( ( outputIndex = codec.dequeueOutputBuffer( bufferInfo, timeoutUs ) ) >= 0 )
                    {
                        if( surface == null )
                        {
                            outputBuffer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? codec.getOutputBuffer( outputIndex ) : codec.getOutputBuffers()[ outputIndex ];

                            // Empty or missing buffers are still released below.
                            if( outputBuffer != null && bufferInfo.size > 0 )
                            {
                                // For example, a decoder that reports 460800 bytes per frame keeps
                                // one array for every such frame.
                                if( frameBuffer == null || frameBuffer.length != bufferInfo.size )
                                {
                                    frameBuffer = new byte[ bufferInfo.size ];
                                }

                                outputBuffer.get( frameBuffer );
                                outputBuffer.position( bufferInfo.offset );
                                // Reorders the chroma in place into NV21, the layout that
                                // GetBitmap's RenderScript input type expects.
                                toNV21( frameBuffer );

                                // Passing snapshot as the target redraws the same bitmap each
                                // frame. On the first frame it is null, so GetBitmap creates one,
                                // and the next line keeps it.
                                Bitmap bmp = GetBitmap( frameBuffer, width, height, snapshot );

                                if( snapshot == null ) snapshot = bmp;
                            }

                            // Releasing without rendering hands the buffer back to the codec,
                            // which needs it to keep producing output.
                            codec.releaseOutputBuffer( outputIndex, false );
                        }
                        else
                        {
                            // With a surface, passing true renders the frame to it on release.
                            synchronized( surface )
                            {
                                codec.releaseOutputBuffer( outputIndex, true );
                            }
                        }
                    }

                    // Fires once per call, after all drained frames, even when this call decoded
                    // nothing new. The callback receives the shared bitmap itself, which the next
                    // call draws over.
                    if( surface == null && videoCallback != null && snapshot != null )
                    {
                        videoCallback.OnDecodedData( channel, AVCodec.VCodecID_BITMAP, snapshot, 0, timestamp );
                    }
                }
            }

            // Reached on every path that does not return early, including when there is no codec
            // or no data.
            waitingForKeyFrame = false;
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
    public boolean SetRender( Object obj )
    {
        // A null render target is refused without touching the codec.
        if( obj == null ) return false;

        try
        {
            // Locks on the current codec object. A null codec throws here and the call returns
            // false.
            synchronized( codec )
            {
                // resetDecoder sets this back to null, so the rebuilt decoder still outputs to
                // buffers.
                surface = ( Surface) obj;

                // Rebuilds the codec from the MIME type and size kept in format by the last reset.
                return resetDecoder( activity, surface, format.getString( MediaFormat.KEY_MIME ), format.getInteger( MediaFormat.KEY_WIDTH ), format.getInteger( MediaFormat.KEY_HEIGHT ) );
            }
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
        return false;
    }

    //###############################################################################################

    public boolean WaitForKeyFrame( boolean flag )
    {
        try
        {
            // Takes effect on the next PutFrameData. The method returns false in every case.
            waitingForKeyFrame = flag;
        }
        catch( Exception e )
        {
            Tools.ExceptionMsgPrintOut( e, new Object(){}.getClass() );
        }
        return false;
    }
}
//###############################################################################################
//###############################################################################################
//###############################################################################################
