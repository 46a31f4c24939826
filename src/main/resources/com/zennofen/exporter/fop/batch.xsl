<?xml version="1.0" encoding="UTF-8"?>
<!-- Lays out a batch overview (FopExporter.Overview) on A4 landscape pages: title, lines, table -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/batch">
		<fo:root font-family="Helvetica" font-size="8pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-width="297mm" page-height="210mm" margin="12mm">
					<fo:region-body margin-bottom="8mm"/>
					<fo:region-after extent="5mm"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:static-content flow-name="xsl-region-after">
					<fo:block text-align="end"><fo:page-number/></fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:block font-size="14pt" font-weight="bold" space-after="3mm"><xsl:value-of select="title"/></fo:block>
					<xsl:for-each select="info"><fo:block><xsl:value-of select="."/></fo:block></xsl:for-each>
					<xsl:if test="row">
						<fo:table table-layout="fixed" width="100%" space-before="4mm">
							<xsl:for-each select="col"><fo:table-column column-width="proportional-column-width(1)"/></xsl:for-each>
							<fo:table-header font-weight="bold">
								<fo:table-row>
									<xsl:for-each select="col">
										<fo:table-cell border-bottom="0.5pt solid black" padding="1mm"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
									</xsl:for-each>
								</fo:table-row>
							</fo:table-header>
							<fo:table-body>
								<xsl:for-each select="row">
									<fo:table-row>
										<xsl:for-each select="c">
											<fo:table-cell border-bottom="0.2pt solid gray" padding="1mm"><fo:block><xsl:value-of select="."/></fo:block></fo:table-cell>
										</xsl:for-each>
									</fo:table-row>
								</xsl:for-each>
							</fo:table-body>
						</fo:table>
					</xsl:if>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
</xsl:stylesheet>
