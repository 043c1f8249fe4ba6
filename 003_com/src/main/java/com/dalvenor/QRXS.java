package com.dalvenor;

import com.dalvenor.utilities.QrxsUtilities;
import com.torverio.dalvenor.EQRSConst;
import com.torverio.dalvenor.NPDBCrypt;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * This is the main class for the Query and Response XML Service Client.  When
 * running the client application, the main(String []args) method is executed.
 * This method takes a command line argument naming the operation (send,
 * receive, encode, encodeproxypwd, changepassword, resetpassword or
 * showversion).  If no argument is specified, or an unknown argument is
 * provided, the usage syntax is printed.
 * 
 * When send is specified, the send(Configuration, List, List, List) method is
 * called to upload the files to the server and download any response files.
 * When receive is specified, the receive(Configuration, List) method is
 * called to download any response files.
 * 
 */
public class QRXS 
{
    private String statusMessage;
    private String newPassword;
    private int statusCode;
    private boolean updateConfigFile = true;
    
    public class Configuration 
    {
        
        public class InvalidConfigurationException extends QRXSException 
        {
            private static final long serialVersionUID = 1L;
            public InvalidConfigurationException(
                            String msgGeneric, String msg, int code) 
            {
                super(msgGeneric, msg, code);
            }
        }
    
        private String dbID = null;
        private String userID = null;
        private String password = null;
        private String downloadDirectory = null;
        private String downloadListFile = null;
        private String uploadListFile = null;
        private String proxyHostName = null;
        private String proxyPort = null;
        private String proxyUser = null;
        private String proxyPassword = null;
        private String proxyDomain = null;
        private String logLevel = null;
        private String inputURL = "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLInputServlet";
        private String outputURL = "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLOutputServlet";
        private String verifyURL = "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLResponseVerificationServlet";
        private String logFileName = "qrxs.log";
        
        
        private boolean isValidConfig() throws InvalidConfigurationException
        {
            if (this.dbID == null) 
            {
                throw new InvalidConfigurationException(
                    "Error validating property in qrxs.properties, a property is missing or value is invalid",
                    MessageFormat.format
                        ("Configuration parameter \"{0}\" must be specified", 
                                "DBID"),
                    EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.userID == null) 
            {
                throw new InvalidConfigurationException(
                    "Error validating property in qrxs.properties, a property is missing or value is invalid",
                    MessageFormat.format
                        ("Configuration parameter \"{0}\" must be specified", 
                                "UserID"),
                    EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.password == null) 
            {
                throw new InvalidConfigurationException(
                    "Error validating property in qrxs.properties, a property is missing or value is invalid",
                    MessageFormat.format
                        ("Configuration parameter \"{0}\" must be specified", 
                                "Password"),
                    EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.downloadDirectory == null) 
            {
                throw new InvalidConfigurationException(
                    "Error validating property in qrxs.properties, a property is missing or value is invalid",
                    MessageFormat.format
                        ("Configuration parameter \"{0}\" must be specified", 
                                "DownloadDir"),
                    EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.proxyHostName == null && this.proxyPort != null)
            {
                throw new InvalidConfigurationException(
                        "Error validating property in qrxs.properties, a property is missing or value is invalid",
                        MessageFormat.format
                            ("Configuration parameter \"{0}\" must be specified", 
                                    "ProxyHostName"),
                        EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.proxyHostName != null && this.proxyPort == null)
            {
                throw new InvalidConfigurationException(
                        "Error validating property in qrxs.properties, a property is missing or value is invalid",
                        MessageFormat.format
                            ("Configuration parameter \"{0}\" must be specified", 
                                    "ProxyPort"),
                        EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.proxyUser == null && this.proxyPassword != null)
            {
                throw new InvalidConfigurationException(
                        "Error validating property in qrxs.properties, a property is missing or value is invalid",
                        MessageFormat.format
                            ("Configuration parameter \"{0}\" must be specified", 
                                    "ProxyUser"),
                        EQRSConst.ERROR_VERIFY_CONFIG);
            }
            if (this.proxyUser != null && this.proxyPassword == null)
            {
                throw new InvalidConfigurationException(
                        "Error validating property in qrxs.properties, a property is missing or value is invalid",
                        MessageFormat.format
                            ("Configuration parameter \"{0}\" must be specified", 
                                    "ProxyPassword"),
                        EQRSConst.ERROR_VERIFY_CONFIG);
            }
            return true;
        }
        
        /**
         * This is the constructor that takes the data to populate the 
         * configuration object.
         * 
         * @param dbID Database ID to authenticate with the server application.
         * @param userID User ID to authenticate with the server application.
         * @param password Password to authenticate with the server application.
         *                 This should not be encoded.
         * @param downloadDirectory Full directory path where response files 
         *                 downloaded from the server should be stored.
         * @throws Configuration.InvalidConfigurationException Thrown when
         *                 any data element is invalid or if the configuration
         *                 object is invalid.
         */
        public Configuration (String dbID, String userID, String password, 
                    String downloadDirectory) 
                    throws InvalidConfigurationException
        {
            this.dbID = dbID;
            this.userID = userID;
            this.password = NPDBCrypt.hash(password);
            this.downloadDirectory = downloadDirectory;
            isValidConfig();
        }
        
        /**
         * This constructor takes the optional filename of the client 
         * configuration file (including path if it is not in the default 
         * location).  If no filename is provided, the default filename is
         * used.  This method creates a configuration object using the properties
         * found in the file.
         * 
         * @param filename Optional name and path of the configuration file.
         * @throws Configuration.InvalidConfigurationException Thrown when
         *                 any configuration property is invalid, when the
         *                 configuration file can not be found, or if the 
         *                 configuration object is invalid.
         */
        public Configuration (String filename) throws  
                        InvalidConfigurationException
        {
            Properties iniParams = new Properties();
            FileInputStream iniFile = null; 
            
            File configFile = new File (filename == null ?
                            "qrxs.properties" : filename);
            try 
            {
                iniFile = new FileInputStream (configFile);
                iniParams.load (iniFile);
                if (iniParams.getProperty("UserID") == null ||
	        		   iniParams.getProperty("UserID").equals(""))
	        	{
                	throw new Throwable("UserID is required in " + filename);
	        	}
                NPDBCrypt.initialize (iniParams.getProperty("UserID"));
               
        		this.inputURL = iniParams.getProperty (
                                "InputURL", 
                                "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLInputServlet");
                this.outputURL = iniParams.getProperty (
                                "OutputURL",
                                "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLOutputServlet");
                this.verifyURL = iniParams.getProperty (
                                "VerificationURL",
                                "https://www.npdb-hipdb.hrsa.gov/qrxs/servlet/XMLResponseVerificationServlet");
                this.dbID = iniParams.getProperty ("DBID");
                this.userID = iniParams.getProperty ("UserID");
                this.password = iniParams.getProperty (
                                "Password");
                this.downloadDirectory = iniParams.getProperty (
                                "DownloadDir");
                this.downloadListFile = iniParams.getProperty (
                                "DownloadListFile", 
                                "download.lst");
                this.uploadListFile = iniParams.getProperty (
                                "UploadListFile",
                                "upload.lst");
                this.logFileName = iniParams.getProperty (
                                "LogFile",
                                "qrxs.log");
                this.logLevel = iniParams.getProperty (
                                "LogLevel", 
                                "error");
                this.proxyHostName = iniParams.getProperty (
                                "ProxyHostName");
                this.proxyPort = iniParams.getProperty (
                                "ProxyPort");
                this.proxyUser = iniParams.getProperty (
                                "ProxyUser");
                if (iniParams.getProperty ("ProxyPassword") != null) {
                	this.proxyPassword = NPDBCrypt.decrypt(iniParams.getProperty ("ProxyPassword"));
                }
                this.proxyDomain = iniParams.getProperty (
                                "ProxyDomain");
                iniFile.close();
            } 
            catch (IndexOutOfBoundsException e) 
            {
                throw new InvalidConfigurationException(
                    "Authentication failed; invalid DBID, UserID, or Password", "", 
                    EQRSConst.ERROR_AUTHENTICATION_FAILED);
            }
            catch (IOException e) 
            {
                throw new InvalidConfigurationException(
                    "Error in reading Initialization file qrxs.properties, check that qrxs.properties file is in working directory", 
                    MessageFormat.format
                        ("Unable to get properties from configuration file \"{0}\": {1}", 
                                        configFile.getAbsolutePath(), 
                                        e.getMessage()), 
                                        EQRSConst.ERROR_CONFIG_READ);
            }
            catch (Throwable e) 
            {
                throw new InvalidConfigurationException(
                    "Error validating property in qrxs.properties, a property is missing or value is invalid", 
                    MessageFormat.format
                        ("Unable to get properties from configuration file \"{0}\": {1}", 
                                        configFile.getAbsolutePath(), 
                                        e.getMessage()), 
                                        EQRSConst.ERROR_VERIFY_CONFIG);
            }
            finally 
            {
                closeQuietly (iniFile);
            }
            isValidConfig();
        }
        
        public void setDownloadListFile (String downloadListFile) 
        {
            this.downloadListFile = downloadListFile;
        }
        
        public void setUploadListFile (String uploadListFile) 
        {
            this.uploadListFile  = uploadListFile;
        }
        
        public void setProxyHostName (String proxyHostName) 
        {
            this.proxyHostName  = proxyHostName;
        }
        
        public void setProxyPort (String proxyPort) 
        {
            this.proxyPort = proxyPort;
        }
        
        public void setProxyUser (String proxyUser) 
        {
            this.proxyUser = proxyUser;
        }
        
        public void setProxyPassword (String proxyPassword) 
        {
            this.proxyPassword = proxyPassword;
        }
        
        public void setProxyDomain (String proxyDomain) 
        {
            this.proxyDomain = proxyDomain;
        }
        
        public void setInputURL (String inputURL) 
        {
            this.inputURL = inputURL;
        }
        
        public void setOutputURL (String outputURL) 
        {
            this.outputURL = outputURL;
        }
        
        public void setVerifyURL (String verifyURL) 
        {
            this.verifyURL = verifyURL;
        }
        
        public void setLogFileName (String logFileName) 
        {
            this.logFileName = logFileName;
        }
        
    }
    
    /**
     * Returns the current version of the client.
     * 
     * @return Version of the client.
     */
    public String getVersion() 
    {
        return EQRSConst.VERSION_NUMBER;
    }
    
    /**
     * This method uploads the specified files to the server and downloads
     * any response files provided as output.
     * 
     * @param configuration Configuration object containing configuration
     *                 properties for use for this transfer.
     * @param submissionFilenames List of filenames to upload to the server as
     *                 input to be processed.
     * @param responseFilenames List file base filenames that were downloaded
     *                 as a response due to the input files being processed.
     * @param errorFiles List of files that were not accepted for processing
     *                 by the server.
     * @throws QRXSException Thrown when an exception occurs.
     * @return Formatted return status code.
     */
    public String send (Configuration configuration, 
                    List<String> submissionFilenames, 
                    List<String> responseFilenames,
                    List<ErrorFile> errorFiles) throws QRXSException 
    {
        int status = EQRSConst.ERROR_GENERIC;
        int filesReceived = 0;
        int outputFiles = 0;
        int maxSize = 0;
        String errorMsg = "An error has occured.";
        HeaderElement headers[] = new HeaderElement[0];
        HeaderElement msgHeaders[] = new HeaderElement[0];
        
        if (responseFilenames == null || errorFiles == null) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_GENERIC)), 
                            "Parameters not initialized", EQRSConst.ERROR_GENERIC);
        }
        if (configuration == null) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                            "Configuration not provided", 
                            EQRSConst.ERROR_CONFIG_READ);
        }
        if (submissionFilenames == null || submissionFilenames.size() == 0) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_NO_FILENAMES)), 
                            "No files specified for upload", 
                            EQRSConst.ERROR_NO_FILENAMES);
        }
        
        HttpClient httpClient = new HttpClient();
        if (configuration.proxyHostName != null && configuration.proxyPort != null)
        {
            setProxyInfo(httpClient, configuration);
        }
        
        MultipartPostMethod postMethod = new MultipartPostMethod (configuration.inputURL);
        postMethod.setDoAuthentication (true);
        setAuthentication (configuration, postMethod);
        postMethod.addRequestHeader (
                        "files",
                        String.valueOf (submissionFilenames.size()));
        try 
        {
            constructUploadBody (submissionFilenames, postMethod);
            httpClient.executeMethod (postMethod);
            checkHTTPStatus (postMethod);
           
            try
            {
                status = Integer.parseInt(postMethod.getResponseHeader (
                            "status").getValue());
                Header msgHdr = postMethod.getResponseHeader (
                        "statusMessage");
                if (msgHdr != null) 
                {
                    errorMsg = msgHdr.getValue();
                } else 
                {
                    errorMsg = "Error code: " + 
                            QrxsUtilities.formatStatusCode (status) + 
                            " has occurred.";
                }
                setStatusMessage(errorMsg);
                Header header = postMethod.getResponseHeader (
                            "errorfile");
                if (header != null) 
                {
                    headers = header.getValues();
                }
                Header msgHeader = postMethod.getResponseHeader (
                            "errorfileMessage");
                if (msgHeader != null) 
                {
                    msgHeaders = msgHeader.getValues();
                }
                if (status == EQRSConst.OK)
                {
                    outputFiles = Integer.parseInt (
                        postMethod.getResponseHeader (
                            "outputfiles").getValue());
                } else if (status == EQRSConst.ERROR_MAX_INPUT_SIZE)
                {
                    maxSize = Integer.parseInt (
                        postMethod.getResponseHeader (
                            "maxsize").getValue());
                } else if (status == EQRSConst.ERROR_ALL_INPUT_FILES_INVALID)
                {
                    for (int i=0; i < headers.length; i++)
                    {
                        String errorValue = headers[i].getName();
                        int delimPos = errorValue.indexOf(":");
                        ErrorFile ef = new ErrorFile(errorValue.substring(0, delimPos),
                                errorValue.substring(delimPos+1));
                        ef.setErrorMessages(msgHeaders);
                        errorFiles.add(ef);
                    }
                    
                }
            } catch (Exception e) 
            {
                throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_SERVER_UNSPECIFIED)), 
                        "The server did not respond with all required data", 
                        EQRSConst.ERROR_SERVER_UNSPECIFIED);
            }
            if (status == EQRSConst.OK) 
            {
                for (int i=0; i < headers.length; i++)
                {
                    String errorValue = headers[i].getName();
                    int delimPos = errorValue.indexOf(":");
                    ErrorFile ef = new ErrorFile(errorValue.substring(0, delimPos),
                            errorValue.substring(delimPos+1));
                    ef.setErrorMessages(msgHeaders);
                    errorFiles.add(ef);
                }
                
                filesReceived = Integer.parseInt (
                                postMethod.getResponseHeader (
                                            "files").getValue());
                if (submissionFilenames.size() != filesReceived) 
                {
                    throw new QRXSException (
                                StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_INVALID_NUMFILES)),
                                MessageFormat.format
                                        ("Not all files sent were received by the server. ({0} of {1} received)", 
                                            String.valueOf (filesReceived),
                                            String.valueOf (submissionFilenames.size())),
                                            EQRSConst.ERROR_INVALID_NUMFILES);
                }
                if (outputFiles > 0) 
                {
                    parseFilesFromBody (configuration, responseFilenames, 
                                postMethod, outputFiles);
                    returnReceipt (configuration, responseFilenames);
                }
            } else {
                if (status == EQRSConst.ERROR_MAX_INPUT_SIZE)
                {
                    throw new QRXSException(errorMsg,
                            MessageFormat.format
                              ("Maximum upload size exceeded.  Limit is {0} bytes", 
                              String.valueOf (maxSize)), EQRSConst.ERROR_MAX_INPUT_SIZE);
                } else if (status != EQRSConst.ERROR_ALL_INPUT_FILES_INVALID)
                {
                    throw new QRXSException(errorMsg,
                            "", status);
                } 
            }
            
        } catch (QRXSException e) 
        {
            if (isValidStatus(e.getCode())) 
            {
                status = Integer.parseInt(e.getCode().substring(1));
            }
            throw e;
        } catch (HttpException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                            MessageFormat.format
                                ("A problem occurred while connecting to the server: {0}", 
                                                e.getMessage()),
                                                EQRSConst.ERROR_OPEN_SOCKET);
        } catch (IOException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (
                                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                                        MessageFormat.format
                                            ("A problem occurred while connecting to the server: {0}", 
                                                        e.getMessage()), 
                                                        EQRSConst.ERROR_OPEN_SOCKET);
        } finally 
        {
            postMethod.releaseConnection();
            if (status != EQRSConst.OK) 
            {
                deleteResponseFiles (configuration, responseFilenames);
            }
        }
        
        setStatusCode(status);
        return QrxsUtilities.formatStatusCode (status);
    }
    
    /**
     * This method downloads response files from the server.
     * 
     * @param configuration Configuration object containing configuration
     *                 properties for use for this transfer.
     * @param responseFilenames Contains the base filenames of the response
     *                 files downloaded.           
     * @throws QRXSException Thrown when an exception occurs.
     * @return Formatted return status code.
     */
    public String receive (Configuration configuration, 
                        List<String> responseFilenames) throws QRXSException 
    {
        HttpClient httpClient = new HttpClient();
        
        int status = EQRSConst.ERROR_GENERIC;
        int outputFiles = 0;
        
        if (configuration == null) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                            "Configuration not provided", 
                            EQRSConst.ERROR_CONFIG_READ);
        }
        
        if (configuration.proxyHostName != null && configuration.proxyPort != null)
        {
            setProxyInfo(httpClient, configuration);
        }
        
        if (responseFilenames == null) 
        {
            throw new QRXSException (
                StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_GENERIC)), "Parameters not initialized", 
                        EQRSConst.ERROR_GENERIC);
        }
        
        GetMethod getMethod = new GetMethod (configuration.outputURL);
        getMethod.setDoAuthentication (true);
        setAuthentication (configuration, getMethod);
        
        try {
            httpClient.executeMethod (getMethod);
            checkHTTPStatus (getMethod);
            try
            {
                status = Integer.parseInt(getMethod.getResponseHeader (
                            "status").getValue());
                if (status == EQRSConst.OK)
                {
                    outputFiles = Integer.parseInt (
                        getMethod.getResponseHeader (
                            "outputfiles").getValue());
                } 
            } catch (Exception e) 
            {
                throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_SERVER_UNSPECIFIED)), 
                        "The server did not respond with all required data", 
                        EQRSConst.ERROR_SERVER_UNSPECIFIED);
            }
            if (status == EQRSConst.OK && outputFiles > 0) 
            {
                parseFilesFromBody (configuration, responseFilenames, getMethod, outputFiles);
                returnReceipt (configuration, responseFilenames);
            } else if (status != EQRSConst.OK && status != EQRSConst.ERROR_ALL_INPUT_FILES_INVALID)
            {
                String errorMsg = null;
                Header msgHdr = getMethod.getResponseHeader (
                        "statusMessage");
                if (msgHdr != null) 
                {
                    errorMsg = msgHdr.getValue();
                } else 
                {
                    errorMsg = "Error code: " + 
                            QrxsUtilities.formatStatusCode (status) + 
                            " has occurred.";
                }
                setStatusMessage(errorMsg);
                throw new QRXSException (errorMsg, "", status);
            }
        } catch (QRXSException e) 
        {
            if (isValidStatus(e.getCode())) 
            {
                status = Integer.parseInt(e.getCode().substring(1));
            }
            throw e;
        } catch (HttpException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                        MessageFormat.format
                            ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                            EQRSConst.ERROR_OPEN_SOCKET);
        } catch (IOException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                        MessageFormat.format
                            ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                            EQRSConst.ERROR_OPEN_SOCKET);
        } catch (Exception e) 
        {
            status = EQRSConst.ERROR_GENERIC;
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_GENERIC)), 
                        MessageFormat.format
                            ("An unspecified problem occurred: {0}", e.getMessage()),
                            EQRSConst.ERROR_GENERIC);
        } finally 
        {
            getMethod.releaseConnection();
            if (status != EQRSConst.OK) 
            {
                deleteResponseFiles (configuration, responseFilenames);
            }
        }
        setStatusCode(status);
        return QrxsUtilities.formatStatusCode (status);
    }
    
    /**
     * This method reads the configuration file and stores the hashed
     * password in it.
     * 
     * @param filename Name of the configuration file.
     * @param password Password to be encoded in the configuration file.
     * @throws QRXSException Thrown when an exception occurs.
     * @return Formatted return status code.
     */
    public String encode (String filename, String password) 
                        throws QRXSException 
    {
        File configFile = new File (filename); // no default necessary here
        FileInputStream iniFileIn = null;
        FileOutputStream iniFileOut = null;
        Properties iniParams = new Properties();
        
        try 
        {
            iniFileIn = new FileInputStream (configFile);
            iniParams.load (iniFileIn);
            iniFileIn.close();
            iniParams.setProperty ("Password", 
                            NPDBCrypt.hash(password));
            iniFileOut = new FileOutputStream (filename);
            iniParams.store (iniFileOut, null);
            iniFileOut.close();
        } 
        catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                        MessageFormat.format (
                            "Unable to encode password in configuration file \"{0}\": {1}", 
                                configFile.getAbsolutePath(), 
                                e.getMessage()), 
                                EQRSConst.ERROR_CONFIG_READ);
        }
        finally 
        {
            closeQuietly (iniFileIn);
            closeQuietly (iniFileOut);
        }
        setStatusCode(EQRSConst.OK);
        return QrxsUtilities.formatStatusCode (EQRSConst.OK);
    }
    

    /**
     * This method reads the configuration file and stores the encrypted
     * proxy password in it.
     * 
     * @param filename Name of the configuration file.
     * @param password Password to be encoded in the configuration file.
     * @throws QRXSException Thrown when an exception occurs.
     * @return Formatted return status code.
     */
    public String encodeProxyPwd (String filename, String password) 
                        throws QRXSException 
    {
        File configFile = new File (filename); // no default necessary here
        FileInputStream iniFileIn = null;
        FileOutputStream iniFileOut = null;
        Properties iniParams = new Properties();
        
        try 
        {
            iniFileIn = new FileInputStream (configFile);
            iniParams.load (iniFileIn);
            iniFileIn.close();
            if (iniParams.getProperty("UserID") == null ||
            		   iniParams.getProperty("UserID").equals(""))
        	{
            	throw new Throwable("UserID is required in " + filename);
        	}
            NPDBCrypt.initialize (iniParams.getProperty("UserID"));
            iniParams.setProperty ("ProxyPassword", 
            		NPDBCrypt.encrypt(password));
            iniFileOut = new FileOutputStream (filename);
            iniParams.store (iniFileOut, null);
            iniFileOut.close();
        } 
        catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                        MessageFormat.format (
                            "Unable to encode password in configuration file \"{0}\": {1}", 
                                configFile.getAbsolutePath(), 
                                e.getMessage()), 
                                EQRSConst.ERROR_CONFIG_READ);
        }
        catch (Throwable e)
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_VERIFY_CONFIG)), 
                        MessageFormat.format (
                            "Unable to encode proxy password in configuration file \"{0}\"", 
                                configFile.getAbsolutePath()), 
                                EQRSConst.ERROR_VERIFY_CONFIG);
        }
        finally 
        {
            closeQuietly (iniFileIn);
            closeQuietly (iniFileOut);
        }
        setStatusCode(EQRSConst.OK);
        return QrxsUtilities.formatStatusCode (EQRSConst.OK);
    }
    

    private void constructUploadBody (List<String> submissionFilenames, 
                    MultipartPostMethod postMethod) throws QRXSException, 
                                FileNotFoundException 
    {
        File file;
        Iterator<String> filenameIter;
        
        filenameIter = submissionFilenames.iterator();
        while (filenameIter.hasNext()) 
        {
            file = new File (filenameIter.next());
            if (!file.exists()) 
            {
                throw new QRXSException (
                    StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), MessageFormat.format 
                        ("The specified file for upload could not be found: {0}", file.getName()),
                        EQRSConst.ERROR_UPLOAD_FILE);
            }
            if (!file.canRead()) 
            {
                throw new QRXSException (
                    StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), 
                    MessageFormat.format
                        ("The specified file for upload could not be opened: {0}", 
                                        file.getName()),
                        EQRSConst.ERROR_UPLOAD_FILE);
            }
            postMethod.addParameter ("submitfile",
                            file.getName(), file);
        }
    }

    private void parseFilesFromBody (Configuration configuration, 
                    List<String> responseFilenames, 
                    HttpMethod method, 
                    int outputFiles) throws QRXSException 
    {
        FileOutputStream fos = null;
        String headers;
        String filename;
        File outfile;
        boolean moreParts;
        int fileStart, fileEnd;

        try 
        {
            byte boundary[] = "--DALVENOR987654321".getBytes();

            MultipartStream filesStream = new MultipartStream (
                            method.getResponseBodyAsStream(), boundary);
            moreParts = filesStream.skipPreamble();
            while (moreParts) 
            {
                headers = filesStream.readHeaders();
                
                // The filename is the quoted value following filename=
                fileStart = headers.indexOf ("filename=\"");
                fileStart = headers.indexOf ("\"", fileStart);
                fileStart++;
                fileEnd = headers.indexOf ("\"", fileStart);
                filename = headers.substring (fileStart, fileEnd);

                outfile = new File (configuration.downloadDirectory + 
                                    File.separator + 
                                    filename);
                if (!isInsideDirectory (new File (configuration.downloadDirectory + 
                                    File.separator), outfile)) 
                {
                    throw new QRXSException (
                            StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_FILE)), 
                            MessageFormat.format
                                ("Invalid downloaded file name received from server: {0}", filename),
                                EQRSConst.ERROR_DOWNLOAD_FILE);
                }
                responseFilenames.add (filename);
                fos = new FileOutputStream (outfile);
                filesStream.readBodyData (fos);
                fos.close();
                moreParts = filesStream.readBoundary();
            }
            if (responseFilenames.size() != outputFiles) 
            {
                throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_FILE)), 
                        MessageFormat.format
                            ("Not all downloaded files were successfully received.  ({0} of {1} received)", 
                                        String.valueOf (responseFilenames.size()),
                                        String.valueOf (outputFiles)),
                                        EQRSConst.ERROR_DOWNLOAD_FILE);
            }
        } catch (FileNotFoundException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_DIR)), 
                        MessageFormat.format
                            ("Unable to store downloaded file.  Directory not found: {0}", e.getMessage()),
                            EQRSConst.ERROR_DOWNLOAD_DIR);
        } catch (MultipartStream.MalformedStreamException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_FILE)), 
                        MessageFormat.format
                            ("Unable to read response received from server: {0}", e.getMessage()),
                            EQRSConst.ERROR_DOWNLOAD_FILE);
        } catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_FILE)), 
                        MessageFormat.format
                            ("Error while storing download file: {0}", e.getMessage()),
                            EQRSConst.ERROR_DOWNLOAD_FILE);
        }
        finally 
        {
            closeQuietly (fos);
        }
    }

    private static boolean isInsideDirectory (File directory, File file) 
                    throws IOException 
    {
        String dirPath = directory.getCanonicalPath();
        if (!dirPath.endsWith (File.separator)) 
        {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith (dirPath);
    }

    private static void closeQuietly (Closeable stream) 
    {
        if (stream != null) 
        {
            try 
            {
                stream.close();
            } catch (IOException e) 
            {
            }
        }
    }

    private void setAuthentication (Configuration configuration, 
                    HttpMethod method) 
    {
        method.setRequestHeader ("dbid", 
                        configuration.dbID);
        method.setRequestHeader ("userid", 
                        configuration.userID);
        method.setRequestHeader ("password", 
                        configuration.password);
    }


    private void checkHTTPStatus (HttpMethod method) throws QRXSException 
    {
        if (method.getStatusCode() != EQRSConst.HTTP_OK) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                        MessageFormat.format
                            ("Server responded with an invalid HTTP status: {0} - {1}", 
                                            String.valueOf (method.getStatusCode()),
                                            method.getStatusText()),
                                            EQRSConst.ERROR_OPEN_SOCKET);
        }
    }


    private void returnReceipt (Configuration configuration, 
                    List<String> filenames) throws QRXSException 
    {
        HttpClient httpClient = new HttpClient();
        if (configuration.proxyHostName != null && configuration.proxyPort != null)
        {
            setProxyInfo(httpClient, configuration);
        }
        PostMethod postMethod = new PostMethod (configuration.verifyURL);
        postMethod.setDoAuthentication (true);
        setAuthentication (configuration, postMethod);
        try 
        {
            Iterator<String> files = filenames.iterator();
            while (files.hasNext()) 
            {
                postMethod.addParameter ("file", files.next());
            }
            httpClient.executeMethod (postMethod);
            checkHTTPStatus (postMethod);
            if (Integer.parseInt(postMethod.getResponseHeader (
                    "status").getValue()) != EQRSConst.OK) 
            {
                String errorMsg = null;
                Header msgHdr = postMethod.getResponseHeader (
                        "statusMessage");
                if (msgHdr != null) 
                {
                    errorMsg = msgHdr.getValue();
                } else 
                {
                    errorMsg = "Error code: " + 
                            postMethod.getResponseHeader (
                                "status").getValue() + 
                            " has occurred.";
                }
                
                throw new QRXSException (errorMsg, 
                    "Server failed to update the status of the downloaded files", 
                        EQRSConst.ERROR_SERVER_DB);
            }
        } catch (QRXSException e) 
        {
            throw e;
        } catch (HttpException e) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                            MessageFormat.format
                                ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                                EQRSConst.ERROR_OPEN_SOCKET);
        } catch (Exception e)
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_SERVER_UNSPECIFIED)), 
                "Server failed to update the status of the downloaded files", 
                    EQRSConst.ERROR_SERVER_UNSPECIFIED);
        } 
        finally 
        {
            postMethod.releaseConnection();
        }
    }


    private void deleteResponseFiles (Configuration configuration, 
                    List<String> responseFilenames) 
    {
        File file;
        Iterator<String> fileIter;
        
        fileIter = responseFilenames.iterator();
        while (fileIter.hasNext()) 
        {
            String filename = fileIter.next();
            file = new File (configuration.downloadDirectory + 
                    File.separator + 
                    filename);
            if (file.exists()) 
            {
                file.delete();
            }
        }
    }
    
    /**
     *  This object class holds the code and filename for each file not
     *  accepted by the server.
     *
     */
    public class ErrorFile
    {
        private String code;
        private String filename;
        private ArrayList<String> messages;
        
        public ErrorFile(String code, String filename)
        {
            this.code = code;
            this.filename = filename;
            messages = new ArrayList<String>();
        }
        
        public String getCode()
        {
            return this.code;
        }
        
        public String getFilename()
        {
            return this.filename;
        }

        public void setErrorMessages(HeaderElement[] msgHeaders)
        {
            if (msgHeaders != null)
            {
                for (int i=0; i < msgHeaders.length; i++)
                { 
                    HeaderElement he = msgHeaders[i];
                    String value = he.getName();
                    int delimPos = value.indexOf("|");
                    String file = value.substring(0, delimPos);
                    String error = value.substring(delimPos+1);
                    try
                    {
                        error = URLDecoder.decode(error, "UTF-8");
                    } catch (Exception e)
                    {
                        error = "Error occurred decoding response";
                    }

                    if (this.filename.equals(file))
                    {
                        messages.add(error);
                    }
                }
            }
        }

        public String[] getErrorMessages()
        {
            return this.messages.toArray(new String[0]);
        }
    }
    
    static class StatusCodeReference 
    {
        private static Map <String, String> refMap = null;
        
        private StatusCodeReference() 
        {
            load();
        }
        
    
        private static void load() 
        {
            refMap = new HashMap <String, String>();
            refMap.put (String.valueOf (EQRSConst.ERROR_SERVER_UNSPECIFIED), 
                        "Error on NPDB-HIPDB server, reattempt transfer");
            refMap.put (String.valueOf (EQRSConst.ERROR_NO_FILENAMES), 
                        "No filenames specified for upload");
            refMap.put (String.valueOf (EQRSConst.ERROR_INVALID_NUMFILES), 
                        "Error sending files to server, reattempt transfer");
            refMap.put (String.valueOf (EQRSConst.ERROR_SERVER_DB), 
                        "Database error on NPDB-HIPDB server, reattempt transfer");
            refMap.put (String.valueOf (EQRSConst.ERROR_GENERIC), 
                          "Client error, refer to log file for more information");
            refMap.put (String.valueOf (EQRSConst.ERROR_USAGE), 
                        "Usage error, check command-line parameter");
            refMap.put (String.valueOf (EQRSConst.ERROR_CONFIG_READ), 
                        "Error in reading Initialization file qrxs.properties, check that qrxs.properties file is in working directory");
            refMap.put (String.valueOf (EQRSConst.ERROR_LOGFILE), 
                        "Unable to open program log file, check that disk space is available");
            refMap.put (String.valueOf (EQRSConst.ERROR_VERIFY_CONFIG), 
                        "Error validating property in qrxs.properties, a property is missing or value is invalid");
            refMap.put (String.valueOf (EQRSConst.ERROR_UPLOAD_FILE), 
                        "Error validating UploadListFile, upload file missing or a file listed in the upload file does not exist");
            refMap.put (String.valueOf (EQRSConst.ERROR_DOWNLOAD_DIR), 
                        "Error validating DownloadDir, directory does not exist");
            refMap.put (String.valueOf (EQRSConst.ERROR_OPEN_SOCKET), 
                        "Error opening connection to NPDB-HIPDB server, check Internet connection and reattempt transfer");
            refMap.put (String.valueOf (EQRSConst.ERROR_CLIENT_STARTUP), 
                        "Error during client startup");
            refMap.put (String.valueOf (EQRSConst.ERROR_DOWNLOAD_FILE), 
                        "Error downloading response files, reattempt transfer");
            refMap.put (String.valueOf (EQRSConst.ERROR_DOWNLOAD_LIST_FILE), 
                        "Error getting the list of response files downloaded");
            refMap.put (String.valueOf (EQRSConst.ERROR_PASSWORD_CHANGE), 
                        "Error changing the password");
            refMap.put (String.valueOf (EQRSConst.ERROR_PASSWORD_RESET), 
                        "Error resetting the password");
        }
    
        
        public static String getValue (String key) throws QRXSException 
        {
            String tempStr;
            
            if (refMap == null) {
                load();
            }
            
            if (find (key)) 
            {
                tempStr = refMap.get(key);
                if (tempStr == null) {
                    tempStr = "";
                }
                
                return tempStr;
            }
            throw new QRXSException ("Invalid Status: " + key, "", EQRSConst.ERROR_GENERIC);
        }
        
    
        public static boolean find(String key) 
        {
            if (refMap == null) 
            {
                load();
            }
            return refMap.containsKey(key);
        }
    }
   
    /**
     * Main method for running the application.  
     * 
     * @param args Command line arguments
     */
    public static void main(String[] args) 
    {
        int status = EQRSConst.ERROR_GENERIC;
        QRXS client;
        FileOutputStream fos;
        Configuration config;
        String configFilename = "qrxs.properties";
        File prgmLockFile = null;
        boolean obtainedLock = false;
        String rejectedFilenames = "";
        
        client = new QRXS();
        try 
        {
            prgmLockFile = client.lockProgram();
            obtainedLock = true;
            
            // Check command line argument values
            if (args.length < 1 
                || (args[EQRSConst.ARG_OPTION_POS].equals("encode") && args.length < 2) 
                || (args[EQRSConst.ARG_OPTION_POS].equals("encodeproxypwd") && args.length < 2) 
                || (args[EQRSConst.ARG_OPTION_POS].equals("changepassword") && args.length < 2) 
                || (args[EQRSConst.ARG_OPTION_POS].equals("resetpassword") && args.length < 2) 
                || (!args[EQRSConst.ARG_OPTION_POS].equals("send") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("receive") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("changepassword") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("resetpassword") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("encode") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("encodeproxypwd") 
                    && !args[EQRSConst.ARG_OPTION_POS].equals("showversion"))) 
            {
                System.out.println("Usage: java QRXS [send | receive | encode <Password> | resetpassword <UserId> | changepassword <Password> | encodeproxypwd <Password> | showversion]");
                throw new QRXSException (
                                    StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_USAGE)), 
                                    "Invalid usage specified", 
                                    EQRSConst.ERROR_USAGE);
            }
            // Handle the encode command
            if (args[EQRSConst.ARG_OPTION_POS].equals("encode")) 
            {
                System.out.println("QRXS Encoding...");
                client.encode(configFilename, args[EQRSConst.ARG_PASSWORD_POS]);
                status = client.getStatusCode();
        	// Handle the encodeproxypwd command
	        } else if (args[EQRSConst.ARG_OPTION_POS].equals("encodeproxypwd")) {
	            System.out.println("QRXS Encoding Proxy Password...");
	            client.encodeProxyPwd(configFilename, args[EQRSConst.ARG_PASSWORD_POS]);
	            status = client.getStatusCode();
	        } else if (args[EQRSConst.ARG_OPTION_POS].equals("showversion")) {
	            System.out.println("QRXS Version: " + EQRSConst.VERSION_NUMBER);
	            status = client.getStatusCode();
        	} else 
            {
                // Read the configuration properties
                config = client.new Configuration (configFilename);

                // Setup the logging information
                try  
                {
                    fos = new FileOutputStream (config.logFileName, true); 
                    System.setErr (new PrintStream (fos));
                } catch (FileNotFoundException e) 
                {
                    // Could not open log file
                    throw new QRXSException (
                            StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_LOGFILE)), 
                            MessageFormat.format
                                ("Error opening log file: {0}", config.logFileName),
                                EQRSConst.ERROR_LOGFILE);
                }
                System.setProperty ("org.apache.commons.logging.Log", 
                    "org.apache.commons.logging.impl.SimpleLog");
                System.setProperty ("org.apache.commons.logging.simplelog.showdatetime", 
                    "true");
                System.setProperty (
                    "org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient", 
                    config.logLevel);

                List<String> responseFilenames = new ArrayList<String>();
                File downloadList = new File (config.downloadListFile);
                downloadList.delete(); // Delete list from last run
                if (args[EQRSConst.ARG_OPTION_POS].equals("send")) 
                {
                    System.out.println("QRXS Sending...");
                    List<String> submissionFilenames = client.verifyUploadFile (config);
                    List<ErrorFile> errorFiles = new ArrayList<ErrorFile>();
                    client.send (config, submissionFilenames, responseFilenames, errorFiles);
                    status = client.getStatusCode();
                    Iterator<ErrorFile> fileIter = errorFiles.iterator();
                    while (fileIter.hasNext())
                    {
                        ErrorFile err = fileIter.next();	
                        System.out.println(
                            MessageFormat.format("File \"{0}\" was rejected for processing ({1})", 
                                err.getFilename(), String.valueOf(err.getCode())));

                        String fileMessages[] = err.getErrorMessages();
                        for (int i=0; i < fileMessages.length; i++)
                        {
                            rejectedFilenames = rejectedFilenames + 
                                "\r\n" +
                                    MessageFormat.format(fileMessages[i], err.getFilename());
                        }
                    }		        
                    if (errorFiles.size() > 0)
                    {
                        System.out.println(
                            MessageFormat.format ("{0} file(s) had errors (not processed)", 
                                            String.valueOf(errorFiles.size())));
                    }
                    System.out.println(
                        MessageFormat.format 
                            ("Received {0} response(s)", String.valueOf (responseFilenames.size())));
                    client.addToDownloadList (config, responseFilenames);
                    if (errorFiles.size() > 0)
                    {
                        if (status == EQRSConst.OK)
                        {
                            status = EQRSConst.ERROR_PARTIAL_SUCCESS;
                            client.setStatusMessage("Not all of the files were processed successfully");
                        }
                        throw new QRXSException (client.getStatusMessage(), 
                                        "Details Below:" + rejectedFilenames, status);
                    }
                } else if (args[EQRSConst.ARG_OPTION_POS].equals("receive")) 
                {
                    System.out.println("QRXS Receiving...");
                    client.receive (config, responseFilenames);
                    status = client.getStatusCode();
                    System.out.println(
                        MessageFormat.format ("Received {0} response(s)", 
                                        String.valueOf (responseFilenames.size())));
                    client.addToDownloadList (config, responseFilenames);
		        } else if (args[EQRSConst.ARG_OPTION_POS].equals("resetpassword")) {
	                System.out.println("QRXS Resetting Password...");
	                client.resetPassword(config, args[EQRSConst.ARG_USER_POS]);
	                if (!client.getStatusMessage().equals(""))
	                 {
	                    System.out.println(client.getStatusMessage());
	                 }
	                 if (client.getNewPassword() != null && !client.getNewPassword().equals(""))
	                 {
	                	 System.out.println("New Password: " + client
                            .getNewPassword());
	                 }
	                status = client.getStatusCode();
	            } else if (args[EQRSConst.ARG_OPTION_POS].equals("changepassword")) {
	                System.out.println("QRXS Changing Password...");
	                client.changePassword(config, args[EQRSConst.ARG_PASSWORD_POS], configFilename, 
	                		client.getupdateConfigFile());
	                if (!client.getStatusMessage().equals(""))
	                 {
	                    System.out.println(client.getStatusMessage());
	                 } 
	                status = client.getStatusCode();
		        }
            }
        } catch (QRXSException e) 
        {
            if (isValidStatus(e.getCode())) 
            {
                status = -Integer.parseInt(e.getCode().substring(1));
            }
            if (status != EQRSConst.ERROR_USAGE) 
            {
                System.err.print (e.getMessage());
            }
        } catch (Throwable t) 
        {
            System.out.println(t);
        } finally
        {
            if (obtainedLock && prgmLockFile != null)
            {
                prgmLockFile.delete();
            }
        }
        System.out.println("Status Code: " + QrxsUtilities.formatStatusCode (status));
        client.writeStatus (status);
        System.exit(status);
    }

    private void addToDownloadList (Configuration config, 
                    List<String> responseFilenames) throws QRXSException 
    {
        FileOutputStream fos;
        PrintStream ps;
        File downloadListFile;
        Iterator<String> fileIter;
        
        try 
        {
            downloadListFile = new File (config.downloadListFile);
            fos = new FileOutputStream (downloadListFile);
            ps = new PrintStream (fos);
            fileIter = responseFilenames.iterator();
            while (fileIter.hasNext()) 
            {
                ps.println (fileIter.next());
            }
            ps.close();
            fos.close();
        } catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_DOWNLOAD_LIST_FILE)), 
                        MessageFormat.format
                            ("Unable to write downloaded files list: {0}", 
                                            e.getMessage()),
                                            EQRSConst.ERROR_DOWNLOAD_LIST_FILE);
        }
    }

    private File lockProgram() throws QRXSException
    {
        File prgmLockFile = new File ("qrxslock");
        if (prgmLockFile.isFile())
        {
            throw new QRXSException (
                    StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CLIENT_STARTUP)), 
                    "QRXS program already running.  Two instances of the program can not be running at the same time", 
                    EQRSConst.ERROR_CLIENT_STARTUP);
        }
        try 
        {
            prgmLockFile.createNewFile();
        } catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_GENERIC)), 
                        MessageFormat.format (
                            "Unable to create lock file \"{0}\": {1}", 
                                "qrxslock", e.getMessage()), 
                                EQRSConst.ERROR_GENERIC);
        }
        return prgmLockFile;
    }
    private List<String> verifyUploadFile (Configuration config) throws QRXSException 
    {
        List<String> fileNames = new ArrayList<String>();
        BufferedReader uploadFileReader = null;
        String lineInput;
        File checkFile;
        
        if (config.uploadListFile == null) 
        {
            throw new QRXSException (
                    StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), 
                    MessageFormat.format
                            ("Configuration parameter \"{0}\" must be specified", 
                        "UploadListFile"), 
                        EQRSConst.ERROR_UPLOAD_FILE);
        }
        try 
        {
            uploadFileReader = new BufferedReader (
                                new FileReader (config.uploadListFile));
        } catch (FileNotFoundException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), 
                        MessageFormat.format
                            ("Unable to open upload list file \"{0}\": {1}", 
                                            config.uploadListFile, e.getMessage()),
                                            EQRSConst.ERROR_UPLOAD_FILE);
        }
        try 
        {
            while ((lineInput = uploadFileReader.readLine()) != null) 
            {
                checkFile = new File (lineInput);
                if (!(checkFile.isFile())) 
                {
                    throw new QRXSException (
                                StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), 
                                MessageFormat.format
                                    ("The specified file for upload could not be found: {0}", 
                                                    lineInput),
                                                    EQRSConst.ERROR_UPLOAD_FILE);
                }
                
                fileNames.add (lineInput);
            }
            uploadFileReader.close();
        } catch (IOException e) 
        {
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_UPLOAD_FILE)), 
                        MessageFormat.format
                            ("Unable to open upload list file \"{0}\": {1}", 
                                            config.uploadListFile, e.getMessage()),
                                            EQRSConst.ERROR_UPLOAD_FILE);
        }
        finally 
        {
            closeQuietly (uploadFileReader);
        }
        if (fileNames.isEmpty()) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_NO_FILENAMES)), 
                            "No files specified for upload", EQRSConst.ERROR_NO_FILENAMES);
        }
        return fileNames;
    }
    
    private void writeStatus (int statusCode) 
    {
        final String STATUS_FILE = "qrxsstat.dat";
        final String STATUS_CODE_LINE = "StatusCode=";
        final String OVERALL_STATUS_LINE = "Overall status        = ";
        final String DONE_STATUS = "Done";
        final String NOT_DONE_STATUS = "Not Done";
        
        PrintWriter statusWriter = null;
        
        try 
        {
            statusWriter = new PrintWriter (new FileOutputStream (STATUS_FILE));
            statusWriter.println (OVERALL_STATUS_LINE + 
                            (statusCode < 0 ? NOT_DONE_STATUS : DONE_STATUS));
            statusWriter.print (STATUS_CODE_LINE + QrxsUtilities.formatStatusCode (statusCode));
            statusWriter.close();
        } catch (IOException e) 
        {
            System.out.println(MessageFormat.format
                ("Unable to write status to status file \"{0}\": {1}", STATUS_FILE, e.getMessage()));
        }
    }
    
    public String getStatusMessage() {
		return statusMessage;
	}

	private void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
    
    public boolean getupdateConfigFile() {
		return updateConfigFile;
	}
    
    public String getNewPassword() {
		return newPassword;
	}

	private void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	private int getStatusCode() {
		return statusCode;
	}

	private void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

    private static boolean isValidStatus (String status) 
    {
        String tempStatus = "";
        char digit = '\u0000';
        int i = 0;
        
        tempStatus = status.substring(1);
        for (i=0; i < tempStatus.length(); i++) 
        {
            digit = tempStatus.charAt(i);
            if (!Character.isDigit(digit)) 
            {
                return false;
            }
        }
        return true;
    }
    
    public String resetPassword (Configuration configuration, String user) throws QRXSException 
    {
        int status = EQRSConst.ERROR_GENERIC;
        String errorMsg = "";
        String newPassword = "";
        String errorStatusMsg = "An error has occured.";
        
        if (configuration == null) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                            "Configuration not provided", 
                            EQRSConst.ERROR_CONFIG_READ);
        }
         
        HttpClient httpClient = new HttpClient();
        if (configuration.proxyHostName != null && configuration.proxyPort != null)
        {
            setProxyInfo(httpClient, configuration);
        }
        
        MultipartPostMethod postMethod = new MultipartPostMethod (configuration.inputURL);
        postMethod.setDoAuthentication (true);
        setAuthentication (configuration, postMethod);
        postMethod.setRequestHeader (
                        "selection",
                        "resetpassword");
        postMethod.setRequestHeader (
                        "selection_user",
                        user);
        try 
        {
            httpClient.executeMethod (postMethod);
            checkHTTPStatus (postMethod);
           
            try
            {
                status = Integer.parseInt(postMethod.getResponseHeader (
                            "status").getValue());
                errorMsg = postMethod.getResponseHeader (
                        "password_error").getValue();
                Header msgHdr = postMethod.getResponseHeader (
                        "statusMessage");
                if (status == EQRSConst.STATUS_PASSWORD_CHANGE_FAILED)
                {
                	status = EQRSConst.ERROR_PASSWORD_RESET;
                }
                if (msgHdr != null) 
                {
                    errorStatusMsg = msgHdr.getValue();
                } else 
                {
                    errorStatusMsg = "Error resetting the password";
                }
                if (status == EQRSConst.OK)
                {
                    newPassword = postMethod.getResponseHeader (
                        "new_password").getValue();
                    setNewPassword(newPassword);
                }
                if (!errorMsg.equals(""))
                 {
                    errorMsg = errorMsg.replace("~", System.getProperty("line.separator")) ;
                    errorMsg = "Error code: " + errorMsg;
                 }
                setStatusMessage(errorMsg);
            } catch (Exception e) 
            {
                throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_SERVER_UNSPECIFIED)), 
                        "The server did not respond with all required data", 
                        EQRSConst.ERROR_SERVER_UNSPECIFIED);
            }
            
            if (status != EQRSConst.OK)
            {
                if (!getStatusMessage().equals(""))
                 {
                    System.out.println(getStatusMessage());
                 } 
	           throw new QRXSException (errorStatusMsg + System.getProperty("line.separator") + getStatusMessage(), "", status);
            }
            
        } catch (QRXSException e) 
        {
            if (isValidStatus(e.getCode())) 
            {
                status = Integer.parseInt(e.getCode().substring(1));
            }
            throw e;
        } catch (HttpException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                            MessageFormat.format
                                ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                                EQRSConst.ERROR_OPEN_SOCKET);
        } catch (IOException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                        MessageFormat.format
                            ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                            EQRSConst.ERROR_OPEN_SOCKET);
        }
        finally 
        {
            postMethod.releaseConnection();
        }
        
        setStatusCode(status);
        return QrxsUtilities.formatStatusCode (status);
    }
    
    public String changePassword (Configuration configuration, 
    		String password, String configFilename, boolean updateConfigFile) throws QRXSException 
    {
        int status = EQRSConst.ERROR_GENERIC;
        String errorMsg = "";
        String errorStatusMsg = "An error has occured.";
        
        if (configuration == null) 
        {
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_CONFIG_READ)), 
                            "Configuration not provided", 
                            EQRSConst.ERROR_CONFIG_READ);
        }
        
        HttpClient httpClient = new HttpClient();
        if (configuration.proxyHostName != null && configuration.proxyPort != null)
        {
            setProxyInfo(httpClient, configuration);
        }
       
        MultipartPostMethod postMethod = new MultipartPostMethod (configuration.inputURL);
        postMethod.setDoAuthentication (true);
        setAuthentication (configuration, postMethod);
        postMethod.setRequestHeader (
                        "selection",
                        "changepassword");
        postMethod.setRequestHeader (
                        "selection_password",
                        password);
        try 
        {
            httpClient.executeMethod (postMethod);
            checkHTTPStatus (postMethod);
           
            try
            {
                status = Integer.parseInt(postMethod.getResponseHeader (
                            "status").getValue());
                Header msgHdr = postMethod.getResponseHeader (
                        "statusMessage");
                if (status == EQRSConst.STATUS_PASSWORD_CHANGE_FAILED)
                {
                	status = EQRSConst.ERROR_PASSWORD_CHANGE;
                }
                if (msgHdr != null) 
                {
                    errorStatusMsg = msgHdr.getValue();
                } else 
                {
                    errorStatusMsg = "Error changing the password";
                }
                if (postMethod.getResponseHeader (
                    "password_error") != null) {
                    errorMsg = postMethod.getResponseHeader (
                        "password_error")
                        .getValue();
                }
                if (!errorMsg.equals(""))
                 {
                    errorMsg = errorMsg.replace("~", System.getProperty("line.separator")) ;
                    errorMsg = "Error code: " + errorMsg;
                 }
                setStatusMessage(errorMsg);
                if (status == EQRSConst.OK && updateConfigFile)
                {
                    encode (configFilename, password);
                }

            } catch (Exception e) 
            {
                throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_SERVER_UNSPECIFIED)), 
                        "The server did not respond with all required data", 
                        EQRSConst.ERROR_SERVER_UNSPECIFIED);
            }
            
            if (status != EQRSConst.OK)
            {
                if (!getStatusMessage().equals(""))
                 {
                    System.out.println(getStatusMessage());
                 } 
	           throw new QRXSException (errorStatusMsg + System.getProperty("line.separator") + getStatusMessage(), "", status);
            }
            
        } catch (QRXSException e) 
        {
            if (isValidStatus(e.getCode())) 
            {
                status = Integer.parseInt(e.getCode().substring(1));
            }
            throw e;
        } catch (HttpException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                            MessageFormat.format
                                ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                                EQRSConst.ERROR_OPEN_SOCKET);
        } catch (IOException e) 
        {
            status = EQRSConst.ERROR_OPEN_SOCKET;
            throw new QRXSException (
                        StatusCodeReference.getValue(String.valueOf(EQRSConst.ERROR_OPEN_SOCKET)), 
                        MessageFormat.format
                            ("A problem occurred while connecting to the server: {0}", e.getMessage()),
                            EQRSConst.ERROR_OPEN_SOCKET);
        }
        finally 
        {
            postMethod.releaseConnection();
        }
        
        setStatusCode(status);
        return QrxsUtilities.formatStatusCode (status);
    }
    
    private void setProxyInfo(HttpClient httpClient, Configuration configuration)
    {
        httpClient.getHostConfiguration().setProxy (
            configuration.proxyHostName, 
            Integer.parseInt(configuration.proxyPort));
        if (configuration.proxyUser != null)
        {
            if (configuration.proxyDomain == null)
            {
                httpClient.getState().setProxyCredentials(
                    null, 
                    configuration.proxyHostName, 
                    new UsernamePasswordCredentials(
                        configuration.proxyUser,
                        configuration.proxyPassword));
            } else
            {
                httpClient.getState().setProxyCredentials(
                    null, 
                    configuration.proxyHostName,
                    new NTCredentials(
                        configuration.proxyUser,
                        configuration.proxyPassword,
                        configuration.proxyHostName,
                        configuration.proxyDomain));
            }
        }
    }
}
