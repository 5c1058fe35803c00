/*
 * Stand-in for a part of Android's HttpURLConnection that the JVM host lacks: Android's accepts the
 * PATCH method (GitHubProjects moves branch refs with it), the JDK's refuses it. PATCH takes the
 * place of TRACE, which the app never sends, in the JDK's list of allowed methods. It needs the
 * JVM flag --add-opens java.base/java.net=ALL-UNNAMED (the pom's argLine, stubs/start).
 */
package host;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

public final class HttpPatchStandIn {
    private HttpPatchStandIn() {
    }

    public static synchronized void install() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        int trace = Arrays.asList(methods).indexOf("TRACE");
        if (trace >= 0) methods[trace] = "PATCH";
    }
}
