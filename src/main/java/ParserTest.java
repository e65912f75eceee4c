/*
 * Prints every token that a pull parser reports for one XML file, one line per token, with the
 * attributes of start tags and a filtered copy of text content. main drives the parser with
 * nextToken until the end of the document. removeControlCharactersInString filters TEXT tokens
 * before they are shown, so text made only of control characters is dropped.
 */
import java.io.FileInputStream;
import java.io.IOException;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 
 * ParserTest  - XML parser test
**/
public class ParserTest
{
	
	// --------------------------------------------------------------
	/** ParserTest
	 * main() - Entry point
	 * Output of all parser events of the given XML file
	**/
	public static void main(String[] args) throws IOException, XmlPullParserException
	{
		// Exactly one argument, the file path, is accepted; otherwise the program exits with
		// status 1.
		if (args.length != 1)
		{
	        System.out.println("Must specify a file");
	        System.exit(1);
	    }
	    
		// Read the data and output
		FileInputStream in = null;
	    try
	    {
	    	String stg;
	    	
	    	System.out.println("Parsing file "+args[0]);
	    	
	    	XmlPullParser xPP = new KXmlParser();
	
	        in = new FileInputStream(args[0]);
	        // A null encoding tells the parser to work out the encoding from the input itself.
	        xPP.setInput(in, null);
	
	        // Unlike next, nextToken also reports comments, entity references, whitespace,
	        // processing instructions and the document type declaration, so all of them reach the
	        // branches below.
	        for (int eventType = xPP.getEventType();  eventType != XmlPullParser.END_DOCUMENT; eventType = xPP.nextToken())
	        {
	        	if (eventType == XmlPullParser.START_DOCUMENT)
	        		System.out.println("START_DOCUMENT");
	        	else if (eventType == XmlPullParser.END_DOCUMENT)
	        		System.out.println("END_DOCUMENT");
	        	else if (eventType == XmlPullParser.START_TAG)
	        	{
	        		// Output the start tag
	        		stg = xPP.getName();
	        		// For a channel element only its ch attribute is printed, shown as null when
	        		// absent; every other element lists all its attributes in document order.
	        		System.out.println("START_TAG "+stg);
	        		
	        		// Handle the different tags
	        		if (stg.equals("channel"))
	        			System.out.println("   Attribute 'ch' = "+xPP.getAttributeValue(null, "ch"));
	        		else
	        		{
	        			for (int index=0; index < xPP.getAttributeCount(); index++)
	        				System.out.println("   Attribute "+xPP.getAttributeName(index)+" = "+xPP.getAttributeValue(index));
	        		}
	        	}
	        	else if (eventType == XmlPullParser.END_TAG)
	        		System.out.println("END_TAG "+xPP.getName());
	        	else if (eventType == XmlPullParser.TEXT)
	        	{
	        		stg = xPP.getText();
	        		// The printed length is the length after filtering. Text of a newline and two
	        		// spaces becomes two spaces, length 2, and is printed; a lone newline becomes
	        		// empty and is skipped.
	        		stg = removeControlCharactersInString(stg);
	        		if (stg.length() > 0)
	        			System.out.println("TEXT ("+stg.length()+") = "+stg);
	        	}
	        	else if (eventType == XmlPullParser.CDSECT)
	        		System.out.println("CDSECT "+xPP.getText());
	        	else if (eventType == XmlPullParser.ENTITY_REF)
	        		System.out.println("ENTITY_REF "+xPP.getName());
	        	else if (eventType == XmlPullParser.IGNORABLE_WHITESPACE)
	        		System.out.println("IGNORABLE_WHITESPACE "+xPP.getText());
	        	else if (eventType == XmlPullParser.PROCESSING_INSTRUCTION)
	        		System.out.println("PROCESSING_INSTRUCTION "+xPP.getText());
	        	else if (eventType == XmlPullParser.COMMENT)
	        		System.out.println("COMMENT "+xPP.getText());
	        	else if (eventType == XmlPullParser.DOCDECL)
	        		System.out.println("DOCDECL "+xPP.getText());
	        	else
	        		System.out.println("EventType= "+eventType);
	        }
	    }
		catch (XmlPullParserException e)
		{
			System.err.println(e.toString());
		}
		catch (IOException e)
		{
	        System.err.println(e.toString());
	    }
	    catch (Exception e)
	    {
	    	System.err.println(e.toString());
	    }
	    finally
	    {
	    	// Closing happens after the catches; an IOException from close leaves main, which
	    	// declares it.
	    	if (in != null)
	    		in.close();
	    }
	}
	
	/**
	 * Keeps only characters from 0x20 through 0x7F, dropping tabs, newlines, carriage returns and
	 * every character above 0x7F, so a\tb\né gives ab. Null or empty input returns an empty string
	 * instead of throwing.
	 */
	public final static String removeControlCharactersInString(String stg)
	{
		if (stg == null || stg.length() <= 0)
			return "";
		
		char c;
		
		// Create a new string buffer with the same length as the original
		int length = stg.length();

		// The capacity equals the input length, which the result can never exceed.
		StringBuffer sb = new StringBuffer(length);

		// Go through each character, skipping the control characters
		for (int index = 0; index < length; index++)
		{
			c = stg.charAt(index);

			// Only want printable characters from spaces through DEL
			if ((c >= 0x20) && (c <= 0x7F))
				sb.append(c);
		}

		// Convert back to a string
		return sb.toString();
	}
}
