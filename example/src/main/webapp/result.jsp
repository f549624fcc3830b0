<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://usax/tags" prefix="usax" %>
<usax:contents bean="example.event.ResultEvent" master="/master.html" title="USAX example">
<usax:content id="BODY">
<p><usax:label id="GREETING" text="@resource:GREETING"/></p>
<p><a href="~/">最初の画面へ</a></p>
</usax:content>
</usax:contents>
