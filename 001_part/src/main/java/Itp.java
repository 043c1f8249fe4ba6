import com.torverio.dalvenor.EQRSConst;
import com.torverio.dalvenor.ItpUtil;
import com.torverio.dalvenor.SimpleFilenameFilter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * Title:        Itp
 *
 * Description:  Performs all file transfers between the service organization
 *               system and NPDB-HIPDB.
 */
public final class Itp
{

  /** Name of the status file produced */
  private static final String STATUS_FILE = "itpstat.dat";

  /** Number of command-line arguments */
  private static final int NUM_ARGS = 1;

  /** Command-line argument for sending upload files */
  private static final String SEND_ARGS = "send";

  /** Command-line argument for receiving download response files */
  private static  final String RECEIVE_ARGS = "receive";

  /** System property variable used to get the current working directory */
  private static final String USER_DIR_PROPERTY = "user.dir";

  /** Parameter name for the host name of the Web site to which to connect */
  private static final String WEB_HOST_PARAM = "HostName";

  /** Parameter name for the port of the Web site to which to connect */
  private static final String WEB_PORT_PARAM = "Port";

  /** Parameter name for the Data Bank Id Number */
  private static final String DATA_BANK_ID_NBR_PARAM = "DataBankIdNbr";

  /** Parameter name for the User Id */
  private static final String DATA_BANK_USER_ID_PARAM = "UserId";

  /** Parameter name for the User Name */
  private static final String USER_NAME_PARAM = "UserName";

  /** Parameter name for the Download directory name */
  private static final String DOWNLOAD_DIR_PARAM = "DownloadDir";

  /** Parameter name for the Download List File name */
  private static final String DOWNLOAD_LIST_FILE_PARAM = "DownloadListFile";

  /** Parameter name for the Upload File name */
  private static final String UPLOAD_FILE_PARAM = "UploadFile";

  /** Parameter name for the Log File name */
  private static final String LOG_FILE_PARAM = "ItpLogFile";

  /** Parameter name for the temporary directory */
  private static final String TEMP_DIR_PARAM = "TempDir";

  /** Parameter name for the proxy host name */
  private static final String PROXY_HOST_PARAM = "ProxyHostName";

  /** Parameter name for the proxy port */
  private static final String PROXY_PORT_PARAM = "ProxyPort";

  /** Default value for the host name of the Web site to which to connect */
  private static final String WEB_HOST_DEFVAL = "www.npdb-hipdb.hrsa.gov";

  /** Default value for the port of the Web site to which to connect */
  private static final String WEB_PORT_DEFVAL = "443";

  /** Default value for the Log File name */
  private static final String LOG_FILE_DEFVAL = "itp.log";

  /** Default value for the Download List File name */
  private static final String DOWNLOAD_LIST_FILE_DEFVAL = "download.lst";

  /** String that identifies the line with the status code */
  private static final String STATUS_CODE_LINE = "StatusCode=";

  /** String that identifies the line with the integration status */
  private static final String OVERALL_STATUS_LINE =
    "Overall status        = ";

  /** Integration status */
  private static final String DONE_STATUS = "Done";

  /** Integration status */
  private static final String NOT_DONE_STATUS = "Not Done";

  /** Program lock file name */
  private static final String PRGM_LOCK_FILE = "itplock";

  /** Initial size of arrayList vector */
  private static final int VECTOR_INITIAL_SIZE = 5;

  /** Filter for listing ICD MSG files */
  private static final String MSG_FILE_FILTER = "msg*.csm";

  /** Pattern for the names of the ICD MSG files */
  private static final String MSG_FILES = "msg00000.csm";

  /** Start position of the number part in the filename */
  private static final int NBR_START = 3;

  /** Length of the number part in the filename */
  private static final int NBR_LENGTH = 5;

  /** Period character */
  private static final char DOT_CHAR = '.';

  //--- Instance Variables

  /** Host name of the Web site to which to connect */
  private String webHost;

  /** Port of the Web site to which to connect */
  private int webPort;

  /** Data Bank Id Number */
  private String dataBankIdNbr;

  /** User Id */
  private String userid;

  /** Password */
  private String password;

  /** User Name */
  private String userName;

  /** Download directory name */
  private String downloadDir;

  /** Download List File name */
  private String downloadListFile;

  /** Upload File name */
  private String uploadFile;

  /** Log File name */
  private String logFile;

  /** Temporary directory */
  private String tempDir;

  /** Name of the proxy host. */
  private String proxyHost;

  /** Port of the proxy host. */
  private int proxyPort;

  /** Type of client sending and receiving files */
  private String typeOfClient;

  /** Log File Writer */
  private PrintWriter logFileWriter;

  /** File name of the file downloaded from the server */
  private String downloadFileName;

  /** Number of ICD files downloaded from the server */
  private int nbrIcdFiles;

  /**
   * Creates an ITP object.
   *
   */
  Itp()
  {
  } // end Itp constructor

  /**
   * Main entry point for the program.  Determines if it is sending the
   * Upload File or receiving the Download Response File.
   *
   * @param args
   *        will contain the parameter 'send' or 'receive'
   */
  public static void main(String[] args)
  {
    int statusCode = 0;

    //--- Check if another instance of ITP is running, only one instance
    //    can be run at a time
    File prgmLockFile = new File(PRGM_LOCK_FILE);
    // The lock is a plain file in the working directory, removed only in main's finally block. If
    // the process ends before that block runs, the file stays and every later run stops here until
    // the file is deleted by hand.
    if (prgmLockFile.isFile()) {
      System.out.println("ITP program already running.  " +
        "Two instances of the program can not be running " +
        "at the same time.");
      // Returns before the status file is written, so itpstat.dat still holds the previous run's
      // result, and the lock stays with the running instance.
      return;
    } else
      try {
        if (!prgmLockFile.createNewFile())
          throw new IOException(PRGM_LOCK_FILE + " already exists");
      } catch (IOException e) {
        System.out.println("Error creating lock file " + PRGM_LOCK_FILE);
        e.printStackTrace();
        return;
    }

    //--- Set properties for Apache Commons Http
    System.setProperty("org.apache.commons.logging.Log",
      "org.apache.commons.logging.impl.SimpleLog");
    // Set before any HttpClient is created, because commons-logging picks its implementation and
    // levels when the first logger is made. The last property limits HttpClient's own logging to
    // errors.
    System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
      "true");
    System.setProperty(
      "org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient",
      "error");

    // Created before the try so the finally block can always format and write the status.
    Itp itp = new Itp();

    try {
      if (args.length < NUM_ARGS) {
        System.out.println("Usage for Sending: java Itp " + SEND_ARGS);
        System.out.println("Usage for Receiving: java Itp " + RECEIVE_ARGS);
        statusCode = EQRSConst.ERROR_USAGE;
      } else if (args[0].equals(SEND_ARGS) || args[0].equals(RECEIVE_ARGS)) {
        // The ini file is read first because it names the log file. Until openLogFile succeeds,
        // logFileWriter is null, so errors go only to stdout and writeLog must not be called.
        if (!itp.loadIniFile()) {
          System.out.println("Error reading from itp.ini file");
          statusCode = EQRSConst.ERROR_CONFIG_READ;
        } else if (!itp.openLogFile()) {
          System.out.println("Error opening log file: " + itp.logFile);
          statusCode = EQRSConst.ERROR_LOGFILE;
        } else {
          try {
            if (!itp.verifyParams()) {
              itp.writeLog("Error verifying parameters in file itp.ini");
              statusCode = EQRSConst.ERROR_VERIFY_CONFIG;
            } else {
              if (args[0].equals(SEND_ARGS)) {
                statusCode = itp.send();
              } else {
                statusCode = itp.receive();
              }
            }
          } catch (Exception e) {
            e.printStackTrace(itp.logFileWriter);
            statusCode = EQRSConst.ERROR_GENERIC;
          } finally {
            // Closed before the outer finally block runs writeStatus.
            itp.closeLogFile();
          }
        }
      } else {
        System.out.println("Usage for Sending: java Itp " + SEND_ARGS);
        System.out.println("Usage for Receiving: java Itp " + RECEIVE_ARGS);
        statusCode = EQRSConst.ERROR_USAGE;
      }
    } catch (Exception e) {
      e.printStackTrace();
      statusCode = EQRSConst.ERROR_GENERIC;
    } finally {
      // Runs on every path once the lock is held, so itpstat.dat always reflects this run and the
      // lock file is removed.
      String statusCodeStr = itp.formatStatusCode(statusCode);
      System.out.println("Status Code: " + statusCodeStr);
      itp.writeStatus(statusCodeStr);
      //--- Delete program lock file
      prgmLockFile.delete();
    }
    // The exit code is the negative status. Unix-like systems see it modulo 256, so -22 arrives as
    // 234.
    System.exit(statusCode);
  } // end main

  /**
   * Read the ITP initialization file and initialize the instance variables.
   *
   * @return
   *        a flag indicating the success of the method
   */
  private boolean loadIniFile()
  {
    boolean methodStatus = true;
    Properties iniParams = new Properties();
    FileInputStream iniFile = null;

    try { // read through the init file and load the values for the parameters
      // Read from the current working directory, like the lock and status files.
      iniFile = new FileInputStream("itp.ini");
      iniParams.load(iniFile);

      webHost = getParamValueStr(iniParams, WEB_HOST_PARAM,
        WEB_HOST_DEFVAL);

      // getParamValueInt throws NumberFormatException for a non-numeric port, and loadIniFile does
      // not catch it. main then reports -21 instead of -23.
      webPort = getParamValueInt(iniParams, WEB_PORT_PARAM,
        WEB_PORT_DEFVAL);

      // The defaults, "" and 0, mean no proxy (see getHttpClient).
      proxyHost = getParamValueStr(iniParams, PROXY_HOST_PARAM, "");

      proxyPort = getParamValueInt(iniParams, PROXY_PORT_PARAM, "0");

      // Read without a default, so a missing key leaves the field null. verifyParams,
      // verifyUploadFile and verifyDownloadDir test for that.
      dataBankIdNbr = iniParams.getProperty(DATA_BANK_ID_NBR_PARAM);

      userid = iniParams.getProperty(DATA_BANK_USER_ID_PARAM);

      password = iniParams.getProperty("Password");

      downloadDir = iniParams.getProperty(DOWNLOAD_DIR_PARAM);

      downloadListFile = getParamValueStr(iniParams,
        DOWNLOAD_LIST_FILE_PARAM, DOWNLOAD_LIST_FILE_DEFVAL);

      uploadFile = iniParams.getProperty(UPLOAD_FILE_PARAM);

      logFile = getParamValueStr(iniParams, LOG_FILE_PARAM,
        LOG_FILE_DEFVAL);

      // TempDir falls back to the working directory, so tempDir is never null.
      tempDir = getParamValueStr(iniParams, TEMP_DIR_PARAM,
        System.getProperty(USER_DIR_PROPERTY));

      userName = iniParams.getProperty(USER_NAME_PARAM);

    } catch (IOException e) {
      e.printStackTrace();
      methodStatus = false;
    } finally { // close the Itp ini file
      try {
        if (iniFile != null) {
          iniFile.close();
        }
      } catch (IOException e) { }
    }
    return methodStatus;
  } // end loadIniFile

  /**
   * Gets a string parameter value from the parameter properties.  Returns
   * default value when parameter is not in list or when parameter is blank.
   *
   * @param iniParams
   *        parameter properties list containing the parameter
   * @param paramName
   *        name of the parameter
   * @param paramDefault
   *        default value of the parameter
   * @return
   *        value of the parameter
   */
  private String getParamValueStr(Properties iniParams, String paramName,
    String paramDefault)
  {
    String tempValue = iniParams.getProperty(paramName, paramDefault);
    return tempValue.equals("") ? paramDefault : tempValue;
  } // end getParamValueStr

  /**
   * Gets an integer parameter value from the parameter properties.  Returns
   * default value when parameter is not in list or when parameter is blank.
   *
   * @param iniParams
   *        parameter properties list containing the parameter
   * @param paramName
   *        name of the parameter
   * @param paramDefault
   *        default value of the parameter
   * @return
   *        value of the parameter
   */
  private int getParamValueInt(Properties iniParams, String paramName,
    String paramDefault)
  {
    String tempValue = iniParams.getProperty(paramName, paramDefault);
    // Properties.load keeps trailing blanks in a value, so "Port=443 " makes parseInt fail.
    return Integer.parseInt(
      tempValue.equals("") ? paramDefault : tempValue);
  } // end getParamValueInt

  /**
   * Opens the log file for writing.
   *
   * @return
   *        the status of the task
   */
  private boolean openLogFile()
  {
    boolean methodStatus = true;
    try {
      // Opened in append mode, so the log keeps entries from earlier runs.
      logFileWriter = new PrintWriter(
        new FileOutputStream(logFile, true));
    } catch (IOException e) {
      e.printStackTrace();
      methodStatus = false;
    }
    return methodStatus;
  } // end openLogFile

  /**
   * Verify values of parameters read from file itp.ini
   * @return
   *         Returns the value of the method.  Returns true if the initial
   *         values of the parameters are valid; otherwise, does a logging
   *         of the error and returns a false value.
   */
  private boolean verifyParams()
  {
    boolean methodStatus = true;

    if (dataBankIdNbr == null) {
      writeLog("Data Bank Id Number not set in itp.ini");
      methodStatus = false;
    }

    if (userid == null) {
      writeLog("User Id not set in itp.ini");
      methodStatus = false;
    }

    if (password == null) {
      writeLog("Password not set in itp.ini");
      methodStatus = false;
    }

    // Split and move both write into tempDir, so it must already exist as a directory.
    File tempFile = new File(tempDir);
    if (!tempFile.isDirectory()) {
      writeLog("Invalid temporary directory set in itp.ini");
      methodStatus = false;
    }

    return methodStatus;
  } // end verifyParams

  /**
   * Formats the status code into a two digit status code. Returns C00 if
   * error code is a success; otherwise, returns the proper Cnn error code
   *
   * @param statusCode
   *      the status error code
   * @return
   *      the status code string
   */
  private String formatStatusCode(int statusCode)
  {
    // Drops the sign and keeps exactly two digits: 0 gives "C00", -5 gives "C05", and -123 would
    // give "C23".
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMinimumIntegerDigits(2);
    nf.setMaximumIntegerDigits(2);
    return "C" + nf.format(Math.abs(statusCode));
  } // end formatStatusCode

  /**
   * Writes status to a status file.
   *
   * @param statusCode
   *        the status of the method
   */
  private void writeStatus(String statusCode)
  {
    PrintWriter statusWriter = null;

    try {
      // The status file is overwritten on every run.
      statusWriter = new PrintWriter(
        new FileOutputStream(STATUS_FILE));
      // Only "C00" is reported as Done. Every other code, including a positive one from the
      // server, is Not Done.
      statusWriter.println(OVERALL_STATUS_LINE +
        ((statusCode.equals("C00")) ? DONE_STATUS : NOT_DONE_STATUS));
      // Uses print rather than println, so the file ends without a line break.
      statusWriter.print(STATUS_CODE_LINE + statusCode);
    } catch (IOException e) {
      e.printStackTrace(logFileWriter);
      writeLog("Error writing status to status file");
    } finally {
      if (statusWriter != null) {
        statusWriter.close();
      }
    }
  } // end writeStatus

  /**
   * Writes a log message to a text file with timestamp preceeding the
   * log message. Also writes the messge to stdout.
   *
   * @param logMsg
   *        log message to write
   */
  private void writeLog(String logMsg)
  {
    Date currDate = new Date();
    SimpleDateFormat dateFormatter = new SimpleDateFormat(
      "MMM dd, yyyy HH:mm:ss");
    logFileWriter.println(dateFormatter.format(currDate) +
      "  Itp: " + logMsg);
    // Flushed after each message so the log is complete even when main ends with System.exit.
    logFileWriter.flush();
    System.out.println(logMsg);
    System.out.flush();
  } // end writeLog

  /**
   * Closes the log flie.
   *
   */
  private void closeLogFile()
  {
    logFileWriter.close();
  } // end closeLogFile

  /**
   * Connects to server, authenticates the client, uploads
   * the input file(s), and handles errors during the process.
   *
   * @return
   *        the status code of the method
   */
  private int send()
  {
    int statusCode = 0;
    List uploadFileNames;

    System.out.println("Sending ICD Input File(s)");
    // Verify that the upload file exists and is valid
    if ((uploadFileNames = verifyUploadFile()) == null) {
      writeLog("Error verifying upload file");
      statusCode = EQRSConst.ERROR_UPLOAD_FILE;
    } else {// Upload input files
      statusCode = sendIcdFiles(uploadFileNames);
    }
    return statusCode;
  } // end send

  /**
   * Send ICD input files to the server.
   *
   * @param uploadFileNames
   *        vector containing the names of the input files to be uploaded
   * @return
   *        status code
   */
  private int sendIcdFiles(List uploadFileNames)
  {
    int statusCode = 0;
    int nbrFiles;
    int nbrFilesSent;
    FilePart[] uploadFileParts;

    nbrFiles = uploadFileNames.size();
    try {
      HttpClient httpClient = getHttpClient();

      MultipartPostMethod postMethod = new MultipartPostMethod(
        "https://" + webHost +
        ":" + webPort +
        "/icd/servlet/IcdInputServlet");

      // Set the headers
      postMethod.addRequestHeader("Icd-dbid",
        dataBankIdNbr);
      postMethod.addRequestHeader("Icd-userid",
        userid);
      postMethod.addRequestHeader("Icd-password",
        password);
      if (userName != null) {
        int userNameLength = userName.length();
        // Names are cut to their first 50 characters, so a 62-character name sends characters 0 to
        // 49.
        if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
          userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
        postMethod.addRequestHeader("Icd-uname",
          userName.substring(0, userNameLength));
      }
      // Tells the server how many FILE parts follow.
      postMethod.addRequestHeader("Icd-files",
        String.valueOf(nbrFiles));

      // Add the input file parts
      File[] uploadFiles = new File[nbrFiles];
      uploadFileParts = new FilePart[nbrFiles];
      for (int index = 0; index < nbrFiles; index++) {
        uploadFiles[index] = new File((String)uploadFileNames.get(index));
        // Every part uses the field name "FILE", in the order of the upload list.
        uploadFileParts[index] =
          new FilePart("FILE", uploadFiles[index]);
        postMethod.addPart(uploadFileParts[index]);
      }

      // Execute the post method
      httpClient.executeMethod(postMethod);

      statusCode = getResponse(postMethod);
      if (statusCode == 0) {
        Header headerItem = postMethod.getResponseHeader(
          "Icd-files");
        // The server's own Icd-files header says how many parts it received. A mismatch gives -53
        // even when the server reported status 0. A non-numeric value throws and also ends as -53.
        nbrFilesSent = Integer.parseInt(headerItem.getValue());
        if (nbrFilesSent == nbrFiles) {
          System.out.println("Number of files sent: " + nbrFilesSent);
        } else {
          ItpUtil.writeLog(logFileWriter,
            "SendIcdFiles: " +
            "Error - " + nbrFiles + " files were sent but only " +
            nbrFilesSent + " were received by the server");
          statusCode = -53;
        }
      }

      postMethod.releaseConnection();
    } catch (Exception e) {
      e.printStackTrace(logFileWriter);
      ItpUtil.writeLog(logFileWriter, "UploadFiles: " +
        "Error sending files");
      statusCode = -53;
    }

    return statusCode;
  } // end sendIcdFiles

  /**
   * Verify that the upload file exists and read the names of the
   * input files.
   *
   * @return
   *         returns a vector containing the input file names
   */
  private List verifyUploadFile()
  {
    BufferedReader uploadFileReader;
    StringTokenizer uploadInfoTokens;
    String lineInput;
    String singleFileName;
    File checkFile;
    List fileNames;

    if (uploadFile == null) {
      writeLog("Parameter " + UPLOAD_FILE_PARAM + " is not in itp.ini");
      return null;
    }
    if (uploadFile.equals("")) {
      writeLog("Parameter " + UPLOAD_FILE_PARAM + " not set in itp.ini");
      return null;
    }

    try {
      uploadFileReader = new BufferedReader(new FileReader(uploadFile));
    } catch (FileNotFoundException e) {
      e.printStackTrace(logFileWriter);
      writeLog("Unable to open Upload File: " + uploadFile);
      return null;
    }

    try {
      fileNames = new ArrayList(VECTOR_INITIAL_SIZE);
      while ((lineInput = uploadFileReader.readLine()) != null) {
        // Only the first whitespace-separated token on a line is the path. The rest of the line is
        // ignored, blank lines are skipped, and a path listed twice is uploaded twice.
        uploadInfoTokens = new StringTokenizer(lineInput);
        if (uploadInfoTokens.hasMoreTokens()) {
          singleFileName = uploadInfoTokens.nextToken();
          checkFile = new File(singleFileName);
          if (!checkFile.isFile()) {
            writeLog("ICD Input File not found: " + singleFileName);
            // One missing file aborts the whole upload before any connection is made. The finally
            // block still closes the reader.
            return null;
          } else {
            fileNames.add(singleFileName);
          }
        }
      }
    } catch (IOException e) {
      writeLog("Error reading Upload File: " + uploadFile);
      e.printStackTrace(logFileWriter);
      return null;
    } finally {
      try {
        uploadFileReader.close();
      } catch (IOException e) { }
    }

    // Reached when the list holds only blank lines.
    if (fileNames.isEmpty()) {
      writeLog("Upload File empty: " + uploadFile);
      return null;
    }

    return fileNames;
  } // end verifyUploadFile

  /**
   * Attempts to receive ICD responses from the server, downloads
   * the response file(s), and handle errors during the process.
   *
   * @return
   *        status code
   */
  private int receive()
  {
    int statusCode = 0;

    System.out.println("Downloading ICD Response File(s)");
    // Verify the download directory
    if (!verifyDownloadDir()) {
      writeLog("Error verifying download directory");
      statusCode = EQRSConst.ERROR_DOWNLOAD_DIR;
    } else { // Download response files
      statusCode = download();
    }
    return statusCode;
  } // end receive

  /**
   * Verifies the Download Directory.
   *
   * @return
   *        a flag indicating if the download directory is valid
   */
  private boolean verifyDownloadDir()
  {
    boolean methodStatus = true;
    File downloadDirName;

    if (downloadDir == null) {
      writeLog("Parameter " + DOWNLOAD_DIR_PARAM +
        " not in file itp.ini");
      methodStatus = false;
    } else if (downloadDir.equals("")) {
      writeLog("Parameter " + DOWNLOAD_DIR_PARAM +
        " not set in file itp.ini");
      methodStatus = false;
    } else {
      downloadDirName = new File(downloadDir);
      if (!downloadDirName.isDirectory()) {
        writeLog("Invalid download directory in file itp.ini");
        methodStatus =  false;
      }
    }

    return methodStatus;
  } // end verifyDownloadDir

  /**
   * Connects to server and downloads ICD responses.
   *
   * @return
   *        status code
   */
  private int download()
  {
    int statusCode = 0;
    List tempFileList;
    List movedFileList;

    // Removed before downloading, so a failed or empty run leaves no list naming files from an
    // earlier run.
    File listFile = new File(downloadListFile);
    if (listFile.exists()) {
      listFile.delete();
    }

    // Download and verify files from the server
    statusCode = downloadFiles();
    if (statusCode == 0) { // Move downloaded files to download dir
      if (nbrIcdFiles > 0) {
        tempFileList = new ArrayList();
        if ((statusCode = splitFiles(tempFileList)) != 0) {
          ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
            "Error spliting file");
        }
        // The combined response file is deleted whether or not the split worked.
        if (!(new File(downloadFileName)).delete()) {
          ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
            "Unable to delete downloaded file " + downloadFileName);
        }
        if (statusCode == 0) {
          // The number of parts in the body must equal the Icd-files header.
          // sendDownloadVerification relies on this when it indexes the list up to nbrIcdFiles.
          if (nbrIcdFiles == tempFileList.size()) {
            movedFileList = new ArrayList();
            statusCode = moveIcdFiles(tempFileList, movedFileList);
            if (statusCode == 0) {
              statusCode = sendDownloadVerification(tempFileList);
            }
            // Create the Download List file
            if (statusCode >= 0) {
              createDownloadListFile(downloadDir, movedFileList);
            } else {
              deleteFiles(downloadDir, movedFileList);
              deleteFiles(tempDir, tempFileList);
            }
          } else {
            ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
              "Number files downloaded does not match the number of files sent");
            statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
          }
        }
      } else {
        ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
          "No ICD response files to download");
      }
    } else {
      ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
        "Error downloading ICD response files");
    }
    return statusCode;
  } // end download

  /**
   * Download files from the server.
   *
   * @return
   *        status code
   */
  private int downloadFiles()
  {
    int statusCode = 0;

    // Reset on each call, so the later move and verification loops use only this response's count.
    nbrIcdFiles = 0;

    try {
      HttpClient httpClient = getHttpClient();

      PostMethod postMethod = new PostMethod(
        "https://" + webHost +
        ":" + webPort +
        "/icd/servlet/IcdOutputServlet");

      // Set headers
      postMethod.addRequestHeader("Icd-dbid",
        dataBankIdNbr);
      postMethod.addRequestHeader("Icd-userid",
        userid);
      postMethod.addRequestHeader("Icd-password",
        password);
      if (userName != null) {
        int userNameLength = userName.length();
        if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
          userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
        postMethod.addRequestHeader("Icd-uname",
          userName.substring(0, userNameLength));
      }

      // Execute the post method
      httpClient.executeMethod(postMethod);

      statusCode = getResponse(postMethod);
      if (statusCode == 0) { // Get the file count
        Header headerItem = postMethod.getResponseHeader(
          "Icd-files");
        String tempValue = headerItem.getValue();
        if (tempValue != null) {
          nbrIcdFiles = Integer.parseInt(tempValue);
          // With a count of 0 the body is not read, and download only logs that there was nothing
          // to fetch.
          if (nbrIcdFiles > 0) {
            // Get the file from the response
            statusCode = getFile(postMethod);
          }
        }
      }
      postMethod.releaseConnection();
    } catch (Exception e) {
      e.printStackTrace(logFileWriter);
      statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
    }
    return statusCode;
  } // end downloadFiles

  /**
   * Creates a HttpClient object to be used for connecting to the web server.
   *
   * @return
   *       the HttpClient object
   */
  private HttpClient getHttpClient()
  {
    // Create a HttpClient and connect to the specified URL
    HttpClient httpClient = new HttpClient();

    // If the proxy host and port are set, then use those parameters
    if (proxyHost != "" && proxyPort != 0) {
      // A port of 0, the default, always leaves the client without a proxy.
      httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
    }

    return httpClient;
  } // end getHttpClient

  /**
   * Gets the file from the Web server.
   *
   * @param
   *      postMethod the HTTP post method object
   * @return
   *      returns the status code
   */
  private int getFile(HttpMethodBase postMethod)
  {
    int statusCode = 0;
    BufferedOutputStream outputStream = null;
    byte[] bufInput = new byte[2048];

    Date currDate = new Date();
    // The name is the time of day plus the day of the year, e.g. 14:05:09 on 1 February gives
    // "140509.032".
    SimpleDateFormat dateFormatter = new SimpleDateFormat("HHmmss.DDD");
    File inputFile = new File(tempDir, dateFormatter.format(currDate));
    // Remembered for splitFiles and for the later delete in download.
    downloadFileName = inputFile.getPath();

    try {
      InputStream inputStream = postMethod.getResponseBodyAsStream();
      outputStream = new BufferedOutputStream(
        new FileOutputStream(inputFile));
      int bytesRead;
      while ((bytesRead = inputStream.read(bufInput, 0,
        2048)) != EQRSConst.END_OF_STREAM) {
        outputStream.write(bufInput, 0, bytesRead);
      }
    } catch (IOException e) {
      ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
        "I/O Error downloading file");
      statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
    } finally {
      if (outputStream != null) {
        try {
          outputStream.close();
        } catch (IOException e) { }
      }
      if (inputFile != null) {
        // A partial file left by a failed read is removed so it is never split.
        if (statusCode < 0 && inputFile.exists()) {
          inputFile.delete();
        }
      }
    }
    return statusCode;
  } // end getFile

  /**
   * Handles the response from the Web server to the PostMethod.
   * Formats the exception if any, then returns the error code.
   *
   * @param postMethod
   *        the HTTP post method object
   * @return
   *        statusCode
   */
  private int getResponse(HttpMethodBase postMethod)
  {
    int statusCode = 0;

    String httpStatusCode = String.valueOf(postMethod.getStatusCode());
    // Any 2xx code passes on its first digit, e.g. 200 or 204. A 302 or 500 gives -51.
    if (httpStatusCode.charAt(0) == '2') {
      Header headerItem = postMethod.getResponseHeader(
        "Icd-status");
      String tempValue = (headerItem == null) ? null : headerItem.getValue();
      if (tempValue != null) {
        // The server's Icd-status header becomes the result. 0 is success, -2 and -3 become -25,
        // and every other value is returned unchanged, so -4 reaches main as "C04". A non-numeric
        // value throws NumberFormatException to the caller.
        statusCode = Integer.parseInt(tempValue);
        if (statusCode < 0) {
          switch (statusCode) {
          default:
            ItpUtil.writeLog(logFileWriter, "IcdTrnsfer: " +
              "ICD Error");
            break;
          case -1:
            ItpUtil.writeLog(logFileWriter, "IcdTransfer: " +
              "IO Error");
            break;
          case -4:
            ItpUtil.writeLog(logFileWriter, "IcdTransfer: " +
              "Data Base Access Error");
            break;
          case -3:
          case -2:
            ItpUtil.writeLog(logFileWriter, "IcdTransfer: " +
              "Invalid Data Bank Id Number, UserId and Password");
            statusCode = -25;
            break;
          }
        }
      } else {
        ItpUtil.writeLog(logFileWriter, "IcdTransfer: " +
          "Error getting Icd-status");
        statusCode = -52;
      }
    } else {
      ItpUtil.writeLog(logFileWriter, "IcdTransfer: " +
        "Http Error, Code - " + httpStatusCode);
      statusCode = -51;
    }
    return statusCode;
  } // end getResponse

  /**
   * Move ICD files from the temporary directory to the download directory.
   *
   * @param icdFileList
   *        contains a list of the ICD file names.
   * @param movedFileList
   *        contains a list of the ICD file names that will be returned.
   * @return
   *        status code
   */
  private int moveIcdFiles(List icdFileList, List movedFileList)
  {
    int statusCode = 0;
    File msgFileDir;
    String[] msgFileList;

    msgFileDir = new File(downloadDir);

    msgFileList = msgFileDir.list(new SimpleFilenameFilter(MSG_FILE_FILTER));
    int msgNbr;
    if (msgFileList.length > 0) {
      // Plain string sorting is correct only because the number is zero-padded to five digits, so
      // "msg00009.csm" sorts before "msg00010.csm" and the last entry holds the highest number.
      Arrays.sort(msgFileList);
      String lastMsgFile = msgFileList[msgFileList.length - 1];
      // Takes the digits between "msg" and the first dot, so "msg00042.csm" gives 42 and the next
      // file is numbered 43. A matching name whose middle part is not numeric throws
      // NumberFormatException, which nothing catches until main, so the run ends with -21.
      msgNbr = Integer.parseInt(
        lastMsgFile.substring(NBR_START, lastMsgFile.indexOf(DOT_CHAR)));
    } else {
      msgNbr = 0;
    }

    // Stops at the first failed move. The remaining files stay in tempDir until download's cleanup
    // removes them.
    for (int fileCount = 0;
      fileCount < nbrIcdFiles && statusCode == 0; fileCount++) {
      msgNbr++;
      String msgNbrStr = String.valueOf(msgNbr);
      StringBuffer newMsgFilename = new StringBuffer(MSG_FILES);
      // Right-aligns the number inside the five zero digits of MSG_FILES. For 43, "43" replaces
      // positions 6 to 8, giving "msg00043.csm".
      newMsgFilename.replace(NBR_START + (NBR_LENGTH - msgNbrStr.length()),
        NBR_START + NBR_LENGTH, msgNbrStr);
      File msgFile = new File(downloadDir, newMsgFilename.toString());
      statusCode = moveFile(new File(tempDir, (String)icdFileList.get(fileCount)),
        msgFile);
      // Added even when the move failed, so the rollback in download also removes a partly written
      // target.
      movedFileList.add(newMsgFilename.toString());
    }
    return statusCode;
  } // end moveIcdFiles

  /**
   * Move ICD file.
   *
   * @param inFile
   *        the name of the ICD input File
   * @param outFile
   *        the name of the ICD output File
   * @return
   *        the status code
   */
  private int moveFile(File inFile, File outFile)
  {
    int statusCode = 0;
    BufferedInputStream fileBufIn = null;
    int bytesRead;
    byte[] bufInput = new byte[2048];
    BufferedOutputStream fileBufOut;

    // Open the input and output files
    try {
      fileBufIn = new BufferedInputStream(
        new FileInputStream(inFile));
      fileBufOut = new BufferedOutputStream(
        new FileOutputStream(outFile));
    } catch (FileNotFoundException e) {
      e.printStackTrace(logFileWriter);
      ItpUtil.writeLog(logFileWriter,
        "DownloadIcdFiles: " +
        "Error opening file " + (fileBufIn == null ? inFile : outFile).getName());
      if (fileBufIn != null) {
        try {
          fileBufIn.close();
        } catch (IOException tempExcp) { }
      }
      return -55;
    } catch (IOException e) {
      e.printStackTrace(logFileWriter);
      ItpUtil.writeLog(logFileWriter,
        "DownloadIcdFiles: " +
        "Error opening file " + outFile.getName());
      try {
        fileBufIn.close();
      } catch (IOException tempExcp) { }
      return -55;
    }
    // Move input to output file
    try {
      while ((bytesRead = fileBufIn.read(bufInput, 0,
        2048)) != EQRSConst.END_OF_STREAM) {
        fileBufOut.write(bufInput, 0, bytesRead);
      }
    } catch (IOException e) {
      e.printStackTrace(logFileWriter);
      ItpUtil.writeLog(logFileWriter,
        "DownloadIcdFiles: " +
        "Error moving ICD response file " + inFile.getName());
      return -55;
    } finally { // Close the input and output files
      try {
        fileBufOut.close();
        fileBufIn.close();
      } catch (IOException tempExcp) { }
    }
    // The source is deleted only after a complete copy. A copy error returns -55 and leaves the
    // source in tempDir.
    inFile.delete();
    return statusCode;
  } // end moveFile

  /**
   * Creates the Download List File that will contain the names of the
   * files downloaded.  Replace the old Download List File if it exists.
   *
   * @param dirName
   *        the name of the diretory containing the files
   * @param tempFileList
   *        contains a list of the ICD file names.
   * @return
   *        a status flag indicating if the method is successful.
   */
  private boolean createDownloadListFile(String dirName, List tempFileList)
  {
    boolean methodStatus = true;

    int nbrFiles = tempFileList.size();
    PrintWriter listFileWriter;

    try {
      listFileWriter = new PrintWriter(
        new FileOutputStream(downloadListFile));
    } catch (IOException e) {
      ItpUtil.writeLog(logFileWriter,
        "DownloadIcdFiles: " +
        "Error opening file " + downloadListFile);
      return false;
    }

    for (int count = 0; count < nbrFiles; count++) {
      File tempFile = new File(dirName, (String)tempFileList.get(count));
      // Writes one absolute path per line, in message-number order. The file is overwritten, not
      // appended to.
      listFileWriter.println(tempFile.getAbsolutePath());
    }
    listFileWriter.close();
    return methodStatus;
  } // end createDownloadListFile

  /**
   * Connects to the Web server and sends the download verification response.
   *
   * @param icdFileList
   *        contains a list of the ICD file names.
   * @return
   *        statusCode
   */
  private int sendDownloadVerification(List icdFileList)
  {
    int statusCode = 0;

    System.out.println("Sending Download Verification");

    try {
      // Create a HttpClient and connect to the specified URL
      HttpClient httpClient = getHttpClient();

      PostMethod postMethod = new PostMethod(
        "https://" + webHost +
        ":" + webPort +
        "/icd/servlet/IcdOutputServlet");

      // Set the headers
      postMethod.addRequestHeader("Icd-dbid",
        dataBankIdNbr);
      postMethod.addRequestHeader("Icd-userid",
        userid);
      postMethod.addRequestHeader("Icd-password",
        password);
      if (userName != null) {
        int userNameLength = userName.length();
        if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
          userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
        postMethod.addRequestHeader("Icd-uname",
          userName.substring(0, userNameLength));
      }
      // Posts to the same servlet as downloadFiles. This request adds an Icd-status header of 0
      // and one FILE parameter per split file name.
      postMethod.addRequestHeader("Icd-status",
        String.valueOf(0));

      //Add the file names to the parameters
      int fileCount = 0;
      // nbrIcdFiles equals icdFileList.size() here, because download checks this before calling.
      for (fileCount = 0;fileCount < nbrIcdFiles; fileCount++) {
        postMethod.addParameter("FILE",
          (String)icdFileList.get(fileCount));
      }

      // Execute the post method
      httpClient.executeMethod(postMethod);

      statusCode = getResponse(postMethod);
      // Positive and negative statuses are both logged, but only a negative one makes download
      // delete the files.
      if (statusCode > 0) {
        ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
          "Error updating file download information to the database");
      } else if (statusCode < 0) {
        ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
          "Error download verification response");
      }
      postMethod.releaseConnection();
    } catch (Exception e) {
      e.printStackTrace(logFileWriter);
      ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: " +
        "Error download verification response");
      statusCode = EQRSConst.ERROR_GENERIC;
    }
    return statusCode;
  } // end sendDownloadVerification

  /**
   * Remove the downloaded files from the directory
   *
   * @param dirName
   *        the name of the diretory containing the files
   * @param tempFileList
   *        contains a list of the ICD file names to be removed.
   */
  private void deleteFiles(String dirName, List tempFileList)
  {
    int nbrFiles = tempFileList.size();
    for (int count = 0; count < nbrFiles; count++) {
      File tempFile = new File(dirName, (String)tempFileList.get(count));
      if (tempFile.exists()) {
        tempFile.delete();
      }
    }
  } // end deleteFiles

  /**
   * Splits the MIME(Multipurpose Internet Mail Extensions) file that contains
   * the ICD files into individual ICD files.
   *
   * @param icdFileList
   *        will contain a list of the ICD file names
   * @return
   *        returns the status code
   */
  private int splitFiles(List icdFileList)
  {
    int statusCode = 0;
    // Must match, byte for byte, the boundary the server writes into the response body. getBytes
    // uses the platform default charset.
    String boundry = "--DALVENOR987654321";
    FileInputStream downloadFileStream = null;
    FileOutputStream fileOutput = null;

    try {
      downloadFileStream = new FileInputStream(downloadFileName);
      MultipartStream multipartStream = new MultipartStream(
        downloadFileStream, boundry.getBytes());
      // With no opening boundary there are no parts, so the list stays empty and download reports
      // a count mismatch.
      boolean nextPart = multipartStream.skipPreamble();
      while(nextPart) {
        String header = multipartStream.readHeaders();
        // The file name is the text between the first quote after filename= and the next quote, so
        // filename="r1.dat" gives "r1.dat".
        int fileStartIndex = header.indexOf("filename=\"");
        fileStartIndex = header.indexOf("\"", fileStartIndex);
        fileStartIndex++;
        int fileEndIndex = header.indexOf("\"", fileStartIndex);
        String outFilename = header.substring(fileStartIndex, fileEndIndex);
        File outFile = new File(tempDir, outFilename);
        // This check runs before the part is listed or written. A part named "../x" aborts the
        // split with -54, and nothing is created outside tempDir.
        if (!isInsideDir(new File(tempDir), outFile)) {
          throw new IOException("Invalid file name in download: " +
            outFilename);
        }
        icdFileList.add(outFilename);
        fileOutput = new FileOutputStream(outFile);
        multipartStream.readBodyData(fileOutput);
        fileOutput.close();
        nextPart = multipartStream.readBoundary();
      }
    } catch (Exception e) {
      e.printStackTrace(logFileWriter);
      statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
    } finally {
      try {
        if (fileOutput != null)
          fileOutput.close();
        if (downloadFileStream != null)
          downloadFileStream.close();
      } catch (IOException e) { }
    }
    return statusCode;
  } // end splitFiles

  /**
   * Checks that a file lies directly or indirectly inside a directory.
   *
   * @param dir
   *        the directory
   * @param file
   *        the file to check
   * @return
   *        true if the file is inside the directory
   */
  private static boolean isInsideDir(File dir, File file) throws IOException
  {
    // Canonical paths resolve ".." segments and symbolic links before the prefix test.
    String dirPath = dir.getCanonicalPath();
    // The trailing separator stops a sibling with a longer name from passing: with dir "/tmp/a",
    // "/tmp/ab/x" does not start with "/tmp/a/". The directory itself also fails the test.
    if (!dirPath.endsWith(File.separator)) {
      dirPath = dirPath + File.separator;
    }
    return file.getCanonicalPath().startsWith(dirPath);
  } // end isInsideDir

} // end class Itp
