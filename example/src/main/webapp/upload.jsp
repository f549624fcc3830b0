<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.UploadEvent" master="/upload.html" title="アップロード">
<usax:content id="BODY">
<p><usax:label id="PLAIN"/> <usax:file id="PLAIN" chank="false"/></p>
<p><usax:label id="CHUNK"/> <usax:file id="CHUNK"/></p>
<p><usax:button id="SAVE"/></p>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
