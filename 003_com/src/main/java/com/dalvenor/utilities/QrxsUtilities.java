package com.dalvenor.utilities;

import java.text.NumberFormat;

public class QrxsUtilities 
{
    /**
     * Formats a status code as "C" and its two-digit absolute value: 0 gives
     * C00, -22 gives C22.
     * 
     * @param statusCode Status code.
     * @return Formatted status code.
     */
    public static String formatStatusCode (int statusCode) 
    {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumIntegerDigits(2);
        nf.setMaximumIntegerDigits(2);
        return "C" + nf.format(Math.abs(statusCode));
    }
}
