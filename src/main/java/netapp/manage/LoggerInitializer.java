/*
 * Prepares a log directory tree and points a Log4j LoggerContext at a properties file inside it.
 * initiateLogger picks a base folder: NMSDK_LOG_LOCATION if it is not blank, else a fixed per-OS
 * default. createAndUpdateLogpath then copies bundled classpath resources into base/etc and
 * creates base/logs/nmsdk.log. Next, a per-platform placeholder map is substituted into a bundled
 * template to write base/etc/logrotatescript.config. Every file is written only when absent, so
 * later runs keep existing files. Failures are printed rather than thrown.
 */
package netapp.manage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.logging.log4j.core.LoggerContext;

/**
 * Sets up the log files and logging configuration for NmSdk
 */
public class LoggerInitializer {

	/** SYSTEM OS */
	private static String OS = System.getProperty("os.name").toLowerCase();

	/** Custom Log File Location, if the user wants to set the Location */
	private static String logPathEnv = System.getenv("NMSDK_LOG_LOCATION");

	/** FILE_SEPERATOR */
	private static final String FILE_SEPERATOR = File.separator;
	
	/** Property File Name */
	private static String log4jPropertyFileName = "nmsdk_log.properties";
	
	/** Default Static Path */
	private static String log4jPath = "/" + log4jPropertyFileName;
	
	/**
	 * The leading slash makes Class.getResourceAsStream resolve these resource names from the
	 * classpath root rather than relative to this package.
	 */
	private static String logFileChecksum = "/generateLogFileChecksum.py";
	
	private static String verifyLogIntegrity = "/verifyLogIntegrity.py";
	
	private static String logRotationIntegrityConf = "/LogRotationAndIntegrityConfig.BluePrint";
	
	/** Creates the log folders and files and points the logger context at the log config */
	public void initiateLogger(LoggerContext context) {

		// Any exception from either branch is printed and swallowed here, so a setup failure does
		// not reach the caller.
		try {
			// If Operating System is Windows
			if (isWindows()) {

				// A null, empty or whitespace-only NMSDK_LOG_LOCATION counts as unset, and the
				// default is used.
				String path = logPathEnv;

				// Check if user has set Log Location for windows Machine
				if (logPathEnv == null || logPathEnv.isEmpty() || logPathEnv.trim().isEmpty()) {
					// Default base on Windows, e.g. C:\nmsdk, giving C:\nmsdk\logs\nmsdk.log and
					// C:\nmsdk\etc\.
					path = "C:" + FILE_SEPERATOR + "nmsdk";

				} else {
					path = new File(logPathEnv).getAbsolutePath();
				}

				// Runs before the rotation config step and creates the base folder, its etc folder
				// and the log file that the placeholder map refers to.
				createAndUpdateLogpath(path, context);
				
				Map<String, String> logRotationMap = null;
				
				String nalogFilePath = path + FILE_SEPERATOR + "logs" + FILE_SEPERATOR + "nmsdk.log";
			    String nalogPropertyFolderPath = path + FILE_SEPERATOR + "etc" + FILE_SEPERATOR;
			    
			    // The "windows" tag selects the prerotate/postrotate, python, %1 and "> nul"
			    // replacements; any value other than "linux" would do the same.
			    logRotationMap = createPlaceHolderMap(nalogFilePath, nalogPropertyFolderPath, "windows");
				
				createLogRotateConfig(path + FILE_SEPERATOR + "etc" + FILE_SEPERATOR, "logrotatescript.config", logRotationMap);
			
			}
			// Other operating systems
			else {
				String path = logPathEnv;

				// Check if user has set Log Location for Other Machine than
				// Windows
				if (logPathEnv == null || logPathEnv.isEmpty() || logPathEnv.trim().isEmpty()) {
						path = FILE_SEPERATOR + "var" + FILE_SEPERATOR + "log" + FILE_SEPERATOR + "nmsdk";
				} else {
					path = new File(logPathEnv).getAbsolutePath();
				}

				createAndUpdateLogpath(path, context);
				Map<String, String> logRotationMap = null;
				
				String nalogFilePath = path + FILE_SEPERATOR + "logs" + FILE_SEPERATOR + "nmsdk.log";
			    String nalogPropertyFolderPath = path + FILE_SEPERATOR + "etc" + FILE_SEPERATOR;
			    // The etc folder path ends with a separator because isFileExist and createFile
			    // join folder and file name by plain concatenation.
			    logRotationMap = createPlaceHolderMap(nalogFilePath, nalogPropertyFolderPath, "linux");
				
			    createLogRotateConfig(path + FILE_SEPERATOR + "etc" + FILE_SEPERATOR, "logrotatescript.config",logRotationMap);
				
				
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Maps each literal placeholder token in the rotation template to its replacement text; only
	 * the exact string "linux" selects the first platform set.
	 */
	private Map<String, String> createPlaceHolderMap(String nalogFilePath, String nalogPropertyFolderPath,
			String localPlatform) {

		String nalogFilePlaceHolder = "<NALOG_FILE_PATH_PLACE_HOLDER>";
		String nalogPropertyFolderPlaceHolder = "<NALOG_PROPERTY_FOLDER_PATH_PLACE_HOLDER>";
		String nalogFileSizePlaceHolder = "<NALOG_FILE_SIZE_PLACE_HOLDER>";
		String nalogFileRotationCountPlaceHolder = "<NALOG_FILE_ROTATION_COUNT_PLACE_HOLDER>";
		String nalogPreRotatePlaceHolder = "<NALOG_PREROTATE_SCRIPT_PLACE_HOLDER>";
		String nalogPostRotatePlaceHolder = "<NALOG_POSTROTATE_SCRIPT_PLACE_HOLDER>";
		String nalogPythonExecutablePlaceHolder = "<NALOG_PYTHON_EXECUTABLE_NAME_PLACE_HOLDER>";
		String nalogPythonArgumentPlaceHolder = "<NALOG_PYTHON_ARGUMENT_PLACE_HOLDER>";
		String integrityPythonConsoleOutput = "<NALOG_PYTHON_CONSOLE_OUTPUT_PLACE_HOLDER>";
		Map<String, String> logRotationMap = new HashMap<String, String>();

		logRotationMap.put(nalogFilePlaceHolder, nalogFilePath);
		logRotationMap.put(nalogPropertyFolderPlaceHolder, nalogPropertyFolderPath);
		// File size "10M" and rotation count "10" are the same on every platform.
		logRotationMap.put(nalogFileSizePlaceHolder, "10M");
		logRotationMap.put(nalogFileRotationCountPlaceHolder, "10");
		if (localPlatform.equals("linux")) {
			logRotationMap.put(nalogPreRotatePlaceHolder, "firstaction");
			logRotationMap.put(nalogPostRotatePlaceHolder, "lastaction");
			logRotationMap.put(nalogPythonExecutablePlaceHolder, "python3");
			logRotationMap.put(nalogPythonArgumentPlaceHolder, "$1");
			// Script console output is discarded with "> /dev/null" on this branch and "> nul" on
			// the other.
			logRotationMap.put(integrityPythonConsoleOutput, "> " + FILE_SEPERATOR+"dev" + FILE_SEPERATOR +"null");
		} else {
			logRotationMap.put(nalogPreRotatePlaceHolder, "prerotate");
			logRotationMap.put(nalogPostRotatePlaceHolder, "postrotate");
			logRotationMap.put(nalogPythonExecutablePlaceHolder, "python");
			logRotationMap.put(nalogPythonArgumentPlaceHolder, "%1");
			logRotationMap.put(integrityPythonConsoleOutput, "> nul");
		}

		return logRotationMap;
	}

	/**
	 * Update Log File Path in Log Config File
	 * */
	private void updateLogpath(File log4jFile, String logPath) throws IOException, ConfigurationException {
		// Loading through a layout keeps the file's comments and ordering when it is saved back,
		// so only appender.file.fileName changes.
		PropertiesConfiguration output = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
		FileInputStream inputStream = null;
		InputStreamReader inputStreamReader = null;
		Writer writer = null;
		// A null file is ignored without error.
		if (log4jFile != null) {
			try {
				inputStream = new FileInputStream(log4jFile);
				inputStreamReader = new InputStreamReader(inputStream, Charset.forName("UTF-8"));
				layout.load(output, inputStreamReader);
		
				output.setProperty("appender.file.fileName", logPath);
				// The output stream is opened only after load has consumed the input, since
				// opening it truncates the same file.
				writer = new OutputStreamWriter(new FileOutputStream(log4jFile), Charset.forName("UTF-8"));
				layout.save(output, writer);
			} finally {
				if (writer != null) {
					writer.close();
				}
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (inputStream != null) {
					inputStream.close();
				}
			}
		}
	}

	/** Common Functions */

	/**
	 * Check if Operating System is Windows
	 */
	private boolean isWindows() {
		// Substring match on the lower-cased os.name, e.g. "windows 10" gives true.
		return (OS.indexOf("win") >= 0);
	}
	
	/**
	 * Create the log rotation config from the bundled template, filling in the placeholders
	 * 
	 * @param logPath
	 * @param fileName
	 * @param logRotationPlaceHolderMap
	 */
	private void createLogRotateConfig(String logPath, String fileName, Map<String, String> logRotationPlaceHolderMap) {
		File createFile = null;
		// Reads the whole template line by line and rejoins it with the platform line separator.
		InputStream logRotationInputStream = getClass().getResourceAsStream(logRotationIntegrityConf);
		String logRotateScriptData = "";
		try {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedStreamReader = null;
			Writer writer = null;
			try {
				inputStreamReader = new InputStreamReader(logRotationInputStream, Charset.forName("UTF-8"));
				bufferedStreamReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line = bufferedStreamReader.readLine();

				while (line != null) {
					stringBuilder.append(line);
					stringBuilder.append(System.lineSeparator());
					line = bufferedStreamReader.readLine();
				}
				logRotateScriptData = stringBuilder.toString();
				// Each token is replaced everywhere it occurs; the tokens are distinct, so the
				// unspecified HashMap iteration order does not change the result.
				for(String  placeHolder : logRotationPlaceHolderMap.keySet()) {
					logRotateScriptData = logRotateScriptData.replace(placeHolder, logRotationPlaceHolderMap.get(placeHolder));
				}
			
				// An existing config is left untouched, so a changed template or base path only
				// takes effect after that file is deleted.
				if (!isFileExist(logPath, fileName)) {
					createFile = createFile(logPath, fileName);
					writer = new OutputStreamWriter(new FileOutputStream(createFile), Charset.forName("UTF-8"));
					writer.write(logRotateScriptData);
					writer.flush();
					// Also closed in finally; closing an already closed writer has no further
					// effect.
					writer.close();
				} 

	
			} finally {
				if (writer != null) {
					writer.close();
				}
				if (bufferedStreamReader != null) {
					bufferedStreamReader.close();
				}	
				
			}
		} catch (IOException e) {
			// I/O and security failures are printed and the method returns normally.
			e.printStackTrace();
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		}

	}
	
	/**
	 * Create the log folders, log config and integrity scripts, and point the logger context at the log config
	 * 
	 * @param filePath
	 * @param context
	 */
	private void createAndUpdateLogpath(String filePath, LoggerContext context) {
		File createFile = null;

		String log4jString = "";
		// Bundled default log4j properties, read from the classpath root.
		InputStream log4jInputStream = getClass().getResourceAsStream(log4jPath);
		try {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedStreamReader = null;
			Writer writer = null;
			InputStream checksumScriptInputStream =  null;
			InputStream verifyScriptInputStream=null;
			try {
				inputStreamReader = new InputStreamReader(log4jInputStream, Charset.forName("UTF-8"));
				bufferedStreamReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line = bufferedStreamReader.readLine();

				while (line != null) {
					stringBuilder.append(line);
					stringBuilder.append(System.lineSeparator());
					line = bufferedStreamReader.readLine();
				}
				log4jString = stringBuilder.toString();

				// Create Directory
				File dir = createDirectory(filePath);
				// The absolute form of the base makes the config, log and script paths absolute
				// even when NMSDK_LOG_LOCATION is relative.
				String basePath = dir.getAbsolutePath();
				File log4jFile = null;
				URI uri = null;
				// In both branches uri ends up pointing at base/etc/nmsdk_log.properties; an
				// existing file is reused as it is.
				if (!isFileExist(basePath+ FILE_SEPERATOR + "etc" + FILE_SEPERATOR, log4jPropertyFileName)) {
					createFile = createFile(basePath+ FILE_SEPERATOR + "etc" + FILE_SEPERATOR, log4jPropertyFileName);
					writer = new OutputStreamWriter(new FileOutputStream(createFile), Charset.forName("UTF-8"));
					writer.write(log4jString);
					writer.flush();
					writer.close();
					log4jFile = createFile;
					uri = log4jFile.toURI();
				} else {
					log4jFile = new File(basePath+ FILE_SEPERATOR + "etc" + FILE_SEPERATOR, log4jPropertyFileName);
					uri = log4jFile.toURI();
				}
				// The appender path is rewritten only when nmsdk.log is first created, e.g. base
				// /var/log/nmsdk writes /var/log/nmsdk/logs/nmsdk.log into the properties file.
				if(!isFileExist(basePath+ FILE_SEPERATOR + "logs" + FILE_SEPERATOR, "nmsdk.log")) {
					createFile(basePath+ FILE_SEPERATOR + "logs" + FILE_SEPERATOR , "nmsdk.log");
					updateLogpath(log4jFile, basePath+ FILE_SEPERATOR + "logs" + FILE_SEPERATOR +"nmsdk.log");
				}
				// Setting the location makes Log4j reconfigure from that file, after the fileName
				// update above.
				context.setConfigLocation(uri);
				verifyScriptInputStream = getClass().getResourceAsStream(verifyLogIntegrity);
				checksumScriptInputStream = getClass().getResourceAsStream(logFileChecksum);
				// Both helper scripts are copied into base/etc only when absent; their streams are
				// closed in the finally block below.
				createAndWriteFile(basePath+ FILE_SEPERATOR + "etc" + FILE_SEPERATOR,"generateLogFileChecksum.py", checksumScriptInputStream);
				createAndWriteFile(basePath+ FILE_SEPERATOR + "etc" + FILE_SEPERATOR,"verifyLogIntegrity.py", verifyScriptInputStream);
				
				
	
			} finally {
				if (writer != null) {
					writer.close();
				}
				if (bufferedStreamReader != null) {
					bufferedStreamReader.close();
				}	
				if(verifyScriptInputStream != null ) {
					verifyScriptInputStream.close();
				}
				if(checksumScriptInputStream != null) {
					checksumScriptInputStream.close();
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		} catch (ConfigurationException e) {
			e.printStackTrace();
		}

	}
	/**
	 * Copies a text stream into folder+fileName unless that file exists. The stream is read fully
	 * either way, and closing it is left to the caller.
	 */
	private void createAndWriteFile(String folder, String fileName, InputStream fileInputStream) {
		File createFile = null;
		String fileContents = "";
		Writer writer = null;
		try {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedStreamReader = null;
			try {
				inputStreamReader = new InputStreamReader(fileInputStream, Charset.forName("UTF-8"));
				bufferedStreamReader = new BufferedReader(inputStreamReader);
				StringBuilder stringBuilder = new StringBuilder();
				String line = bufferedStreamReader.readLine();

				while (line != null) {
					stringBuilder.append(line);
					stringBuilder.append(System.lineSeparator());
					line = bufferedStreamReader.readLine();
				}
				fileContents = stringBuilder.toString();
				if (!isFileExist(folder, fileName)) {
					createFile = createFile( folder,fileName);
					writer = new OutputStreamWriter(new FileOutputStream(createFile), Charset.forName("UTF-8"));
					writer.write(fileContents);
					writer.flush();
					writer.close();
				}
			} finally {
				if (writer != null) {
					writer.close();
				}
			} 
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		}
	}

	/**
	 * Verify if File exists in the given Path
	 * 
	 * @param filePath
	 * @param filename
	 */
	private boolean isFileExist(String filePath, String filename) {
		boolean fileExist = false;
		// Folder and name are concatenated directly, so filePath must end with a separator, e.g.
		// "/var/log/nmsdk/etc/" plus "nmsdk_log.properties".
		File file = new File(filePath + filename);
		if (file.exists()) {
			fileExist = true;
		} else {
			fileExist = false;
		}
		return fileExist;
	}

	/**
	 * Create Directory in given path
	 * 
	 * @param filepath
	 */

	private File createDirectory(String filepath) throws IOException {
		File dir = new File(filepath);

		// Succeeds when the folder exists or mkdirs creates it along with any missing parents;
		// otherwise an IOException is thrown.
		if ((!dir.exists()) && (!dir.mkdirs())) {
			throw new IOException("Unable to create directory");
		} else {
			return dir;
		}
	}

	private File createFile(String folder, String filename) {
		// Creates missing parent folders and an empty file. Failures are printed and the File is
		// still returned, so a later open of it may fail.
		File f = new File(folder + filename);
		try {
			f.getParentFile().mkdirs();
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SecurityException securityException) {
			securityException.printStackTrace();
		}
		return f;

	}

}
