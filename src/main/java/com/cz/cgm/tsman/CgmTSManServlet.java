/*
 * Connects the servlet container to CgmTSManServer: one server is built at startup, gets every
 * request and is closed on shutdown.
 */
package com.cz.cgm.tsman;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The start of the application in the servlet container: its request path is the action.
 */
@WebServlet(urlPatterns = "/aisinit", loadOnStartup = 1)
public class CgmTSManServlet extends HttpServlet {
    private CgmTSManServer cgmTSManServer;

    /**
     * loadOnStartup = 1 makes the container call this at deployment, so the server exists before
     * the first request arrives.
     */
    @Override
    public void init() throws ServletException {
        cgmTSManServer = new CgmTSManServer(getServletConfig());
    }

    /**
     * Overriding service rather than doGet or doPost sends every HTTP method to invoke.
     */
    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) {
        cgmTSManServer.invoke(request, response);
    }

    @Override
    public void destroy() {
        cgmTSManServer.close();
    }
}
