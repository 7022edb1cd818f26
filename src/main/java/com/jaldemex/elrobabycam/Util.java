/*
 * Static helpers for a password-strength test, a little-endian four-byte to int conversion,
 * screen-rectangle hit tests for a touch event against a view, and a bitmap pass-through. The
 * methods share no state and can be called in any order.
 */
package com.jaldemex.elrobabycam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class Util {
    /**
     * Returns true only when the string has at least six characters and at least one each of ASCII
     * digit, uppercase letter, lowercase letter and other character. For example "Abc12!" passes,
     * while "Abc123" fails because nothing lands in otherCount. Non-ASCII letters count as other.
     */
    public static boolean isPassword(String password) {
        int length = password.length();
        int digitCount = 0;
        int upperCount = 0;
        int lowerCount = 0;
        int otherCount = 0;
        if (length<6)
            return false;
        for (int i=0;i<length;i++)
        {
            char c = password.charAt(i);
            if (c>='0'&&c<='9')
                digitCount++;
            else if (c>='A'&&c<='Z')
                upperCount++;
            else if (c>='a'&&c<='z')
                lowerCount++;
            else
                otherCount++;
        }
        return !(digitCount == 0 || upperCount == 0 || lowerCount == 0 || otherCount == 0);
    }

    /**
     * Reads exactly the first four bytes, masking each with 0xFF so that a negative byte adds its
     * unsigned value. For example {1,2,0,0} gives 1 + (2<<8) = 513. A fourth byte of 0x80 or above
     * yields a negative int. An array shorter than four throws ArrayIndexOutOfBoundsException.
     */
    public static int toInt(byte[] bRefArr) {
        int iOutcome = 0;
        byte bLoop;

        // little-endian: lowest byte first
        for (int i = 0; i<4; i++)  {
            bLoop = bRefArr[i] ;
            iOutcome+= (bLoop & 0xFF) << (8 * i);
        }
        return iOutcome;
    }

    /**
     * Compares the event's getX and getY with the rectangle that runs from the view's on-screen
     * origin to origin plus width and height. Points exactly on an edge count as inside.
     */
    public static boolean inRangeOfView(ResizableImageView view, MotionEvent ev){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if(ev.getX() < x ||  ev.getX() >x+view.getWidth()   //看点击的x坐标是否在图片范围内
                || ev.getY() < y   //看点击的y坐标是否在图片范围内
                || ev.getY() > y+view.getHeight()
                ){

            return false;

        }
        return true;
    }
    /**
     * Applies the same inclusive rectangle test as the ResizableImageView overload, here for a
     * RelativeLayout.
     */
    public static boolean inRangeOfView(RelativeLayout view, MotionEvent ev){
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        if(ev.getX() < x ||  ev.getX() > x+view.getWidth()   //看点击的x坐标是否在图片范围内
                || ev.getY() < y   //看点击的y坐标是否在图片范围内
                || ev.getY() > y+view.getHeight()
                ){

            return false;

        }
        return true;
    }

    /**
     * Returns the given bitmap object itself. The activity is not read, and no scaling or copy
     * takes place.
     */
    public static Bitmap createScaledBitmap(Activity activity, Bitmap source) {
        return source;
    }
}
