<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML tělo zprávy ze souboru DaSTA 4 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:ds="urn:cz-mzcr:ns:dasta:ds4:ds_dasta" xmlns:dsip="urn:cz-mzcr:ns:dasta:ds4:ds_ip" exclude-result-prefixes="ds dsip">
  <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>
  <xsl:template match="/ds:dasta">
    <div>
      <p><b>Odesílatel: </b><xsl:value-of select="ds:is/ds:a/ds:jmeno"/> (IČO <xsl:value-of select="ds:is/@ico"/>, IČP <xsl:value-of select="ds:is/@icp"/>)</p>
      <xsl:for-each select="ds:is/dsip:ip">
        <p><b>Pacient: </b><xsl:value-of select="normalize-space(concat(dsip:titul_pred, ' ', dsip:jmeno, ' ', dsip:prijmeni, ' ', dsip:titul_za))"/>, r. č. <xsl:value-of select="dsip:rodcis"/>, nar. <xsl:value-of select="dsip:dat_dn"/></p>
        <xsl:for-each select="dsip:ku/dsip:ku_o | dsip:ku/dsip:ku_z">
          <p><b><xsl:value-of select="@typku"/>: </b><xsl:value-of select="normalize-space(.)"/></p>
        </xsl:for-each>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
