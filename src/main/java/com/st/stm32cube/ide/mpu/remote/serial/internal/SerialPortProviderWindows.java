/*
 * Keeps a cached list of Windows serial port names: run() refreshes it and
 * getFilteredSerialPorts() reads it, both under fMutex. run() does nothing new unless the hash of
 * the port list from CDT's SerialPort.list() differs from the hash stored at the last refresh. It
 * then runs PowerShell to list Win32_SerialPort device ids, one per line. If anything in that
 * attempt throws, it runs wmic with raw XML output and keeps only the COM names of devices whose
 * manufacturer is in the allowed set. The list and the hash are replaced together, and only if the
 * process exits within 3 seconds, so a query that times out is tried again on a later run.
 */
package com.st.stm32cube.ide.mpu.remote.serial.internal;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mpu.remote.serial.MPUSerialPlugin;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.eclipse.cdt.serial.SerialPort;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Serial port provider for Windows.
 * Lists the serial ports with a PowerShell command and, if that fails,
 * falls back to the wmic command filtering the serial ports on their
 * manufacturer.
 */
public class SerialPortProviderWindows extends ASerialPortProvider {

  /**
   * True only when the plug-in debug flag is set and the filter_serial_port debug option parses as
   * true; a missing option parses to false.
   */
  private static final boolean DEBUG_FILTER_SERIAL_PORT = MPUSerialPlugin.DEBUG
      && Boolean.parseBoolean(Platform.getDebugOption("com.st.stm32cube.ide.mpu.remote.serial/debug/filter_serial_port"));

  /**
   * Matched exactly and case-sensitively against the Manufacturer value from the wmic XML; only
   * the wmic fallback applies this filter.
   */
  private static final Set<String> VALID_MANUFACTURERS = new HashSet<>(Arrays.asList("STMicroelectronics", "FTDI"));
  /**
   * Captures the COM name inside parentheses, e.g. a Name of "USB Serial Device (COM3)" gives
   * "COM3"; find() takes the first match in the name.
   */
  private static final Pattern COM_PATTERN = Pattern.compile("\\((COM[0-9]+)\\)");
  /**
   * Each %% becomes a literal %, so the WHERE clause reads Name LIKE '%(COM%' and keeps only
   * devices whose name contains "(COM"; the rawxml output is what the XPath expressions below
   * parse.
   */
  private static final String WMIC_COMMAND = String.format(
      "\"%s\" path Win32_PNPEntity WHERE \"Name LIKE '%%(COM%%'\" get Name,Manufacturer /format:rawxml", getWmicPath());


  /**
   * Compiled once and shared. getXPathExpression yields null if an expression does not compile.
   */
  private static final XPathExpression INSTANCE_EXPR = getXPathExpression("/COMMAND/RESULTS/CIM/INSTANCE");
  /**
   * Evaluated relative to one INSTANCE node as a STRING; a missing property yields an empty
   * string, which never matches an allowed manufacturer.
   */
  private static final XPathExpression MANUFACTURER_EXPR = getXPathExpression("PROPERTY[@NAME = 'Manufacturer']/VALUE/text()");
  private static final XPathExpression NAME_EXPR = getXPathExpression("PROPERTY[@NAME = 'Name']/VALUE/text()");

  /**
   * Guards fPorts and the hash writes, so a reader never sees the list half cleared or half
   * refilled.
   */
  private final Object fMutex = new Object();
  /**
   * Refilled in place under fMutex; it starts empty, so callers get no ports until a query
   * finishes in time.
   */
  private List<String> fPorts = new ArrayList<>();
  /**
   * Hash of the CDT port list for the last query that finished in time; it starts at 0, so the
   * first run queries unless the current list happens to hash to 0.
   */
  private long fCachedCdtListHash;

  /**
   * Builds a new XPath from the factory on each call; a compile error is swallowed and yields
   * null.
   */
  private static XPathExpression getXPathExpression(String expr) {
    XPath xpath = XPathFactory.newInstance().newXPath();
    try {
      return xpath.compile(expr);
    } catch (XPathExpressionException e) {
      return null;
    }
  }

  /**
   * e.g. a SystemRoot of C:\Windows gives C:\Windows\System32\wbem\wmic.exe when that file exists;
   * otherwise the bare name is left to the PATH lookup.
   */
  private static String getWmicPath() {
    // if there is a problem with the SystemRoot check, just use 'wmic.exe' from the PATH
    String systemRoot = System.getenv("SystemRoot");
    if (systemRoot != null) {
      File f = Paths.get(systemRoot, "System32", "wbem", "wmic.exe").toFile();
      if (f.exists()) {
        return f.getAbsolutePath();
      }
    }
    return "wmic.exe";
  }

  /**
   * Copies the list under the lock, so callers can keep or change the array while run() replaces
   * the list.
   */
  @Override
  public String[] getFilteredSerialPorts() {
    synchronized (fMutex) {
      return fPorts.toArray(new String[0]);
    }
  }

  @Override
  public void run() {
    if (!shouldRun()) {
      return;
    }

    String command = "";
    try {
      // only query again when the list of serial ports known by CDT has changed
      int cdtListHash = Arrays.asList(SerialPort.list()).hashCode();
      // Equal hashes skip both commands and keep the previous list; any change in the ports CDT
      // reports starts a new query.
      if (fCachedCdtListHash != cdtListHash) {
        // Prints one DeviceID per line with no manufacturer filter, unlike the wmic fallback.
        command = "powershell.exe -Command \"Get-CimInstance -ClassName Win32_SerialPort | Select-Object -ExpandProperty DeviceID\"";
        try {
          Process proc = Runtime.getRuntime().exec(command);
          try {
            String cmdOutput = IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8);
            MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.remote.serial", String.format("Executed PowerShell command %s:\n%s", command, cmdOutput));
            // split drops trailing empty strings; an output with no text gives no device.
            String[] devices = cmdOutput.isEmpty() ? new String[0] : cmdOutput.split("\\r\\n");

            // one device id per output line
            List<String> ports = new ArrayList<>();
            for (int i = 0; i < devices.length; i++) {
              ports.add(devices[i]);
              MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.remote.serial", "port: " + devices[i]);
            }

            // check if runtime has ended before updating state
            if (proc.waitFor(3L, TimeUnit.SECONDS)) {
              synchronized (fMutex) {
                // Save the list in a synchronized manner
                fCachedCdtListHash = cdtListHash;
                // The hash is stored in the same locked block as the list, so both always describe
                // the same query.
                fPorts.clear();
                fPorts.addAll(ports);
              }
            }
          } finally {
            // Runs on every path, including a timeout: it ends a process that is still running and
            // releases its three streams.
            proc.destroy();
            IOUtils.closeQuietly(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
          }
        } catch (Exception ex) {
          // Reached on any exception from the PowerShell attempt, such as a failed exec, a read
          // error or an interrupted wait; the wmic command is quoted again for cmd.exe.
          command = "cmd.exe /c \"" + WMIC_COMMAND + "\"";
          try {
            Process proc = Runtime.getRuntime().exec(command);
            try {
              String xml = IOUtils.toString(proc.getInputStream(), StandardCharsets.UTF_8);
              MCULoggerPlugin.logInfoMessage("com.st.stm32cube.ide.mpu.remote.serial", String.format("Executed command %s:\n%s", command, xml));

              // External general and parameter entities and external DTD loading are switched off
              // before the command output is parsed.
              DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
              domFactory.setNamespaceAware(true);
              domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
              domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
              domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
              DocumentBuilder builder = domFactory.newDocumentBuilder();
              Document doc = builder.parse(new InputSource(new StringReader(xml)));

              // keep only the serial ports whose manufacturer is STMicroelectronics or FTDI
              List<String> ports = new ArrayList<>();
              // Each INSTANCE node is one Win32_PNPEntity row; its manufacturer and name are read
              // relative to that node.
              NodeList instanceNodes = (NodeList) INSTANCE_EXPR.evaluate(doc, XPathConstants.NODESET);
              for (int i = 0; i < instanceNodes.getLength(); i++) {
                Node instanceNode = instanceNodes.item(i);
                String manufacturer = (String) MANUFACTURER_EXPR.evaluate(instanceNode,
                    XPathConstants.STRING);
                if (VALID_MANUFACTURERS.contains(manufacturer)) {
                  String name = (String) NAME_EXPR.evaluate(instanceNode, XPathConstants.STRING);
                  Matcher m = COM_PATTERN.matcher(name);
                  // A name with no parenthesised COM number is skipped even when its manufacturer
                  // matches.
                  if (m.find()) {
                    ports.add(m.group(1));
                  }
                }
              }

              // check if runtime has ended before updating state
              if (proc.waitFor(3L, TimeUnit.SECONDS)) {
                // Same guarded replacement as in the PowerShell branch; on a timeout the old list
                // and hash stay, so the next run queries again.
                synchronized (fMutex) {
                  fCachedCdtListHash = cdtListHash;
                  fPorts.clear();
                  fPorts.addAll(ports);
                }
              }
            } finally {
              proc.destroy();
              IOUtils.closeQuietly(proc.getInputStream(), proc.getErrorStream(), proc.getOutputStream());
            }
          } catch (Exception e) {
            // When the fallback fails, the previous list and hash stay in place.
            MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.serial", e,
                "Failed to parse command output");
          }
        }
      }
    } catch (Exception ex) {
      // Catches failures of SerialPort.list() itself, which happen before any command runs; the
      // cached state stays unchanged.
      MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.remote.serial", ex,
          "Failed to parse command output");
    }
  }

}
