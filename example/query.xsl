<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns:sesame="xalan://nl.qualaria.ins2.smartstyle.xsltsesame.SesameClientXML"
        extension-element-prefixes="sesame">
    <xsl:param name="server" select="'http://localhost:8080/sesame'"/>
    <xsl:template match="/">
        <result>
            <previousRepository><xsl:value-of select="sesame:setRepository('example')"/></previousRepository>
            <previousServer><xsl:value-of select="sesame:setServer($server)"/></previousServer>
            <sesame:serql query="select X, Y from {{X}} (http://example.org/ns#knows) {{Y}}"/>
        </result>
    </xsl:template>
</xsl:stylesheet>
