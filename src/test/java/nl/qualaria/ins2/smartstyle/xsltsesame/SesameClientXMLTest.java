/*
 * Starts the example Sesame web app in Jetty once for all tests, then runs each test's stylesheet
 * through transform(), which wraps a bare template body into a full stylesheet that binds the
 * sesame extension prefix. transform() also passes the server's URL as $server and keeps
 * everything written to System.err in err. Tests check the output for tuple counts and values, and
 * check err for log lines, so the server must be running before any transform and is stopped after
 * the last test.
 */
package nl.qualaria.ins2.smartstyle.xsltsesame;

import static org.junit.Assert.*;

import java.io.*;
import javax.xml.transform.*;
import javax.xml.transform.stream.*;

import org.eclipse.jetty.server.*;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.*;

/**
 * Runs stylesheets through Xalan against the example Sesame server, started here in Jetty.
 */
public class SesameClientXMLTest {

    /**
     * The repository is named before setServer is called; errorPaths shows setServer failing on an
     * unknown repository set earlier, so setServer connects to the repository already chosen.
     */
    static final String CONNECT = "<xsl:value-of select=\"sesame:setRepository('example')\"/>"
            + "<xsl:value-of select='sesame:setServer($server)'/>";
    /**
     * Holds no connection calls, so errorPaths can use it alone to query with no server set.
     */
    static final String KNOWS = "<sesame:serql query='select Y from {{X}} (http://example.org/ns#knows) {{Y}}'/>";
    static Server server;
    String err;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which transform reads back from the first
        // connector.
        server = new Server(0);
        // Serves the example/sesame directory under the /sesame path that the $server URL ends
        // with.
        server.setHandler(new WebAppContext("example/sesame", "/sesame"));
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Transforms with the stylesheet, or one whose root template holds a body, keeping System.err in err. */
    String transform(Object xsl) throws Exception {
        // A String is taken as a template body; any other argument must already be a Source, or
        // the cast fails.
        if (xsl instanceof String) {
            xsl = new StreamSource(new StringReader("<xsl:stylesheet version='1.0'"
                    + " xmlns:xsl='http://www.w3.org/1999/XSL/Transform' extension-element-prefixes='sesame'"
                    + " xmlns:sesame='xalan://nl.qualaria.ins2.smartstyle.xsltsesame.SesameClientXML'>"
                    + "<xsl:param name='server'/><xsl:template match='/'><r>" + xsl + "</r></xsl:template></xsl:stylesheet>"));
        }
        Transformer t = TransformerFactory.newInstance().newTransformer((Source) xsl);
        t.setParameter("server", "http://localhost:" + ((NetworkConnector) server.getConnectors()[0]).getLocalPort() + "/sesame");
        StringWriter out = new StringWriter();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        // Autoflush makes each write land in log; the finally block restores stderr and sets err
        // even when the transform throws.
        System.setErr(new PrintStream(log, true));
        try {
            t.transform(new StreamSource(new StringReader("<in/>")), new StreamResult(out));
        } finally {
            System.setErr(stderr);
            err = log.toString();
        }
        return out.toString();
    }

    @Test
    public void exampleGivesRowsAndPreviousValues() throws Exception {
        String out = transform(new StreamSource("example/query.xsl"));
        assertTrue(out, out.contains("exampleRepository") && out.contains("http://example.com/sesame"));
        // Splitting on the tag gives one more piece than there are tags, e.g. two tuples give
        // three pieces.
        assertEquals(out, 2, out.split("<tuple>").length - 1);
        assertTrue(out, out.contains("<uri>http://example.org/bob</uri>\n\t\t<uri>http://example.org/carol</uri>"));
    }

    @Test
    public void escapeModeOffSendsQueryAsWritten() throws Exception {
        String out = transform(CONNECT + "<sesame:serql escapeMode='off'"
                + " query='select Y from {{X}} &lt;http://example.org/ns#knows&gt; {{Y}}'/>");
        assertEquals(out, 2, out.split("<tuple>").length - 1);
    }

    @Test
    public void quietAfterSetVerbosityFalse() throws Exception {
        String out = transform(CONNECT + "<v><xsl:value-of select='sesame:setVerbosity(false())'/></v>" + KNOWS);
        assertTrue(out, out.contains("<v>true</v>") && out.contains("<tuple>"));
        // setVerbosity(false) still returns true, yet no SesameClientXML log line may appear.
        assertFalse(err, err.contains("SesameClientXML:"));
    }

    @Test
    public void setRepositoryAfterSetServerQueriesTheNewRepository() throws Exception {
        String out = transform(CONNECT + "<xsl:value-of select=\"sesame:setRepository('second')\"/>" + KNOWS);
        assertTrue(out, out.contains("http://example.org/erin") && !out.contains("http://example.org/bob"));
    }

    @Test
    public void uriShorthandLeavesFunctionCalls() throws Exception {
        String out = transform(CONNECT + "<sesame:serql query='select N from {{X}} (http://example.org/ns#name) {{N}}"
                + " where isLiteral(N) and label(N) = \"Carol\"'/>");
        assertTrue(out, out.contains("<literal>Carol</literal>"));
    }

    @Test
    public void errorPaths() throws Exception {
        // One body has a malformed query and the other never sets a server; both must give no
        // tuples and log a failure.
        for (String body : new String[] {CONNECT + "<sesame:serql query='select X from nonsense'/>", KNOWS}) {
            String out = transform(body);
            assertFalse(out, out.contains("<tuple>"));
            assertTrue(err, err.contains("Query failed"));
        }
        // Xalan reports the exception to its ErrorListener and stops the transform there
        String out = transform("<xsl:value-of select=\"sesame:setRepository('unknown')\"/>"
                + "<xsl:value-of select='sesame:setServer($server)'/><after/>");
        // transform returns normally, so the stop shows only as missing output and the name of the
        // exception in err.
        assertFalse(out, out.contains("<after/>"));
        assertTrue(err, err.contains("UnknownRepositoryException"));
    }
}
