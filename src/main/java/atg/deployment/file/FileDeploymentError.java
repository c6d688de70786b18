package atg.deployment.file;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

/**
 * Why a file could not be found or did not match: a message and, when an exception caused it,
 * that exception's stack trace as text.
 */
public class FileDeploymentError implements Serializable
{
  String mErrorMessage;
  String mStackTrace;

  public FileDeploymentError(String pErrorMessage) {
    mErrorMessage = pErrorMessage;
  }

  /** Keeps the message and the stack trace of pCause (none when pCause is null). */
  public FileDeploymentError(String pErrorMessage, Throwable pCause) {
    mErrorMessage = pErrorMessage;
    if (pCause != null) {
      StringWriter out = new StringWriter();
      pCause.printStackTrace(new PrintWriter(out));
      mStackTrace = out.toString();
    }
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  /** Returns the stack trace text of the cause, or null. */
  public String getStackTrace() {
    return mStackTrace;
  }
}
