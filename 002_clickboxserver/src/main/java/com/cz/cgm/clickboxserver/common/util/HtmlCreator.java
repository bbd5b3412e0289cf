package com.cz.cgm.clickboxserver.common.util;

import com.cz.cgm.clickboxapi.dasta.parser.DSParser;

import java.nio.file.Paths;
import java.util.List;

import org.jsoup.nodes.Entities;

/**
 * Tělo zprávy v HTML: zobrazení souboru DaSTA a seznam příloh.
 */
public class HtmlCreator {

    /**
     * @return HTML zobrazení souboru DaSTA, nebo "" při chybě
     */
    public String createHtmlBodyFromXsl(String xmlPath, boolean isDasta4) {
        return DSParser.createHtmlReport(Paths.get(xmlPath), isDasta4);
    }

    public static String createHtmlListOfAttachments(List<String> fileNames) {
        StringBuilder html = new StringBuilder("<p><b>Přílohy:</b></p><ul>");
        fileNames.forEach(name -> html.append("<li>").append(Entities.escape(name)).append("</li>"));
        return html.append("</ul>").toString();
    }

    public static String addBr() {
        return "<br>";
    }
}
