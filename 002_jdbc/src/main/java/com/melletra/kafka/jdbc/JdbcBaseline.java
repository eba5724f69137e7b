/*
 * Reads its settings once from a JSON stream in the constructor. run then opens the source
 * connection, executes the configured query and builds a KafkaProducer from fixed serializer
 * settings plus the configured properties. It passes the open ResultSet to either its own JSON
 * loop or runWithXml. Both loops number rows from 1 and send one record per row through a shared
 * callback. They update the count in resultNode and print it at most once per interval. resultNode
 * and the volatile stop flag are shared with TestCallback, which runs as each send completes; a
 * failed send sets stop, so the loop ends early and the final line reports completed as false.
 * runWithXml leaves all closing to run's finally block.
 */
package com.melletra.kafka.jdbc;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/*
 * Baseline a database table to Kafka.
 * Each row of the configured query is sent as a message to the topic.
 * Status messages with the current row count are written to the output
 * stream, and the KafkaProducer is flushed at completion.
 */
public class JdbcBaseline {

    /**
     * Driver class names already loaded with Class.forName; being static, the list lets later
     * instances in the same JVM skip loading a driver again.
     */
    private static Vector<String> drivers = new Vector<>();

    private ConfigParser config = new ConfigParser();

    private PrintStream out;

    /**
     * Status object printed as one JSON line per report. It is written by the row loops, the catch
     * blocks and TestCallback, and its count and error fields keep their last values across
     * reports.
     */
    private ObjectNode resultNode;

    /**
     * Time in ms of the last progress line, or of the query start, compared with the interval to
     * throttle progress output.
     */
    private long lastCheck;

    private long startTime;

    private TestCallback callback;

    /**
     * Set by TestCallback when a send fails; volatile so the row loop sees it at its next check
     * and stops reading rows.
     */
    private volatile boolean stop;

    /**
     * Reads and closes the stream before run can be called. On an IOException the stack trace is
     * printed and the settings stay as readConfig left them, all null if parsing failed, so run
     * then reports the resulting exception as an error.
     */
    JdbcBaseline(InputStream in, PrintStream out) {
        try {
            config.readConfig(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        this.out = out;
    }

    public static void main(String[] args) {
        InputStream in = System.in;
        PrintStream out = System.out;

        // Any command-line argument switches input to the embedded sample configuration below; the
        // argument values themselves are not read.
        if (args.length > 0) {
            // Config
            try {
                String baselineConfig =
                        "{\"table\":\"\\\"MYSCHEMA\\\".\\\"MYTABLE\\\"\","
                            +"\"group\":\"8badf00d\","
                            +"\"sourcedriver\":\"oracle.jdbc.OracleDriver\","
                            +"\"sourceurl\":\"jdbc:oracle:thin:@dbhost.example:1521:srv01\","
                            +"\"sourceuser\":\"qauser\","
                            +"\"sourcepassword\":\"<sourcepassword>\","
                        +"\"sql\":\"select * from salescalls\","
                                +"\"topic\":\"AnotherTopic\","
                                +"\"interval\":5000,"
                            +"\"kafkaproperties\":\"bootstrap.servers=127.0.0.1:9092;local.encoding=JSON\"}";


                in = new ByteArrayInputStream(baselineConfig.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        JdbcBaseline baseline = new JdbcBaseline(in, out);
        baseline.run();
    }

    private void run() {
        Connection connection = null;
        Statement stmt = null;
        ResultSet rs = null;
        KafkaProducer<Integer, String> producer= null;
        boolean useXML = false;

        // Turns off the log4j root logger, so output logged through log4j does not mix with the
        // JSON status lines on out.
        Logger.getRootLogger().setLevel(Level.OFF);

        JsonNodeFactory nodeFactory = JsonNodeFactory.withExactBigDecimals(true);

        // Initial status: null error and callstack, zero count and elapsed, completed false. An
        // exception before any row is sent therefore reports count 0.
        resultNode = nodeFactory.objectNode();
        resultNode.put("table", config.getTable());
        resultNode.put("topic", config.getTopic());
        resultNode.put("error", (String) null);
        resultNode.put("callstack", (String) null);
        resultNode.put("count", 0L);
        resultNode.put("elapsed", 0L);
        resultNode.put("completed", false);

        callback = new TestCallback();

        try {
            String sourcedriver = config.getSourcedriver();
            // Loads each driver class once per name so it can register with DriverManager. A null
            // driver name makes Class.forName throw, and the generic handler below reports it.
            if (!drivers.contains(sourcedriver)) {
                Class.forName(sourcedriver);
                drivers.add(sourcedriver);
            }
            if (config.getSourceuser() != null) {
                // Driver names starting with "oracle" get a Properties-based connection so the row
                // prefetch of 100 and network keep-alive travel with the credentials. Other
                // drivers get user and password directly, and without a user only the URL is
                // passed.
                if (!sourcedriver.startsWith("oracle")) {
                    connection = DriverManager.getConnection(config.getSourceurl(), config.getSourceuser(), config.getSourcepassword());
                } else {
                    Properties props = new Properties();
                    props.put("user", config.getSourceuser());
                    props.put("password", config.getSourcepassword());
                    props.put("defaultRowPrefetch","100");
                    props.put("oracle.net.keepAlive","true");
                    connection = DriverManager.getConnection(config.getSourceurl(), props);
                }
            } else {
                connection = DriverManager.getConnection(config.getSourceurl());
            }
            connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);

            stmt = connection.createStatement();
            // The clock starts before executeQuery, so elapsed includes query time. If the query
            // takes longer than the interval, a progress line can appear right after the first
            // row.
            lastCheck = startTime = System.currentTimeMillis();

            rs = stmt.executeQuery(config.getSql());

            ResultSetMetaData rsmd = rs.getMetaData();
            int numCol = rsmd.getColumnCount();
            // JDBC columns are 1-based while these vectors are 0-based, hence the colNo - 1
            // lookups in both loops.
            Vector<String> columnNames = new Vector<>();
            Vector<Integer> columnTypes = new Vector<>();

            for (int i=1; i<=numCol; i++) {
                columnNames.add(rsmd.getColumnName(i));
                columnTypes.add(rsmd.getColumnType(i));
            }

            // Kafka properties.
            Properties props = new Properties();
            props.put("client.id", "SQDRProducer");
            // Keys are Integer (the row number in the JSON loop, none in the XML loop) and values
            // are the serialized message text, matching the producer's generic types.
            props.put("key.serializer","org.apache.kafka.common.serialization.IntegerSerializer");
            props.put("value.serializer","org.apache.kafka.common.serialization.StringSerializer");

            String topic = config.getTopic();

            // Additional Kafka properties from the configuration.
            // Topic and encoding are taken out, the rest goes to the producer.
            String propertyString = config.getKafkaproperties();
            // Entries in the configured string are separated by ';', and turning each into a
            // newline lets Properties.load read them. Example: "linger.ms=5;local.encoding=XML"
            // gives linger.ms to the producer and sets useXML. A null string makes replace throw,
            // which is reported as an error.
            propertyString = propertyString.replace(';', '\n' );
            Properties additionalProps = new Properties();
            additionalProps.load(new StringReader(propertyString));

            String propertyname;
            Enumeration<?> e = additionalProps.propertyNames();
            while (e.hasMoreElements()) {
                propertyname = (String) e.nextElement();
                // Names match case-insensitively, and a topic entry overrides the configured
                // topic. Any other name, including client.id or a serializer key, is copied into
                // the producer properties and replaces the value set above.
                if (propertyname.equalsIgnoreCase("topic")) {
                    topic = additionalProps.getProperty(propertyname);
                } else if (propertyname.equalsIgnoreCase("local.encoding")) {
                    // Encoding format
                    if ("XML".equalsIgnoreCase(additionalProps.getProperty(propertyname))) {
                        useXML = true;
                    }
                } else {
                    props.setProperty(propertyname, additionalProps.getProperty(propertyname));
                }
            }

            // Spaces in the topic become underscores, e.g. "My Topic" becomes "My_Topic". A null
            // topic throws here and is reported as an error.
            topic = topic.replace(' ','_');

            producer = new KafkaProducer<Integer, String>(props);

            if (useXML) {
                runWithXml(topic, producer, rs, columnNames, columnTypes, rsmd);
            } else {

                SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

                long rowNumber = 0;

                ObjectNode rowdata;
                // stop is checked before each rs.next(), so once a failed send is seen no further
                // row is read.
                while (!stop && rs.next()) {

                    ObjectNode row = nodeFactory.objectNode();
                    row.put("group", config.getGroup());
                    row.put("txid", (String) null);
                    // seq counts from 1 in fetch order and also becomes the record key below.
                    row.put("seq", ++rowNumber);
                    row.put("operation","L");
                    row.put("beforekey", (String) null);
                    row.put("dest", config.getTable());

                    // Build JSON row data.
                    rowdata = row.putObject("row");

                    for (int colNo = 1; colNo <= numCol; colNo++) {
                        // Only timestamp columns get special handling. Every other type, including
                        // the listed numeric ones, falls through to getString, so numbers go out
                        // as JSON strings in the driver's text form and SQL NULL becomes JSON
                        // null.
                        switch (columnTypes.elementAt(colNo-1)) {
                            case Types.TIMESTAMP:
                            case Types.TIMESTAMP_WITH_TIMEZONE:
                                // Put a 'T' between date and time
                                String ts = rs.getString(colNo);
                                if (ts != null) {
                                    // Replaces the character at index 10 with 'T', turning the
                                    // form yyyy-MM-dd HH:mm:ss.f into yyyy-MM-ddTHH:mm:ss.f. A
                                    // string shorter than 11 characters throws
                                    // StringIndexOutOfBoundsException, which ends the run as an
                                    // error.
                                    ts = ts.substring(0, 10) + "T" + ts.substring(11);
                                }
                                rowdata.put(columnNames.elementAt(colNo - 1), ts);
                                break;
                            case Types.DECIMAL:
                            case Types.NUMERIC:
                            case Types.REAL:
                            default:
                                rowdata.put(columnNames.elementAt(colNo - 1), rs.getString(colNo));
                        }
                    }

                    String data = row.toString();
                    // The key is the row number narrowed to int, so past 2147483647 rows the keys
                    // wrap while seq keeps counting. The send is asynchronous, and its outcome
                    // arrives in callback.
                    producer.send(new ProducerRecord<Integer, String>(topic, (int) rowNumber, data), callback);

                    resultNode.put("count", rowNumber);

                    // Report progress once per interval
                    long now = System.currentTimeMillis();
                    // Prints only when a row arrives more than getInterval() ms after the last
                    // print. With 5000, a row 5001 ms later prints and resets lastCheck, and a row
                    // 5000 ms later does not; while no rows arrive, nothing is printed.
                    if (now - lastCheck > config.getInterval()) {
                        resultNode.put("elapsed", now - startTime);
                        lastCheck = now;
                        out.println(resultNode.toString());
                    }
                }

                // flush waits for all outstanding sends before the last line is printed, which is not
                // completed when a send failed.
                producer.flush();
                resultNode.put("count", rowNumber);
                resultNode.put("elapsed", System.currentTimeMillis() - startTime);
                // completed is true only if no send failed. An exception before this point skips
                // this line, and the error line below leaves completed false.
                resultNode.put("completed", !stop);
                out.println(resultNode.toString());
            }
        } catch (SQLException e) {
            // SQL failures add the SQLSTATE to the error text. The line keeps the count reached so
            // far, and the stack trace goes into callstack instead of to the console.
            resultNode.put("error",e.getClass().getTypeName() + ": SQLSTATE=" + e.getSQLState() + " Message: " + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            resultNode.put("callstack", sw.toString());
            out.println(resultNode.toString());
        } catch (Exception e) {
            resultNode.put("error",e.getClass().getTypeName() + ": Message: " + e.getMessage());
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            resultNode.put("callstack", sw.toString());
            out.println(resultNode.toString());
        } finally {
            // Closed in reverse order of creation, each in its own try so one failing close does
            // not skip the rest.
            if (rs != null) try { rs.close(); } catch (Exception e) {}
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
            if (connection != null) try { connection.close(); } catch (Exception e) {}
            if (producer != null) try { producer.close(); } catch (Exception e) {}
        }
    }

    /**
     * Sends each row as an XML changerecord instead of JSON, with the same numbering, progress
     * reporting and final status as the JSON loop in run. An SQLException propagates to run's
     * handler, which also closes the resources.
     */
    private void runWithXml(String topic, KafkaProducer<Integer, String> producer, ResultSet rs, Vector<String> columnNames, Vector<Integer> columnTypes, ResultSetMetaData rsmd) throws SQLException {
        long rowNumber = 0;

        int numCol = rsmd.getColumnCount();

        // One buffer is reused across rows and emptied after each record's text is taken from it.
        StringBuffer buf = new StringBuffer();

        while (!stop && rs.next()) {
            buf.append("<changerecord xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">")
                    .append("<group>")
                    .append(config.getGroup())
                    .append("</group>")
                    .append("<txid></txid>")
                    .append("<seq>")
                    .append(++rowNumber)
                    .append("</seq>")
                    .append("<operation>L</operation>")
                    .append("<beforekey></beforekey>")
                    .append("<afterimage>")
                    .append("<Dest>")
                    .append(StringEscapeUtils.escapeXml10(config.getTable()))
                    .append("</Dest>")
                    .append("<row>");

            for (int colNo = 1; colNo <= numCol; colNo++) {
                String value;
                switch (columnTypes.elementAt(colNo - 1)) {
                    case Types.TIMESTAMP:
                    case Types.TIMESTAMP_WITH_TIMEZONE:
                        value = rs.getString(colNo);
                        if (value != null) {
                            // Same conversion as in the JSON loop: the character at index 10
                            // becomes 'T'.
                            value = value.substring(0, 10) + "T" + value.substring(11);
                        }
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                    case Types.REAL:
                    default:
                        value = rs.getString(colNo);
                }

                // Each column becomes an element named after the column, holding its XML-escaped
                // value. SQL NULL becomes an empty element marked xsi:nil, e.g. a null column NOTE
                // yields <NOTE xsi:nil="true" />.
                buf.append('<');
                buf.append(columnNames.elementAt(colNo - 1));
                if (value != null) {
                    buf.append('>');
                    value = StringEscapeUtils.escapeXml10(value);
                    buf.append(value);
                    buf.append("</");
                    buf.append(columnNames.elementAt(colNo - 1));
                    buf.append('>');
                } else {
                    buf.append(" xsi:nil=\"true\" />");
                }
            }

            buf.append("</row>")
                    .append("</afterimage>")
                    .append("</changerecord>");

            String data = buf.toString();
            buf.delete(0, buf.length());
            // Unlike the JSON loop, records go out with a null key, leaving the partition to the
            // producer's partitioner. Failures still reach callback.
            producer.send(new ProducerRecord<Integer, String>(topic, data), callback);

            resultNode.put("count", rowNumber);

            long now = System.currentTimeMillis();
            if (now - lastCheck > config.getInterval()) {
                resultNode.put("elapsed", now - startTime);
                lastCheck = now;
                out.println(resultNode.toString());
            }
        }

        producer.flush();
        resultNode.put("count", rowNumber);
        resultNode.put("elapsed", System.currentTimeMillis() - startTime);
        resultNode.put("completed", !stop);
        out.println(resultNode.toString());
    }

    /**
     * Runs once per completed send on the producer's I/O thread. A failure sets stop so the row
     * loop ends, and the error is written to resultNode and printed at once. The final line with
     * completed false follows later.
     */
    private class TestCallback implements Callback {
        @Override
        public void onCompletion(RecordMetadata recordMetadata, Exception ex) {
            if (ex != null) {
                stop = true;

                try {
                    // Rethrowing lets the catch clauses pick the report format by exception type:
                    // SQLSTATE for SQLException, the message alone otherwise.
                    throw ex;
                } catch (SQLException e) {
                    resultNode.put("error",e.getClass().getTypeName() + ": SQLSTATE=" + e.getSQLState() + " Message: " + e.getMessage());
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    resultNode.put("callstack", sw.toString());
                    out.println(resultNode.toString());
                } catch (Exception e) {
                    resultNode.put("error",e.getClass().getTypeName() + ": Message: " + e.getMessage());
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    resultNode.put("callstack", sw.toString());
                    out.println(resultNode.toString());
                }
            }
        }
    }
}
