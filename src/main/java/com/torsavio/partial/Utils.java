/*
 * Static helpers for password rules, Google Play services availability and root detection, logging
 * through Tools.Log. The password checks return strings rather than booleans: "success", "fail", a
 * short code, or the offending text, which callers must compare against. IsGoogleServicesAvailable
 * keeps a positive result in a static field. IsSystemRooted runs a series of independent checks
 * and returns true at the first one that hits.
 */
package com.torsavio.partial;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.torsavio.cloud.Tools;

import java.io.File;
import java.net.InetAddress;

public class Utils {
    private Utils self = this;

    private Utils() {}

    /**
     *@brief 检查连续数字, 0~9, 0123456789, 0987654321.
     * @param InputString 输入字符串
     * @return 返回 "fail" 或者 "success"
     */
    public static String CheckContinueNumber(String InputString) {
        // Slides a four-character window and fails when the char codes step by exactly 1 downward
        // or upward: "a3456" fails at "3456", "9876" fails, and since any codes count, "abcd"
        // fails too. Strings shorter than four pass; a null input throws, which is logged and
        // gives "fail".
        try {
            for (int i = 0; i < InputString.length() - 3; i++) {
                char c1 = InputString.charAt(i);
                char c2 = InputString.charAt(i + 1);
                char c3 = InputString.charAt(i + 2);
                char c4 = InputString.charAt(i + 3);
                if (c1 - c2 == 1 && c2 - c3 == 1 && c3 - c4 == 1)
                    return "fail";
                if (c1 - c2 == -1 && c2 - c3 == -1 && c3 - c4 == -1)
                    return "fail";
            }
            return "success";
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return "fail";
        }
    }

    /**
     *@brief 检测连续可输入字符是否通过, 数字, 大小写, 特殊字符
     * @param InputString 需要检测的字符串
     * @return 返回 "success", "<2", 或 字符串[不能通过的字符]
     */
    public static String CheckPasswordValid(String InputString) {
        // Empty SSID means no characters are removed from the allowed classes.
        return CheckPasswordValid(InputString, "");
    }

    /**
     * Returns, in this order of checks: the first disallowed character, "<2" if fewer than two of
     * three classes are present, the first allowed character found four times in a row, "$$$$",
     * else "success"; "???" after an exception.
     */
    public static String CheckPasswordValid(String InputString, String SSID) {
        try {
            boolean[] Valid = new boolean[3];
            String Number = "0123456789";
            String LowCase = "abcdefghijklmnopqrstuvwxyz";
            String UpCase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            String Special = "-~`!@#%^*()_-+=|{}[].?/";


            for (int i = 0; i < Valid.length; i++) {
                Valid[i] = false;
            }

            // Each SSID character is removed from every class, making it illegal in the password:
            // with SSID "ab1", a password containing 'a' returns "a". '$' is still accepted
            // because of the explicit check below.
            if( SSID.length() > 0 ) {
                for (int i = 0; i < SSID.length(); i++) {
                    char c = SSID.charAt(i);
                    Number = Number.replace(c + "", "");
                    LowCase = LowCase.replace(c + "", "");
                    UpCase = UpCase.replace(c + "", "");
                    Special = Special.replace(c + "", "");
                }
            }

            String Legal = Number + LowCase + UpCase + Special;
            for (int i = 0; i < InputString.length(); i++) {
                char c = InputString.charAt(i);
                // '$' is outside Legal but always allowed, and it counts as a special character.
                if (Legal.indexOf(c) < 0 && c != '$') {
                    return c + "";
                }
                if (!Valid[0] && Number.indexOf(c) >= 0)
                    Valid[0] = true;
                if (!Valid[1] && LowCase.indexOf(c) >= 0)
                    Valid[1] = true;
                // Lower and upper case share one class, so "abcABC" counts only once.
                if (!Valid[1] && UpCase.indexOf(c) >= 0)
                    Valid[1] = true;
                if (!Valid[2] && Special.indexOf(c) >= 0)
                    Valid[2] = true;
                if (!Valid[2] && '$' == c)
                    Valid[2] = true;
            }

            int Pass = 0;
            for (int i = 0; i < Valid.length; i++) {
                if (Valid[i])
                    Pass++;
            }

            // Example: "abc123" has letters and digits, so it passes this test; "abcdef" has one
            // class and returns "<2".
            if (Pass < 2) {
                Tools.Log.Print(4 ,"Password type less 2");
                return "<2";
            }

            for (int i = 0; i < Legal.length(); i++) {
                // Builds the character repeated four times; Legal never contains '$', so the
                // replacement text has no special meaning here, and the "$$$$" run is tested
                // separately below.
                String test = "0000".replaceAll("0", Legal.substring(i, i + 1));
                if (InputString.indexOf(test) > -1) {
                    Tools.Log.Print(4 ,"Password char repeat 4 times : " + test);
                    return test;
                }
            }

            if(InputString.indexOf("$$$$") > -1)
            {
                Tools.Log.Print(4 ,"Password char continue : " + "$");
                return "$$$$";
            }

            return "success";
        } catch (Exception e) {
            Tools.ExceptionMsgPrintOut(e, new Object() {
            }.getClass());
            return "???";
        }
    }

    /**
     * Once true, later calls skip the checks and return true; a false result is re-checked on each
     * call.
     */
    static private boolean googleServicesAvailable = false;
    public static boolean IsGoogleServicesAvailable(Context context) {
        try {
            if( !googleServicesAvailable ) {

                int availability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                googleServicesAvailable |= (availability == ConnectionResult.SUCCESS);

                // Also requires the Google host name to resolve; a failed lookup throws rather
                // than returning null, so it reaches the catch and stores false.
                if (googleServicesAvailable)
                    googleServicesAvailable &= InetAddress.getByName("www.google.com") != null;
                else
                    Tools.Log.Print(3, "GooglePlayServicesAvailable Error Code : " + availability);
            }
        }catch (Exception e) {
            googleServicesAvailable = false;
        }

        Tools.Log.Print(googleServicesAvailable ? 2 : 3, "GooglePlayServicesAvailable : " + googleServicesAvailable);
        return googleServicesAvailable;
    }


    /**
     * Checks in order: test-keys build tags, known su binary or superuser APK paths, "which su" by
     * three command paths (only when level > 0), and whether any of four system directories is
     * writable. Each check's exceptions are swallowed so that a failure moves on to the next
     * check.
     */
    public static boolean IsSystemRooted(int level) {

        //Method1
        try{
            String buildTags = android.os.Build.TAGS;

            if( buildTags != null && buildTags.contains( "test-keys" ) )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : test-keys --> FAIL" );
        }
        catch( Exception e ) {}

        //Method 2:
        try
        {
            File file = new File( "/system/app/Superuser.apk" );
            if( file.exists() )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : Superuser.apk --> FAIL" );
        }
        catch( Exception e ){}

        //Method 3:
        try
        {
            String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
                    "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
                    "/data/local/su", "/su/bin/su" };
            for( String path : paths )
            {
                if( new File( path ).exists() )
                    return true;
            }
            Tools.Log.Print(3 , "Testing rooted method : Files detect --> FAIL" );
        }
        catch( Exception e ) {}

        //Method4
        try
        {
            // A 0 exit status means which found su; a missing binary makes exec throw, and the
            // catch moves on.
            if( level > 0 && Runtime.getRuntime().exec( "/system/xbin/which su" ).waitFor() == 0 )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : run command 1 --> FAIL" );
        }
        catch( Exception e ) {}

        //Method5
        try
        {
            if( level > 0 && Runtime.getRuntime().exec( "/system/bin/which su" ).waitFor() == 0 )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : run command 2 --> FAIL" );
        }
        catch( Exception e ) {}

        //Method6
        try
        {
            if( level > 0 && Runtime.getRuntime().exec( "which su" ).waitFor() == 0 )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : run command 3 --> FAIL" );
        }
        catch( Exception e ) {}

        //Method7
        try
        {
            File systemFile = new File("/system");
            File binFile = new File("/system/bin");
            File vendorFile = new File("/vendor/bin");
            File sysFile = new File("/sys");

            // Non-short-circuit | evaluates all four canWrite calls before deciding.
            if( systemFile.canWrite()
                    | binFile.canWrite()
                    | vendorFile.canWrite()
                    | sysFile.canWrite() )
                return true;
            else
                Tools.Log.Print(3 , "Testing rooted method : Dir writable detect --> FAIL" );
        }
        catch( Exception e ) {}

        Tools.Log.Print(3 , "Detect device rooted : UNROOTED" );
        return false;
    }
}
