// Stand-in for the application server host: the admin page servlet of a component.
package atg.nucleus;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Renders a component's admin page; subclasses add to printAdmin.
 */
public class ServiceAdminServlet extends HttpServlet
{
  protected Object mService;

  public ServiceAdminServlet(Object pService, Nucleus pNucleus) {
    mService = pService;
  }

  protected void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException, IOException {
    pResponse.setContentType("text/html");
    ServletOutputStream out = pResponse.getOutputStream();
    out.println("<HTML><HEAD><TITLE>" + serviceName() + "</TITLE></HEAD><BODY>");
    printAdmin(pRequest, pResponse, out);
    out.println("</BODY></HTML>");
  }

  /** Prints the service's name and class. */
  protected void printAdmin(HttpServletRequest pRequest, HttpServletResponse pResponse, ServletOutputStream pOut) throws ServletException, IOException {
    pOut.println("<P>Service " + serviceName().replace("<", "&lt;") + " of class " + mService.getClass().getName() + "</P>");
  }

  /** Returns this page's own URL. */
  protected String formatServiceName(String pPathInfo, HttpServletRequest pRequest) {
    return pRequest.getContextPath() + pRequest.getServletPath() + (pPathInfo == null ? "" : pPathInfo);
  }

  String serviceName() {
    return String.valueOf(((GenericService) mService).getAbsoluteName());
  }
}
