// Stand-in for the servlet container's server core: the databases are read, on each call, from the
// properties file named by the JVM setting "servercore.databases" (name=description).
package cg.cz.servercore;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class FileServerCore implements IServerCore1 {
    @Override
    public Map<String, String> readDatabases() {
        Properties databases = new Properties();
        try (Reader reader = new FileReader(System.getProperty("servercore.databases", "stubs/databases.properties"))) {
            databases.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> result = new TreeMap<>();
        databases.forEach((name, value) -> result.put((String) name, (String) value));
        return result;
    }
}
