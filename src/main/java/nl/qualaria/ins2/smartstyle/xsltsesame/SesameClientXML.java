package nl.qualaria.ins2.smartstyle.xsltsesame;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.xalan.extensions.XSLProcessorContext;
import org.apache.xalan.templates.ElemExtensionCall;
import org.apache.xalan.templates.Stylesheet;
import org.apache.xerces.parsers.DOMParser;
import org.openrdf.sesame.Sesame;
import org.openrdf.sesame.constants.QueryLanguage;
import org.openrdf.sesame.query.XmlQueryResultWriter;
import org.openrdf.sesame.repository.SesameRepository;
import org.openrdf.sesame.repository.SesameService;
import org.openrdf.sesame.server.SesameServer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * XSLTsesame main class
 *
 * XSLT extension for querying a Sesame RDF database in an XSL Style transformation.
 */
public class SesameClientXML {

    protected boolean verbose = true;
    protected String repository = "exampleRepository";
    protected URL serverURL = new URL("http://example.com/sesame");
    /**
     * Both stay null until setServer is called, and a query sent before that fails inside serql's
     * try block.
     */
    protected SesameService service = null;
    protected SesameRepository client = null;

    public SesameClientXML() throws Exception {
        super();
        // This sets a JVM-wide property, so it affects every SAX parser created in the process.
        System.setProperty("org.xml.sax.driver","org.apache.xerces.parsers.SAXParser");
    }

    /**
     * Returns the previous name, and so do the other setters with their previous values.
     */
    public String setRepository(String repos) throws Exception {
        String old = repository;
        repository = repos;
        if (service != null) client = service.getRepository(repository);
        return old;
    }

    /**
     * Resolves the service and repository client right away; a later setRepository resolves its own.
     */
    public String setServer(String url) throws Exception {
        String old = serverURL.toString();
        serverURL = new URL(url);
        service = Sesame.getService(serverURL);
        client = service.getRepository(repository);
        return old;
    }

    public boolean setVerbosity(boolean new_verbose) throws Exception {
        boolean old = verbose;
        verbose = new_verbose;
        return old;
    }

    public void serql(XSLProcessorContext context, ElemExtensionCall els) throws Exception {

        Stylesheet stylesheet = context.getStylesheet();

        String query = els.getAttribute("query", context.getContextNode(), context.getTransformer());
        String escapeMode = els.getAttribute("escapeMode", context.getContextNode(), context.getTransformer());

        String seRQLquery = null;
        // unless escaping is switched off, "(uri)" is rewritten to "<uri>"
        if ((escapeMode == null) || (! escapeMode.equals("off"))) {
            // Only absolute URIs match: a scheme and its ":", then no spaces, commas or nested
            // brackets, so function calls such as isLiteral(N) are left as they are.
            Pattern p = Pattern.compile("\\(([a-zA-Z][0-9a-zA-Z+.-]*:[0-9a-zA-Z:/.=!@#$&?~_-]+)\\)");
            Matcher m = p.matcher(query);
            seRQLquery = m.replaceAll("<$1>");
        } else {
            seRQLquery = query;
        }

        if (verbose) System.err.println("SesameClientXML: Sesame Version " + SesameServer.getVersion());

        try {
            if (verbose) System.err.println("SesameClientXML: Sending SeRQL query (to " + repository + "@" + serverURL + ") " + seRQLquery);

            // create a temporary output stream to write the seRQL query result
            ByteArrayOutputStream seRQLres = new ByteArrayOutputStream(1024);

            // create an XML result writer that is connected to the temp ByteArrayOutputStream
            XmlQueryResultWriter resultWriter = new XmlQueryResultWriter(seRQLres, true);

            // Actually perform the query transaction
            client.performTableQuery(QueryLanguage.SERQL, seRQLquery, resultWriter);

            if (verbose) System.err.println("SesameClientXML: Query processed");

            // Get the query results temp data into a string
            String seRQLxml = new String(seRQLres.toByteArray(), "UTF-8");
            if (verbose) {
                System.err.println("SesameClientXML: results: " + seRQLxml);
            }

            // parse the query result string into a transformable document
            DOMParser dp = new DOMParser();
            // With these off, parsing reads only the result string and loads no external entities
            // or DTD.
            dp.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dp.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dp.parse( new InputSource(new StringReader(seRQLxml)) );
            Document doc = dp.getDocument();

            if (context != null && doc != null) {
                // output the query result document
                context.outputToResultTree(stylesheet, doc);
            } else {
                if (context == null) System.err.println("SesameClientXML: XSLTcontext is null");
                if (doc == null) System.err.println("SesameClientXML: Result document is null");
            }
            if (verbose) System.err.println("SesameClientXML: returned outputToResultTree");

        } catch (Exception e) {
            System.err.println("SesameXML error. seRQL: Query failed: " + e);
            e.printStackTrace();
            System.err.println("SesameClientXML: failed to process SeRQL query (to " + repository + "@" + serverURL + ") " + seRQLquery);
        }

    }
}
