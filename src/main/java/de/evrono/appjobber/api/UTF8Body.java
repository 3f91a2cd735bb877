/*
 * Wraps text as a multipart string body encoded with the platform's default charset.
 */
package de.evrono.appjobber.api;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.content.StringBody;

public class UTF8Body extends StringBody {
    public UTF8Body(String text) throws UnsupportedEncodingException {
        super(text, Charset.defaultCharset());
    }
}
