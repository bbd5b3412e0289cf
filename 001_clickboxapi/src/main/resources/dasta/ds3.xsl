<?xml version="1.0" encoding="UTF-8"?>
<!-- HTML tělo zprávy ze souboru DaSTA 3 -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" omit-xml-declaration="yes" indent="no"/>
  <xsl:template match="/dasta">
    <div>
      <p><b>Odesílatel: </b><xsl:value-of select="is/a/jmeno"/> (IČO <xsl:value-of select="is/@ico"/>, IČP <xsl:value-of select="is/@icp"/>)</p>
      <xsl:for-each select="is/ip">
        <p><b>Pacient: </b><xsl:value-of select="normalize-space(concat(titul_pred, ' ', jmeno, ' ', prijmeni, ' ', titul_za))"/>, r. č. <xsl:value-of select="rodcis"/>, nar. <xsl:value-of select="dat_dn"/></p>
        <xsl:for-each select="ku/ku_o | ku/ku_z">
          <p><b><xsl:value-of select="@typku"/>: </b><xsl:value-of select="normalize-space(.)"/></p>
        </xsl:for-each>
      </xsl:for-each>
    </div>
  </xsl:template>
</xsl:stylesheet>
