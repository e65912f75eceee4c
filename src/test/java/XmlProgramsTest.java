/*
 * Writes one temporary XML file before the tests, then runs ParserTest and EventList on it through
 * Program.run. The checks look for lines showing the attribute, the comment, the entity reference,
 * the CDATA section and the end tag.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** ParserTest and EventList on an XML file with attributes, text, a comment, an entity and CDATA. */
public class XmlProgramsTest {
    static File xml;

    @BeforeClass
    public static void writeFile() throws Exception {
        xml = File.createTempFile("parse", ".xml");
        xml.deleteOnExit();
        FileWriter w = new FileWriter(xml);
        // ParserTest must report &amp; as ENTITY_REF amp, while EventList must give the text
        // resolved, as "Tom & Jerry".
        w.write("<?xml version=\"1.0\"?>\n<root a=\"1\">\n<!-- note -->\n<item id=\"x\">Tom &amp; Jerry</item>\n<data><![CDATA[raw <b>]]></data>\n</root>\n");
        w.close();
    }

    @Test
    public void parserTestPrintsEachToken() throws Exception {
        String out = Program.run("", "ParserTest", xml.getPath());
        assertTrue(out, out.contains("START_TAG root\n   Attribute a = 1"));
        assertTrue(out, out.contains("COMMENT  note "));
        assertTrue(out, out.contains("ENTITY_REF amp"));
        assertTrue(out, out.contains("CDSECT raw <b>"));
        assertTrue(out, out.contains("END_TAG root"));
        // Without a file argument, ParserTest must say that one is needed.
        assertTrue(Program.run("", "ParserTest").contains("Must specify a file"));
    }

    @Test
    public void eventListShowsBothParses() throws Exception {
        String out = Program.run("", "EventList", xml.getPath());
        assertTrue(out, out.contains("START_TAG <item id='x'>"));
        assertTrue(out, out.contains("TEXT Tom & Jerry"));
        assertTrue(out, out.contains("CDSECT raw <b>"));
        assertTrue(out, out.contains("*** next () event list ***"));
    }
}
