<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.DownloadEvent" master="/master.html" title="ダウンロード">
<usax:content id="BODY">
<p><usax:label id="MEMO"/> <usax:text id="MEMO"/></p>
<p><usax:button id="DOWNLOAD"/></p>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
