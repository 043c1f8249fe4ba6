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

public final class Itp {
	
	//Properties Constants
	private static final String STATUS_FILE = "itpstat.dat";
	private static final int NUM_ARGS = 1;
	private static final String SEND_ARGS = "send";
	private static final String RECEIVE_ARGS = "receive";
	private static final String USER_DIR_PROPERTY = "user.dir";
	private static final String WEB_HOST_PARAM = "HostName";
	private static final String WEB_PORT_PARAM = "Port";
	private static final String DATA_BANK_ID_NBR_PARAM = "DataBankIdNbr";
	private static final String USER_NAME_PARAM = "UserName";
	private static final String DOWNLOAD_DIR_PARAM = "DownloadDir";
	private static final String DOWNLOAD_LIST_FILE_PARAM = "DownloadListFile";
	private static final String UPLOAD_FILE_PARAM = "UploadFile";
	private static final String LOG_FILE_PARAM = "ItpLogFile";
	private static final String TEMP_DIR_PARAM =  "TempDir";
	private static final String PROXY_HOST_PARAM ="ProxyHostName";
	private static final String PROXY_PORT_PARAM = "ProxyPort";
	private static final String WEB_HOST_DEFVAL = "icd.npdb-hipdb.com";
	private static final String WEB_PORT_DEFVAL = "443";
	private static final String LOG_FILE_DEFVAL = "itp.log";
	private static final String DOWNLOAD_LIST_FILE_DEFVAL = "download.lst";
	
	private static final String STATUS_CODE_LINE = "StatusCode=";
	private static final String OVERALL_STATUS_LINE = "Overall status        = ";
	private static final String DONE_STATUS = "Done";
	private static final String NOT_DONE_STATUS = "Not Done";
	private static final String PRGM_LOCK_FILE = "itplock";
	
	private static final int VECTOR_INITIAL_SIZE = 5;
	private static final String MSG_FILE_FILTER = "msg*.csm";
	private static final String MSG_FILES = "msg00000.csm";
	private static final int NBR_START = 3;
	private static final int NBR_LENGTH = 5;
	private static final char DOT_CHAR = '.';
	
	private String webHost;
	private int webPort;
	private String dataBankIdNbr;
	private String password;
	private String userName;
	private String downloadDir;
	private String downloadListFile;
	private String uploadFile;
	private String logFile;
	private String tempDir;
	private String proxyHost;
	private int proxyPort;
	private String typeOfClient;
	private PrintWriter logFileWriter;
	private String downloadFileName;
	private int nbrIcdFiles;
	
	
	/**
	 * DEFAULT CONSTRUCTOR
	 *
	 */
	Itp(){
		
	}	
	
	//STATIC METHODS
	
	/**
	 * THIS METHOD IS THE CLASS STARTER
	 * ONLY A SINGLE INTANCE OF ITP CAN BE RUN AT ANY ONE TIME!
	 * 
	 */
	public static void main(String[] args){
		int statusCode = 0;
	    Itp itp;
	    File prgmLockFile = new File(PRGM_LOCK_FILE);

		//Only one instance of the Itp program can run at any one time
		if(prgmLockFile.isFile()){
			System.out.println("ITP program already running.  Two instances " + 
				               "of the program can not be running at the same time.");
			return;
		}

		//Create Lock File
		try{
			if(!prgmLockFile.createNewFile())
				throw new IOException(PRGM_LOCK_FILE + " already exists");
		} 
		catch(IOException e){
		    System.out.println("Error creating lock file " + PRGM_LOCK_FILE);
		    e.printStackTrace();
		    return;
		} //end try

		// Only log errors from the HttpClient
		System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.commons.httpclient","error");

		itp =  new Itp();
	
		try{
		    //Verify parameters at command line
		    if(args.length < NUM_ARGS){
		        System.out.println("Usage for Sending: java Itp send");
		        System.out.println("Usage for Receiving: java Itp receive");
		        statusCode = EQRSConst.ERROR_USAGE;
		    } 
		    else if ((!args[0].equals(SEND_ARGS)) && (!args[0].equals(RECEIVE_ARGS))){ 
		    	System.out.println("Usage for Sending: java Itp send");
		        System.out.println("Usage for Receiving: java Itp receive");
		        statusCode = EQRSConst.ERROR_USAGE;
		    }
		    else {	    	
			    //Load ini file
			    if( !itp.loadIniFile() ){
			        System.out.println("Error reading from itp.ini file");
			        statusCode = EQRSConst.ERROR_CONFIG_READ;
			    } 
			    else {			        
			        //Open Log File
			        if( !itp.openLogFile() ){
			            System.out.println("Error opening log file: " + itp.logFile);
			            statusCode = EQRSConst.ERROR_LOGFILE;
			        } 
			        else {
			            try{
				    		//Verify ini file parameters
				    		if( !itp.verifyParams() ){
				            	itp.writeLog("Error verifying parameters in file itp.ini");
				            	statusCode = EQRSConst.ERROR_VERIFY_CONFIG;
				    		} 
				    		else if (args[0].equals(SEND_ARGS)){
				        			statusCode = itp.send();
				    		} else{
				        		statusCode = itp.receive();
				    		}
			    		} catch (Exception e){
			            	e.printStackTrace(itp.logFileWriter);
			            	statusCode = EQRSConst.ERROR_GENERIC;
			    		} finally {
			    			//Close log file
				        	itp.closeLogFile();
			    		}
	    			}
			    }
		   }
		   } catch (Exception e){
		   	e.printStackTrace();
		   	statusCode = EQRSConst.ERROR_GENERIC;
		   }finally {
		 	/* Set Status Code *
		 	 ******************/
		 	System.out.println("Status Code: " + statusCode);
		 	itp.writeStatus(statusCode);
		 	prgmLockFile.delete();		    
		 }				
		
		System.exit(statusCode);
	}
	
	/******************* 
	 * INSTANCE METHODS
	 *******************/
	
	/**
	 * This method loads the properties file itp.ini.
	 * All the properties are read from itp.ini.
	 * If a parameter is missing a default is used.
	 * 
	 */
	private boolean loadIniFile(){
	    boolean methodStatus = true;
	    Properties iniParams = new Properties();
	    FileInputStream iniFile = null;
	    String iniFileName = "itp.ini";   
	    
	    try{
	        //Load ini file
	        iniFile = new FileInputStream(iniFileName);
	        iniParams.load(iniFile);
	        
	        //initialize instance members
	        webHost  = getParamValueStr(iniParams,WEB_HOST_PARAM,WEB_HOST_DEFVAL);
	        webPort  = getParamValueInt(iniParams,WEB_PORT_PARAM,WEB_PORT_DEFVAL);
	        proxyHost = getParamValueStr(iniParams, PROXY_HOST_PARAM, "");
	        proxyPort = getParamValueInt(iniParams, PROXY_PORT_PARAM,"0");
	        dataBankIdNbr = iniParams.getProperty(DATA_BANK_ID_NBR_PARAM);
	      
	        //Decode Password
	        String tempPassword = iniParams.getProperty("Password");	        
	        password = (tempPassword != null) ? 
	    			  ItpUtil.decode(tempPassword, "PASSWORD_DECODE_KEY_PLACEHOLDER") : 
	    			  null;
	        
	        downloadDir = iniParams.getProperty(DOWNLOAD_DIR_PARAM);
	        downloadListFile = getParamValueStr(iniParams,DOWNLOAD_LIST_FILE_PARAM,DOWNLOAD_LIST_FILE_DEFVAL);
	        uploadFile = iniParams.getProperty(UPLOAD_FILE_PARAM);
	        logFile  = getParamValueStr(iniParams, LOG_FILE_PARAM,LOG_FILE_DEFVAL);
	        tempDir = getParamValueStr(iniParams, TEMP_DIR_PARAM, System.getProperty(USER_DIR_PROPERTY));
	        userName = iniParams.getProperty(USER_NAME_PARAM);
	        
	    }//end try
	    catch(IOException e){
     		e.printStackTrace();
     		methodStatus = false;
     	}finally{
     		if(iniFile != null){
     			try{
     				iniFile.close();
     			}catch(IOException e){
     				//Ignore
     			}
     		}
     	}//end finally
     	return methodStatus;	 
	}
	
	/**
	 * THIS METHOD RETURNS A STRING VALUE FOR A GIVEN PARAM NAME.
	 * 
	 * @param iniParams
	 * @param paramName
	 * @param paramDefault
	 */
	private String getParamValueStr(Properties iniParams, String paramName, String paramDefault){
		String tempValue = iniParams.getProperty(paramName,paramDefault);
		return tempValue.equals("") ? paramDefault : tempValue;
	}
	
	/**
	 * THIS METHOD RETURNS AN INTEGER VALUE FOR A GIVEN PARAM NAME.
	 * 
	 * @param iniParams
	 * @param paramName
	 * @param paramDefault
	 */
	private int getParamValueInt(Properties iniParams, String paramName, String paramDefault){
		String tempValue = iniParams.getProperty(paramName,paramDefault);
		return Integer.parseInt(tempValue.equals("") ? paramDefault : tempValue);
	}
	
	/**
	 * THIS METHOD OPENS THE LOG FILE.
	 * 
	 */
	private boolean openLogFile(){
        boolean methodStatus = true;
       
        try{
            logFileWriter = new PrintWriter(new FileOutputStream(logFile,true));
        } catch (IOException e){
            e.printStackTrace();
            methodStatus = false;
        }
       
        return methodStatus;
	 
	}
	
	/**
	 * THIS METHOD VERIFIES ALL THE PARAMETERS IN THE ITP.INI.
	 * IF A PARAMETER IS INVALID AN ERROR MESSAGE IS WRITTEN TO THE LOG FILE.
	 * 
	 */
	private boolean verifyParams(){
	
	    boolean methodStatus = true;
	    File tempFile;
	    
	    //Verify Data Bank Id Nbr
	    if(dataBankIdNbr == null){
	        writeLog("Data Bank Id Number not set in itp.ini");
	        methodStatus = false;
	    }
	 
	    //Verify Password
	    if( password == null ){
	        writeLog("Password not set in itp.ini");
	        methodStatus = false;
	    }
	     
	    //Verify temp directory
	    tempFile = new File(tempDir);
	    if( !tempFile.isDirectory() ){
	        writeLog("Invalid temporary directory set in itp.ini");
	        methodStatus = false;
	    }  
		
		return methodStatus; 
	}
	
	/**
	 * WRITES THE OVERALL STATUS AND THE STATUS CODE FOR THE TRANSMISSION TO A FILE.
	 * 
	 * @param statusCode
	 */
	private void writeStatus(int statusCode){
		PrintWriter statusWriter = null;
				
	  	try{
	        statusWriter = new PrintWriter( new FileOutputStream(STATUS_FILE) );
	        statusWriter.println(OVERALL_STATUS_LINE +
	                             ((statusCode < 0) ? NOT_DONE_STATUS : DONE_STATUS));
	        statusWriter.print(STATUS_CODE_LINE + statusCode);
	  	} catch(IOException e){
	      e.printStackTrace(logFileWriter);
	      writeLog("Error writing status to status file");
	  	} finally {
	      if(statusWriter != null){
	          statusWriter.close();
	      }      
	  	}
	}
	
	/**
	 * THIS METHOD WRITES A GIVEN MESSAGE TO THE LOG FILE.
	 * THE MESSAGE IS PREPENDED WITH A TIME AND DATE STAMP.
	 * 
	 * @param logMsg
	 */
	private void writeLog(String logMsg){		
	    Date currDate = new Date();
	    SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
	    
	    logFileWriter.println(dateFormatter.format(currDate) + 
	                          "  Itp: " + logMsg);
	    logFileWriter.flush();
	    
	    System.out.println(logMsg);
	    System.out.flush();
	}
	
	/**
	 * THIS METHOD CLOSES THE LOG FILE
	 * 
	 *
	 */
	private void closeLogFile(){
	    logFileWriter.close();
	}
	
	/**
	 * THIS METHOD IS CALLED TO SEND ICD INPUT FILE(S).
	 * 
	 * @return int status code
	 */
	private int send(){
		int statusCode = 0;
		List uploadFileNames;

		System.out.println("Sending ICD Input File(s)");

		/* Verify upload file */
		/**********************/
		if((uploadFileNames = verifyUploadFile()) == null) {
			writeLog("Error verifying upload file");
 			statusCode = EQRSConst.ERROR_UPLOAD_FILE;
 		} else /* Send ICD input file(s) */
  	  		   /*****************************/
  		{
   			statusCode = sendIcdFiles(uploadFileNames);
  		}//end else - Uploaded files are sent
   
  		return statusCode;
	} 
	
	/**
	 * 
	 * THIS METHOD VERIFIES THE UPLOAD FILE.
	 * THE FILES LISTED IN IT ARE NOT SENT HERE.
	 * THAT TAKES PLACE IN THE METHOD sendIcdFiles().
	 * 
	 * @return List upload file names
	 */
	private List verifyUploadFile(){
		BufferedReader uploadFileReader;
		List fileNames;
		File checkFile;
		StringTokenizer uploadInfoTokens;
		String s, singleFileName;

		/* Open upload file */
		if(uploadFile==null)
			{
				writeLog("Parameter UploadFile is not in itp.ini");
				return null;
			}
		if(uploadFile.equals(""))
			{
				writeLog("Parameter UploadFile not set in itp.ini");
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
			while ((s=uploadFileReader.readLine())!=null) {
				/* Verify name of files */
				uploadInfoTokens = new StringTokenizer(s);
				if(uploadInfoTokens.hasMoreTokens()){	
					singleFileName = uploadInfoTokens.nextToken();
					checkFile = new File(singleFileName);
					if (!checkFile.isFile()){
						writeLog("ICD Input File not found: "+ singleFileName);
						return null;
					}
			   		fileNames.add(singleFileName);
				} //end if
			} //end While

		} catch (IOException e) {
			writeLog("Error reading Upload File: " + uploadFile);
			e.printStackTrace(logFileWriter);
			return null;
		} finally {
			try{
				uploadFileReader.close();
			}
			catch (IOException tempExcp){
				
			}
		}
		
		if (fileNames.isEmpty()) {
			writeLog("Upload File empty: " + uploadFile);
			return null;
		}

 		return fileNames;
	} 
	
	/**
	 * THIS METHOD IS RESPONSIBLE FOR 
	 * SENDING THE ICD INPUT FILE(S).
	 * 
	 * @param uploadFileNames list of file names
	 * @return int status code
	 */
	private int sendIcdFiles(List uploadFileNames){

		int statusCode = 0;
	 	File[] uploadFiles;
	 	FilePart[] uploadFileParts;
	 	int nbrFiles=uploadFileNames.size();
	 	MultipartPostMethod postMethod = null;
	 	HttpClient httpClient;
	 	Header headerItem;
     	int nbrFilesSent;
 
	 	try {
	 
	   		httpClient = getHttpClient();

	   		// postMethod holds object to do HTTP POST
	   		postMethod = new MultipartPostMethod("https://" + 
	   											 webHost + 
	   											 ":" + 
	   											 webPort + 
	   											 "/" + 
	   											 "servlet" + 
	   											 "/" +
	   											 "IcdInputServlet");

    		// Add header information to postMethod
    		/*************************************/
    		postMethod.addRequestHeader("Icd-dbid", dataBankIdNbr);
    		postMethod.addRequestHeader("Icd-password", password);
    		if (userName != null) {	
    			int userNameLength = userName.length();
	 			if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
					userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
	 			postMethod.addRequestHeader("Icd-uname", userName.substring(0, userNameLength));
    		}

    		// Add upload file parts to postMethod to send
    		/*********************************************/
    		postMethod.addRequestHeader("Icd-files", String.valueOf(nbrFiles));
    		uploadFiles = new File[nbrFiles];
    		uploadFileParts = new FilePart[nbrFiles];
    		for(int index=0;index < nbrFiles; index++){
    			uploadFiles[index] = new File((String) uploadFileNames.get(index));
    			uploadFileParts[index] = new FilePart("FILE", uploadFiles[index]);
    			postMethod.addPart(uploadFileParts[index]);
     		}
    	
    		// Execute the POST method
    		/*************************/	
    		httpClient.executeMethod(postMethod);
    		statusCode = getResponse(postMethod);
    		if(statusCode == 0){
	   			headerItem = postMethod.getResponseHeader("Icd-files");
	   			nbrFilesSent = Integer.parseInt(headerItem.getValue());
     			if(nbrFilesSent == nbrFiles){
     			    System.out.println("Number of files sent: " + nbrFilesSent);
     		
     			} else {	
     				ItpUtil.writeLog(logFileWriter,
     								"SendIcdFiles: Error - " + nbrFiles + " files were sent but only " +
     								nbrFilesSent + " were received by the server");
     				statusCode = -53; 
     			}//end else
     		}//end if
      		
 		} catch (Exception e) {
 			ItpUtil.writeLog(logFileWriter,"UploadFiles: Error sending files");
     		statusCode = -53;
 		} finally {
 			if(postMethod != null)
 				postMethod.releaseConnection();
 		}
			
		return statusCode;
	} 
	
	/**
	 * THIS METHOD IS CALLED TO DOWNLOAD THE ICD RESPONSE FILE(S).
	 * 
	 */
	private int receive(){
		int statusCode = 0;

		System.out.println("Downloading ICD Response File(s)");

		/* Verify Download Directory */
		if (!verifyDownloadDir()) {
	 		writeLog("Error verifying download directory");
	 		statusCode = EQRSConst.ERROR_DOWNLOAD_DIR;
		} 
		else {/* Download ICD response file(s) */
			  /*******************************/
			statusCode = download();
		}//end else
	
		return(statusCode);
	}
	
	/**
	 * THIS METHOD VERIFIES THE DOWNLOAD DIRECTORY SPECIFIED IN ITP.INI.
	 * AN ERROR IS REPORTED IF NOT SPECIFIED, SPECIFIED BUT EMPTY OR VALID DIRECTORY DOES NOT EXIST.
	 * 
	 */
	private boolean verifyDownloadDir(){
		boolean methodStatus = true;
		File downloadDirName;

		if(downloadDir == null){
			writeLog("Parameter DownloadDir not in file itp.ini");
      		methodStatus = false;
    	} //end if
    	else if(downloadDir.equals("")){
    			writeLog("Parameter DownloadDir not set in file itp.ini");
    			methodStatus = false;
    	} //end else if
    	else{
    			downloadDirName = new File(downloadDir);
    			if (!downloadDirName.isDirectory()) {
 					writeLog("Invalid download directory in file itp.ini");
  					methodStatus = false;
 				} //end if
 			}//end else
 
 		return methodStatus;
	}
	
	/**
	 * THIS METHOD IS RESPONSIBLE DOWNLOADING THE ICD RESPONSE FILE(S).
	 * 
	 */
	private int download(){
 		int statusCode = 0;
 		File listFile;

 		/* Delete download list file */
 		/*****************************/
 	 	listFile = new File(downloadListFile);
 	 	if(listFile.exists()){
 			listFile.delete();
 	 	} // end if

 	 	/* download ICD files */
 	 	/**********************/
 	 	statusCode = downloadFiles();
 	 	if(statusCode == 0){
 	 		if(nbrIcdFiles > 0){
 	 			List icdFileList = new ArrayList();

 	 			/* Split the files into the temporary directory */	
 	 			/**************************************************/
 	 			if((statusCode = splitFiles(icdFileList)) != 0){
 	 				ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: Error spliting file");
 	 			} 	
 	 
 	 		    /* Delete downloaded file */
 	 		    /******************************/		
 	 			if(!(new File(downloadFileName)).delete()){
 	 				ItpUtil.writeLog(logFileWriter,
 	 						        "DownloadIcdFiles: Unable to delete downloaded file " +
 	 								 downloadFileName);	
 	 			}// end if
 	 		
 	 			if(statusCode == 0){
 	 				if(nbrIcdFiles == icdFileList.size()){
 	 					List movedFileList = new ArrayList();

 	 					/* move temporary files to the download directory */
 	 					/*************************************************/
 	 					statusCode = moveIcdFiles(icdFileList, movedFileList);
 		 					
 	 					/* Send download verification  */
 	 					/*************************************/
 	 					if(statusCode == 0)
 	 						statusCode = sendDownloadVerification(icdFileList);
 	 				
 	 			    	if(statusCode >=0)
 	 			    		createDownloadListFile(downloadDir, movedFileList);
 	 			    	else {
 	 			    		deleteFiles(downloadDir, movedFileList);	
 	 			    		deleteFiles(tempDir, icdFileList);
 	 			    	} // end if
 	 				}else{
 	 					ItpUtil.writeLog(logFileWriter,
 	 								"DownloadIcdFiles: Number files downloaded does not match the number of files sent");
 	 					statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
 	 				} //end else
 	 			} //end if 
 	 		} else {
 	 			ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: No ICD response files to download");
 	 		}//end else
 	 	} else {
 	 		ItpUtil.writeLog(logFileWriter,"DownloadIcdFiles: Error downloading ICD response files");
	 	} //end else
	 
  	 	return statusCode;
  	}
	
	/**
	 * THIS METHOD IS RESPONSIBLE FOR DOWNLOADING
	 * FILE(S) FROM THE ICD SERVER. THIS METHODS SENDS THE
	 * REQUEST TO THE SERVER AND RECEIVES THE DOWNLOADED FILE. 
	 * 
	 */
	private int downloadFiles(){
		int statusCode = 0;
		PostMethod postMethod = null;
		Header headerItem;
		String tempValue;
		HttpClient httpClient;
		
		nbrIcdFiles = 0;

		try{
			httpClient = getHttpClient();
			
    		// postMethod holds object to do HTTP POST
    		postMethod = new PostMethod("https://" +
    									webHost +
    									":" +
    									webPort + 
    									"/" +
    									"servlet" + 
    									"/" +
    									"IcdOutputServlet");

    		
    		// Add header information to postMethod
    		/*************************************/
    		postMethod.addRequestHeader("Icd-dbid", dataBankIdNbr);
    		postMethod.addRequestHeader("Icd-password", password);
    		postMethod.addRequestHeader("Icd-typeOfPwd", "NEW");
    		if (userName != null) {	
    			int userNameLength = userName.length();
	 			if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
					userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
	 			postMethod.addRequestHeader("Icd-uname", userName.substring(0, userNameLength));
    		}	
 
    		// Execute the POST method
    		/*************************/	
    		httpClient.executeMethod(postMethod);
    		statusCode = getResponse(postMethod);
    		if(statusCode == 0){
	   			headerItem = postMethod.getResponseHeader("Icd-files");
	   			tempValue = headerItem.getValue();
	   			if(tempValue != null){
	   				nbrIcdFiles = Integer.parseInt(tempValue);
	   				if(nbrIcdFiles > 0){	
	   					statusCode = getFile(postMethod);
	   				} //end if
	   			} //end if
    		}  //end if
		} catch (Exception e) {
			e.printStackTrace(logFileWriter);
	   	   	statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
     	} finally {
     		if(postMethod != null)
     			postMethod.releaseConnection();
     	} //end catch 
     	
     	return statusCode;
	}
	
	private HttpClient getHttpClient(){
		//create HttpClient
   		HttpClient httpClient = new HttpClient();
		
		//set proxy server parameters if valid values have
   		//been loaded from itp.ini.
		if(proxyHost != "" && proxyPort != 0)
			httpClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
		
		return httpClient;
	}
	
	/** 
	 * RETRIEVES THE FILE FROM THE (IcdOutputServlet) RESPONSE
	 * AND WRITES IT TO THE TEMPORARY DIRECTORY.
	 * 
	 */
	private int getFile(HttpMethodBase postMethod){
		int statusCode = 0;
		int numBytes;
		InputStream inputStream;
		BufferedOutputStream outputStream = null;
		byte bufInput[] = new byte[2048];
		File inputFile = null;
		SimpleDateFormat dateFormatter;
		Date currDate;
    	
		/* Write file to temporary directory */
		/*************************************/
		currDate = new Date();
		dateFormatter = new SimpleDateFormat("HHmmss.DDD");
		inputFile = new File(tempDir, dateFormatter.format(currDate));
		downloadFileName = inputFile.getPath();

		try{
			inputStream = postMethod.getResponseBodyAsStream();
     		outputStream = new BufferedOutputStream(new FileOutputStream(inputFile));
     		while((numBytes = inputStream.read(bufInput,0,2048))!=EQRSConst.END_OF_STREAM){
       			outputStream.write(bufInput, 0, numBytes);
     		} //end while
		} catch (IOException e) {
			ItpUtil.writeLog(logFileWriter, "DownloadIcdFiles: I/O Error downloading file");
       		statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
     	} finally {
       		if(outputStream != null){
         		try{
           			outputStream.close();
         		} catch(IOException e){
          	 
        		}
     		}
     		if (inputFile != null && statusCode < 0){
       			if (inputFile.exists()){
         			inputFile.delete();
       			}
     		}
     	}

		return statusCode;
			 
	}
	
	/**
	 * THIS METHOD IS EXECUTED AFTER THE HTTP POST EXECUTES A REQUEST.
	 * THE HTTP RESPONSE IS VERIFIED, AND AN ERROR IS SET IF NECESSARY.
	 * 
	 */
	private int getResponse(HttpMethodBase postMethod){

    	int statusCode = 0;
    	Header headerItem;
    	String tempValue;
    	String httpStatusCode;
    	
    	httpStatusCode = String.valueOf(postMethod.getStatusCode());
    	if (httpStatusCode.charAt(0) == '2') {
     		headerItem = postMethod.getResponseHeader("Icd-status");
     		tempValue = (headerItem == null) ? null : headerItem.getValue();
     		if(tempValue != null){
       			statusCode = Integer.parseInt(tempValue);
       			if(statusCode < 0){    		
         			switch(statusCode){
         				case -3: 
         				case -2: 
           					ItpUtil.writeLog(logFileWriter,"IcdTransfer: Invalid Data Bank Id Number and Password");
           					statusCode = -25;
         				break;

         				case -1: 
           					ItpUtil.writeLog(logFileWriter,"IcdTransfer: IO Error");
         				break;

         				case -4: 
           					ItpUtil.writeLog(logFileWriter,"IcdTransfer: Data Base Access Error");
         				break;

         				default: 
           					ItpUtil.writeLog(logFileWriter,"IcdTrnsfer: ICD Error");
         				break;
         			}
       			} //end if
     		} else {
       			ItpUtil.writeLog(logFileWriter,"IcdTransfer: Error getting Icd-status");
       			statusCode = -52;
     		}
    	} else {
     		ItpUtil.writeLog(logFileWriter,
                      		 "IcdTransfer: Http Error, Code - " + httpStatusCode);
     		statusCode = -51;
    	} //end if
   	 
    	return(statusCode);
 	} 	

	/**
	 * THIS METHOD MOVES EACH DOWNLOADED ICD RESPONSE FILE
	 * FROM THE TEMPORARY DIRECTORY TO THE DESTINATION DIRECTORY.
	 * 
	 * @param icdFileList list of file names to move
	 * @param movedFileList receives the names of the moved files
	 */
   	private int moveIcdFiles(List icdFileList, List movedFileList){
	    int statusCode = 0;
	    int msgNbr;
	    int fileCount = 0;
	    String msgFileList[];
	    String msgNbrStr;
	    String lastMsgFile;
	    StringBuffer newMsgFilename;
	    File msgFileDir;
	    File outFile;
	    	    
	    /* Find the last message file number number added */
	    /**************************************************/
	    msgFileDir = new File(downloadDir);
	    msgFileList = msgFileDir.list(new SimpleFilenameFilter(MSG_FILE_FILTER));
	    if(msgFileList.length > 0){
	    	Arrays.sort(msgFileList);
	    	lastMsgFile = msgFileList[msgFileList.length - 1];
	    	msgNbr = Integer.parseInt(lastMsgFile.substring(NBR_START,lastMsgFile.indexOf(DOT_CHAR)));
	    }
	    else
	    	msgNbr = 0;
	    
	    /* Rename files in the temporary directory and move them to the download directory */
	    /***********************************************************************************/
	    while((fileCount<nbrIcdFiles) && (statusCode==0)){
	    	msgNbr++;
	    	msgNbrStr = String.valueOf(msgNbr);
	    	newMsgFilename = new StringBuffer(MSG_FILES);
	    	newMsgFilename.replace(NBR_START + (NBR_LENGTH-msgNbrStr.length()),
	    						   NBR_LENGTH + NBR_START,
	    						   msgNbrStr);
	    	
	    	outFile = new File(downloadDir,
	    					   newMsgFilename.toString());
	    	statusCode = moveFile(new File(tempDir, (String) icdFileList.get(fileCount)), 
	    						  outFile);
	    	movedFileList.add(newMsgFilename.toString());
	    	fileCount++;
	    } //end while
	    return statusCode;
	}
	
	/**
	 * THIS METHOD CALLED BY THE METHOD moveIcdFiles TO MOVE A FILE
	 * FROM ONE PLACE TO ANOTHER. 
	 * 
	 * @param inFile
	 * @param outFile
     */ 
	private int moveFile(File inFile, File outFile){
    	int statusCode = 0;
    	int numBytes;
    	BufferedInputStream fileBufIn = null;
    	BufferedOutputStream fileBufOut;
    	byte bufInput[] = new byte[2048];

    	try {
    	    fileBufIn = new BufferedInputStream(new FileInputStream(inFile));
    	    fileBufOut = new BufferedOutputStream(new FileOutputStream(outFile));
    	} catch (FileNotFoundException e) {
    		e.printStackTrace(logFileWriter);
    		ItpUtil.writeLog(logFileWriter,"DownloadIcdFiles: Error opening file " + (fileBufIn == null ? inFile : outFile).getName());
    		if(fileBufIn != null){
    			try{
    			    fileBufIn.close();
    			}catch (IOException tempExcp){
    			}
    		}
    		return(-55);
    	} catch (IOException e) {
    		e.printStackTrace(logFileWriter);
    		ItpUtil.writeLog(logFileWriter,"DownloadIcdFiles: Error opening file " + outFile.getName());
    		try{
    		    fileBufIn.close();
    		}catch (IOException tempExcp){
    		}
    	    return(-55);
    	}

    	try {
    	    while((numBytes = fileBufIn.read(bufInput,0,2048))!= EQRSConst.END_OF_STREAM) {
    	       fileBufOut.write(bufInput,0,numBytes);
    	    } 
      	} catch (IOException e) {
			e.printStackTrace(logFileWriter);
			ItpUtil.writeLog(logFileWriter,
					         "DownloadIcdFiles: Error moving ICD response file " + inFile.getName());
			return(-55);
    	} finally {
    		try {
    	    	fileBufOut.close();
    	    	fileBufIn.close();
    		} catch (IOException tempExcp) {
   	 		}
		}

		inFile.delete();   
		return statusCode;

  	}
	
	/**
	 * THIS METHOD CREATES THE DOWNLOAD LIST FILE,
	 * WHICH LISTS THE DIRECTORY AND NAME OF
	 * EACH OF THE RESPONSE FILES THAT WERE DOWNLOADED (SAVED IN ITS DIRECTORY).
	 * 
	 * @param dirName directory of the downloaded files
	 * @param tempFileList list containing downloaded file names
	 * @return boolean method status
	 */
	private boolean createDownloadListFile(String dirName,List tempFileList){
		boolean methodStatus = true;
		int count;
		int nbrFiles = tempFileList.size();
		PrintWriter listFileWriter;
		File tempFile;

    	/* Open download list file */
    	/**************************/
    	try {
    	    listFileWriter = new PrintWriter( new FileOutputStream(downloadListFile) );
    	} catch (IOException e) {
    		ItpUtil.writeLog(logFileWriter,
    				         "DownloadIcdFiles: Error opening file " + downloadListFile);
    		return false;
      	}
		

        /* Write downloaded file names to the download list file */
        /*********************************************************/
    	for(count=0;count < nbrFiles; count++){
    		tempFile = new File(dirName, (String) tempFileList.get(count));
    		listFileWriter.println(tempFile.getAbsolutePath());
    	} //end for
		listFileWriter.close();
		
		return methodStatus;
	}
	
	/**
	 * THIS METHOD SENDS THE DOWNLOAD VERIFICATION.
	 * THIS VERIFICATION IS USED TO RECORD THAT THE ICD RESPONSE FILE WAS DOWNLOADED.
	 * 
	 * @param icdFileList
	 */
	private int sendDownloadVerification(List icdFileList){
		int statusCode = 0;
		int fileCount = 0;
		PostMethod postMethod = null;
		HttpClient httpClient;
		
		System.out.println("Sending Download Verification");
			
    	/* Send IcdOutputServlet */
    	/*************************/
  		try{
			httpClient = getHttpClient();
			
    		// postMethod holds object to do HTTP POST
    		postMethod = new PostMethod("https://" +
    									webHost +
    									":" +
    									webPort + 
    									"/" +
    									"servlet" + 
    									"/" +
    									"IcdOutputServlet");
    	
    		// Add header information to postMethod
    		/*************************************/
    		postMethod.addRequestHeader("Icd-dbid", dataBankIdNbr);
    		postMethod.addRequestHeader("Icd-password", password);
    		if (userName != null) {	
    			int userNameLength = userName.length();
	 			if (userNameLength > EQRSConst.USERNAME_MAX_LENGTH)
					userNameLength = EQRSConst.USERNAME_MAX_LENGTH;
	 			postMethod.addRequestHeader("Icd-uname", userName.substring(0, userNameLength));
    		}
    		postMethod.addRequestHeader("Icd-status", String.valueOf(0));
    		
    		for(fileCount=0;fileCount < nbrIcdFiles; fileCount++){
    			postMethod.addParameter("FILE",(String) icdFileList.get(fileCount));
    		}//end for
    	
    		// Execute the POST method
    		/*************************/	
    		httpClient.executeMethod(postMethod);
    		statusCode = getResponse(postMethod);
			if(statusCode < 0){
				ItpUtil.writeLog(logFileWriter,
        						 "DownloadIcdFiles: Error download verification response");
			}else if(statusCode > 0){
				ItpUtil.writeLog(logFileWriter,
				 				 "DownloadIcdFiles: Error updating file download information to the database");
			}
    	} catch (Exception e) {
    		e.printStackTrace(logFileWriter);
			ItpUtil.writeLog(logFileWriter,
							 "DownloadIcdFiles: Error download verification response");
			statusCode = EQRSConst.ERROR_GENERIC;
    	} finally {
    		if(postMethod != null)
    			postMethod.releaseConnection();
    	}
    
    	return statusCode;
	}
	
	/**
	 * THIS METHOD DELETES THE FILES NAMED
	 * IN THE LIST PASSED TO THE METHOD
	 * FROM THE DIRECTORY PASSED TO THE METHOD.
	 * 
	 * @param dirName
	 * @param tempFileList
	 */
	private void deleteFiles(String dirName,List tempFileList){
		File tempFile;
	    int count;
	    int nbrFiles=tempFileList.size();

 		for(count=0;count < nbrFiles; count++){
	 		tempFile = new File(dirName, (String) tempFileList.get(count));
    		if (tempFile.exists())
      	  	tempFile.delete();   
    	} //end for
	}
	
	/**
	 * This methods splits the files downloaded as one file.	
	 * The split files are saved in the temporary directory.
	 *  
	 */
	private int splitFiles(List icdFileList){
		int statusCode = 0;		
		FileInputStream downloadFileStream = null;
		FileOutputStream fileOutput = null;
		String boundry = "--------DALVENOR987654321";
		
		try{
			//Open download file
			downloadFileStream = new FileInputStream(downloadFileName);
		
			//Create File Upload MultipartStream
			MultipartStream multipartStream = new MultipartStream(downloadFileStream, boundry.getBytes());

			int fileStartIndex;
			int fileEndIndex;
			boolean nextPart = multipartStream.skipPreamble();
			while(nextPart) {
			    // process headers
			    String header = multipartStream.readHeaders();
			    //  read the file name from the header
			    fileStartIndex = header.indexOf("filename=\"");
			    fileStartIndex = header.indexOf("\"",fileStartIndex);
			    fileStartIndex += 1;
			    fileEndIndex = header.indexOf("\"",fileStartIndex);
			    String outFilename = header.substring(fileStartIndex,fileEndIndex);
	
			    //write out ICD file to temp directory
			    icdFileList.add(outFilename);
			    File outFile = new File(tempDir, outFilename);
			    fileOutput = new FileOutputStream(outFile);
			    multipartStream.readBodyData(fileOutput);
			    fileOutput.close();

			    //read next boundry
			    nextPart=multipartStream.readBoundary();
			}
			
		}catch (Exception e){
			e.printStackTrace(logFileWriter);
			statusCode = EQRSConst.ERROR_DOWNLOAD_FILE;
		}finally{
			try{
				if(fileOutput != null)
					fileOutput.close();
				if(downloadFileStream != null)
					downloadFileStream.close();
			}catch (IOException e){
			}
		}
		
		

		return statusCode;
	}
	
}
