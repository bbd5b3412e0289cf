<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
    <xsl:template match="/smlouva">
        <fo:root font-family="DejaVu Sans, Helvetica" font-size="10pt">
            <fo:layout-master-set>
                <fo:simple-page-master master-name="A4" page-width="210mm" page-height="297mm" margin="20mm">
                    <fo:region-body/>
                </fo:simple-page-master>
            </fo:layout-master-set>
            <fo:page-sequence master-reference="A4">
                <fo:flow flow-name="xsl-region-body">
                    <fo:block font-size="14pt" font-weight="bold" text-align="center" space-after="8mm">Smlouva o poskytování služby CGM CLICKBOX</fo:block>
                    <fo:block space-after="2mm">Uživatel: <xsl:value-of select="nazev"/></fo:block>
                    <fo:block space-after="2mm">Sídlo: <xsl:value-of select="sidlo"/></fo:block>
                    <fo:block space-after="2mm">IČO: <xsl:value-of select="ico"/></fo:block>
                    <fo:block space-after="6mm">Registrační e-mail: <xsl:value-of select="emailRegistracni"/></fo:block>
                    <fo:block space-after="2mm">Tarif: <xsl:value-of select="tarif"/></fo:block>
                    <fo:block space-after="10mm">Cena: <xsl:value-of select="cena"/></fo:block>
                    <fo:block space-after="10mm">Datum: <xsl:value-of select="datum"/></fo:block>
                    <fo:table table-layout="fixed" width="100%">
                        <fo:table-column column-width="50%"/>
                        <fo:table-column column-width="50%"/>
                        <fo:table-body>
                            <fo:table-row>
                                <fo:table-cell>
                                    <fo:block>Za poskytovatele:</fo:block>
                                    <fo:block><fo:external-graphic src="url('{podpisImg}')" content-height="15mm"/></fo:block>
                                    <fo:block><xsl:value-of select="podpisPoskytovatel"/></fo:block>
                                </fo:table-cell>
                                <fo:table-cell>
                                    <fo:block>Za uživatele:</fo:block>
                                    <fo:block><xsl:value-of select="podpisDigit"/></fo:block>
                                    <fo:block><xsl:value-of select="podpisUzivatelCN"/></fo:block>
                                    <fo:block><xsl:value-of select="podpisUzivatelO"/></fo:block>
                                    <fo:block><xsl:value-of select="podpisUzivatelSN"/></fo:block>
                                </fo:table-cell>
                            </fo:table-row>
                        </fo:table-body>
                    </fo:table>
                </fo:flow>
            </fo:page-sequence>
        </fo:root>
    </xsl:template>
</xsl:stylesheet>
