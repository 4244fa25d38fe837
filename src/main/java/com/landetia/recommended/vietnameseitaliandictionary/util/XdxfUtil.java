/*
 * Turns XDXF text into a minimal HTML page: color tags become font tags and newlines become
 * "<br/>".
 */
package com.landetia.recommended.vietnameseitaliandictionary.util;

public class XdxfUtil {

    public static String convertToHtml(String xdxf) {
        xdxf = xdxf.replaceAll("<c c=\"","<font color=\"")
                .replaceAll("</c>", "</font>").replaceAll("\n","<br/>");

        xdxf = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<body>" + xdxf + "</body>\n" +
                "</html>";
        return xdxf;
    }

}
