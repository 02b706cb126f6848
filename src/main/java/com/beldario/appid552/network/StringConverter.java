/*
 * Converts Retrofit response bodies into Strings, and request objects into text bodies.
 */
package com.beldario.appid552.network;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * A Retrofit converter that gives the response body as a String, decoded with the charset of its
 * mime type (UTF-8 when none is named).
 */
public class StringConverter implements Converter {

    public String fromBody(TypedInput body) throws ConversionException {
        return fromBody(body, String.class);
    }

    @Override
    public String fromBody(TypedInput body, Type type) throws ConversionException {
        try {
            // The type argument is ignored, so every body becomes a String. Example: the mime type
            // "text/html; charset=ISO-8859-1" decodes as ISO-8859-1, and "application/json"
            // decodes as UTF-8.
            return IOUtils.toString(body.in(), MimeUtil.parseCharset(body.mimeType(), "UTF-8"));
        } catch (IOException e) {
            // A read failure surfaces as Retrofit's ConversionException, with the IOException as
            // its cause.
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // String.valueOf turns a null object into the text "null".
        return new TypedString(String.valueOf(object));
    }
}
