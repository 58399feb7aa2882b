/*
 * Breaks a string into consecutive chunks of a fixed maximum length, with the one-argument
 * splitString using 400 characters.
 */
package com.melronor.ima;

import java.util.ArrayList;

public class Util
{


    // Splits the message into consecutive chunks of at most lineSize characters
    public static ArrayList<String> splitString(final String msg, int lineSize)
    {
        ArrayList<String> res = new ArrayList<String>();

        // lineSize must be positive. A null msg throws NullPointerException here, and an empty msg
        // yields an empty list.
        int remaining = msg.length();
        int start = 0;
        while (remaining != 0)
        {
            int end;
            // Full chunks are taken while at least lineSize characters remain. For example, 900
            // characters at 400 give chunks of 400, 400 and 100, while exactly 800 gives two
            // chunks and the loop stops with remaining at 0.
            if (remaining >= lineSize)
            {
                remaining -= lineSize;
                end = start + lineSize;
            }
            else
            {
                end = msg.length();
                msg.substring(start, end);
                remaining = 0;
            }
            res.add(msg.substring(start, end));
            start = end;
        }

        return res;
    }




    public static ArrayList<String> splitString(final String msg)
    {
        return splitString(msg, 400);

    }

    public static void splitAndLog(String tag, String msg)
    {
        ArrayList<String> msgs = splitString(msg);

        for(String val : msgs)
        {
        }
    }

}
