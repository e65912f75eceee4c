import java.io.FileInputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
* Prints the event list of an XML file, first using nextToken() and then next()
 */

public class EventList {

    public static void main(String args[]) throws IOException,
            XmlPullParserException {

        String testNext = "Token";

        // Two passes over the same file: pass 0 uses nextToken() and labels the header "Token",
        // pass 1 uses next() with an empty label.
        for (int n = 0; n < 2; n++) {
            // true if next() is used, false if nextToken() is used
            boolean next;
            if (n == 0) {
                next = false;
                testNext = "Token";
            } else {
                next = true;
                testNext = "";
            }

            //create the xml pull parser
            XmlPullParser xpp = new KXmlParser();
            // Each pass needs a fresh parser and stream because the previous pass read the file to
            // its end; a null encoding lets the parser detect it.
            FileInputStream in = new FileInputStream(args[0]);
            xpp.setInput(in, null);

            System.out.println("");
            System.out.println("*** next" + testNext + " () event list ***");
            System.out.println("");
            try {
                do {
                    if (next) {
                        xpp.next();
                    } else {
                        xpp.nextToken();
                    }

                    // Printing after advancing means the final END_DOCUMENT event is printed before
                    // the loop stops.
                    System.out.println(xpp.getPositionDescription());
                } //continue until EOF
                while (xpp.getEventType() != xpp.END_DOCUMENT);
            } finally {
                in.close();
            }
        }
    } //end main
} //end EventList
