// Stand-in for the application server host: the base class of every component in the container.
package atg.nucleus;

import atg.naming.NameContext;

import javax.servlet.Servlet;

/**
 * A named component with a start and stop life cycle, logging and an admin page.
 */
public class GenericService
{
  String mName;
  String mAbsoluteName;
  Nucleus mNucleus;
  NameContext mNameContext;
  Configuration mServiceConfiguration;
  boolean mRunning;
  boolean mLoggingError = true;
  boolean mLoggingWarning = true;
  boolean mLoggingInfo = true;
  boolean mLoggingDebug = false;
  Servlet mAdminServlet;

  public String getName() { return mName; }
  public void setName(String pName) { mName = pName; }
  public String getAbsoluteName() { return mAbsoluteName; }
  public void setAbsoluteName(String pAbsoluteName) { mAbsoluteName = pAbsoluteName; }
  public Nucleus getNucleus() { return mNucleus; }
  public void setNucleus(Nucleus pNucleus) { mNucleus = pNucleus; }
  public NameContext getNameContext() { return mNameContext; }
  public void setNameContext(NameContext pNameContext) { mNameContext = pNameContext; }
  public Configuration getServiceConfiguration() { return mServiceConfiguration; }
  public void setServiceConfiguration(Configuration pConfiguration) { mServiceConfiguration = pConfiguration; }
  public boolean isRunning() { return mRunning; }

  /** Starts the service through doStartService. */
  public void startService(ServiceEvent pEvent) throws ServiceException {
    // This stub ignores the event, unlike ATG, whose startService takes the nucleus and
    // configuration from it; here the Nucleus folder sets them when it binds the component.
    doStartService();
    mRunning = true;
  }

  /** Stops the service through doStopService. */
  public void stopService() throws ServiceException {
    mRunning = false;
    doStopService();
  }

  public void doStartService() throws ServiceException {}
  public void doStopService() throws ServiceException {}

  //-------------------------------------
  // logging
  //-------------------------------------
  public boolean isLoggingError() { return mLoggingError; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public boolean isLoggingInfo() { return mLoggingInfo; }
  public boolean isLoggingDebug() { return mLoggingDebug; }
  public void setLoggingDebug(boolean pLogging) { mLoggingDebug = pLogging; }

  public void logError(String pMessage) { log("Error", pMessage, null); }
  public void logError(Throwable pError) { log("Error", null, pError); }
  public void logError(String pMessage, Throwable pError) { log("Error", pMessage, pError); }
  public void logWarning(String pMessage) { log("Warning", pMessage, null); }
  public void logWarning(Throwable pError) { log("Warning", null, pError); }
  public void logWarning(String pMessage, Throwable pError) { log("Warning", pMessage, pError); }
  public void logInfo(String pMessage) { log("Info", pMessage, null); }
  public void logInfo(Throwable pError) { log("Info", null, pError); }
  public void logInfo(String pMessage, Throwable pError) { log("Info", pMessage, pError); }
  public void logDebug(String pMessage) { log("Debug", pMessage, null); }
  public void logDebug(Throwable pError) { log("Debug", null, pError); }
  public void logDebug(String pMessage, Throwable pError) { log("Debug", pMessage, pError); }

  /** Prints the level, the component's name and the message. */
  void log(String pLevel, String pMessage, Throwable pError) {
    // This stub writes straight to standard output, with any stack trace after the line, unlike
    // ATG's GenericService, which sends log events to its log listeners.
    StringBuilder b = new StringBuilder("**** ").append(pLevel).append("\t")
      .append(mAbsoluteName == null ? String.valueOf(mName) : mAbsoluteName).append("\t");
    if (pMessage != null) b.append(pMessage);
    else if (pError != null) b.append(pError);
    System.out.println(b);
    if (pError != null) pError.printStackTrace(System.out);
  }

  //-------------------------------------
  // admin page
  //-------------------------------------
  /** Returns the admin servlet of this service, made once. */
  public Servlet getAdminServlet() {
    if (mAdminServlet == null)
      mAdminServlet = createAdminServlet();
    return mAdminServlet;
  }

  protected Servlet createAdminServlet() { return new ServiceAdminServlet(this, getNucleus()); }

  public String toString() {
    return getClass().getName() + ":" + mAbsoluteName;
  }
}
