package com.dalvenor;

import com.dalvenor.utilities.QrxsUtilities;

/**
 * Checked exception of every QRXS call.  It carries a generic message, an
 * optional detail message and the status code of the failure.
 */
public class QRXSException extends Exception 
{
    private static final long serialVersionUID = 1L;
    private String msg;
    private int code;
    
    public QRXSException (String msgGeneric, String msg, int code) 
    {
        super(msgGeneric);
        this.msg = msg;
        this.code = code;
    }
    
    /**
     * Returns the status code formatted as Cnn.
     * 
     * @return Formatted status code.
     */
    public String getCode() 
    {
        return QrxsUtilities.formatStatusCode (code);
    }
    
    /**
     * Returns the generic message, followed on the next line by the detail
     * message when there is one.
     * 
     * @return Message of the exception.
     */
    public String getMessage() 
    {
        if (msg == null || msg.equals("")) 
        {
            return super.getMessage();
        }
        return super.getMessage() + System.getProperty("line.separator") + msg;
    }
}
