/*
 * Flattens a jsoup element tree into plain text in one depth-first pass. head adds the text plus
 * the prefixes for list items, definition terms and paragraph-like elements, and tail adds a
 * newline after block elements and br.
 */
package com.cz.cgm.clickboxserver.common.util;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.NodeTraversor;
import org.jsoup.select.NodeVisitor;

/**
 * Převod HTML (jsoup) na prostý text se zalomením řádků za blokovými elementy, položkami seznamu a br.
 */
public class HtmlToPlainText {

    public String getPlainText(Element element) {
        StringBuilder accum = new StringBuilder();
        NodeTraversor.traverse(new NodeVisitor() {
            @Override
            public void head(Node node, int depth) {
                String name = node.nodeName();
                if (node instanceof TextNode) {
                    // text() of a TextNode collapses runs of whitespace into single spaces.
                    accum.append(((TextNode) node).text());
                } else if (name.equals("li")) {
                    accum.append("\n * ");
                } else if (name.equals("dt")) {
                    accum.append("  ");
                } else if (StringUtil.in(name, "p", "h1", "h2", "h3", "h4", "h5", "tr")) {
                    accum.append("\n");
                }
            }

            @Override
            public void tail(Node node, int depth) {
                if (StringUtil.in(node.nodeName(), "br", "dd", "dt", "p", "h1", "h2", "h3", "h4", "h5", "div")) {
                    accum.append("\n");
                }
            }
        }, element);
        // Trimming drops leading and trailing line breaks. For example, <p>a<br>b</p> produces
        // newline, a, newline, b, newline, which trims to a, newline, b.
        return accum.toString().trim();
    }
}
