// Stand-in for the servlet container's server core interface, handed to the application through JNDI.
package cg.cz.servercore;

import java.util.Map;

public interface IServerCore1 {
    /** The container's databases: name -> description of that database's AIS. */
    Map<String, String> readDatabases();
}
