package valcer.valrev.xml.XSQL;

import java.io.InputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import svc.common.tools.DBSource;
import svc.common.tools.XMLEncoder;

/**
 * Stand-in for the XSQL page client, which can't be had. It loads the page
 * xsql/&lt;request&gt; from the class path and runs its actions on the back-office database:
 * xsql:query answers &lt;ROWSET&gt;&lt;ROW num="n"&gt;&lt;COLUMN&gt;value&lt;/COLUMN&gt;&lt;/ROW&gt;&lt;/ROWSET&gt;,
 * xsql:dml and xsql:insert-param answer an xsql-status element. In the SQL, {@name} is replaced
 * by the parameter's text, and the names listed in bind-params are bound as JDBC parameters.
 * A request that is no page is run as the query it is. A failing action answers an xsql-error
 * element, as an XSQL page does.
 */
public class XSQLDBCli {

    private static final Pattern SUBSTITUTION = Pattern.compile("\\{@([A-Za-z0-9_]+)\\}");

    private String request = null;

    private Map<String, String> params = new HashMap<String, String>();

    public void setRequest(String request) {
        this.request = request;
    }

    public void put(String name, String value) {
        params.put(name, value);
    }

    public String process() throws Exception {
        StringBuilder out = new StringBuilder("<?xml version = '1.0'?>");
        InputStream page = getClass().getClassLoader().getResourceAsStream("xsql/" + request);
        Connection conn = DBSource.getBackOfficeConnection();
        try {
            if (page == null) {
                out.append(run(conn, "query", request, ""));
                return out.toString();
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc;
            try {
                doc = factory.newDocumentBuilder().parse(page);
            } finally {
                page.close();
            }
            NodeList actions = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < actions.getLength(); i++) {
                Node node = actions.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) continue;
                Element action = (Element) node;
                String kind = action.getLocalName();
                if ("insert-param".equals(kind)) {
                    out.append(insertParam(conn, action.getAttribute("name"), action.getAttribute("table")));
                } else {
                    out.append(run(conn, kind, action.getTextContent(), action.getAttribute("bind-params")));
                }
            }
            return out.toString();
        } finally {
            DBSource.close(conn);
        }
    }

    private String run(Connection conn, String kind, String sql, String bindParams) {
        Matcher m = SUBSTITUTION.matcher(sql);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            String value = params.get(m.group(1));
            m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : value));
        }
        m.appendTail(text);
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = conn.prepareStatement(text.toString().trim());
            int index = 1;
            for (String name : bindParams.trim().split("\\s+")) {
                if (name.length() > 0) st.setString(index++, params.get(name));
            }
            if (!"query".equals(kind)) {
                return status(kind, st.executeUpdate());
            }
            rs = st.executeQuery();
            ResultSetMetaData meta = rs.getMetaData();
            StringBuilder rows = new StringBuilder("<ROWSET>");
            int num = 0;
            while (rs.next()) {
                rows.append("<ROW num=\"").append(++num).append("\">");
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    String value = rs.getString(c);
                    if (value == null) continue;
                    String column = meta.getColumnLabel(c).toUpperCase();
                    rows.append('<').append(column).append('>').append(XMLEncoder.xmlEncode(value, false))
                        .append("</").append(column).append('>');
                }
                rows.append("</ROW>");
            }
            return rows.append("</ROWSET>").toString();
        } catch (SQLException e) {
            return error(kind, text.toString().trim(), e);
        } finally {
            DBSource.close(rs);
            DBSource.close(st);
        }
    }

    /**
     * Inserts each row of the &lt;rowset&gt;&lt;row&gt; document held by the parameter into the table,
     * one column per child element.
     */
    private String insertParam(Connection conn, String name, String table) throws Exception {
        Document data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(params.get(name))));
        NodeList rows = data.getDocumentElement().getChildNodes();
        int count = 0;
        String sql = "";
        try {
            for (int i = 0; i < rows.getLength(); i++) {
                if (rows.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                List<String> values = new ArrayList<String>();
                StringBuilder columns = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                NodeList cells = rows.item(i).getChildNodes();
                for (int c = 0; c < cells.getLength(); c++) {
                    if (cells.item(c).getNodeType() != Node.ELEMENT_NODE) continue;
                    if (values.size() > 0) {
                        columns.append(", ");
                        marks.append(", ");
                    }
                    columns.append(cells.item(c).getNodeName());
                    marks.append('?');
                    values.add(cells.item(c).getTextContent());
                }
                sql = "insert into " + table + " (" + columns + ") values (" + marks + ")";
                PreparedStatement st = conn.prepareStatement(sql);
                try {
                    for (int v = 0; v < values.size(); v++) st.setString(v + 1, values.get(v));
                    count += st.executeUpdate();
                } finally {
                    DBSource.close(st);
                }
            }
        } catch (SQLException e) {
            return error("insert-param", sql, e);
        }
        return status("insert-param", count);
    }

    private static String status(String kind, int rows) {
        return "<xsql-status action=\"xsql:" + kind + "\" rows=\"" + rows + "\"/>";
    }

    private static String error(String kind, String statement, SQLException e) {
        return "<xsql-error action=\"xsql:" + kind + "\"><statement>" + XMLEncoder.xmlEncode(statement, false)
            + "</statement><message>" + XMLEncoder.xmlEncode(e.getMessage(), false) + "</message></xsql-error>";
    }
}
