/*
 * Pulls the text of the first XML element whose name matches a given tag out of a response string.
 * It uses Android's pull parser with namespace processing turned off, so the tag is compared as
 * written in the document, prefix included.
 */
package com.fenvora.finnsys.activity;

import android.support.v7.app.AppCompatActivity;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class AbstractBSEActivity extends AppCompatActivity {

    protected String parseResponse(String responseBody, String tag) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseBody));
            // Walks events until the first one whose name equals the tag; text events have no
            // name, so they never match.
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (tag.equals(parser.getName())) {
                    // Steps one event past the start tag so getText returns the element's text;
                    // for an empty element the next event is the end tag, whose text is null.
                    parser.next();
                    return parser.getText();
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached when the tag never appears or parsing fails, so callers must handle null.
        return null;
    }
}
